/*
 * Sends webhook notifications for a document event and records each attempt. notify runs
 * asynchronously and loads the space's enabled webhook configs. For each config subscribed to the
 * event, it applies the frequency check, lets the router pick a sender from the URL, builds the
 * message and posts it. Every send that runs, whether it succeeds or fails, is stored as a log row
 * holding the message's log text and either the response or the error.
 */
package com.telrevel.doc.notify;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookConfig;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookLog;
import com.telrevel.doc.enums.DocOperation;
import com.telrevel.doc.enums.SpaceTheme;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.service.WikiDomainMappingManager;
import com.telrevel.doc.service.WikiWebhookConfigManager;
import com.telrevel.doc.service.WikiWebhookLogManager;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.notify2.NotifyMsg;
import com.telrevel.doc.util.FilePathUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Webhook通知服务
 *
 */
@Service
public class WikiWebhookNotifier {
	private static Logger logger = LoggerFactory.getLogger(WikiWebhookNotifier.class);

	@Resource
	WikiWebhookConfigManager wikiWebhookConfigService;
	@Resource
	WikiWebhookLogManager webhookLogService;
	@Resource
	WikiDomainMappingManager wikiDomainMappingService;
	@Resource
	WebhookSenderRouter senderRouter;

	/**
	 * 检查并发送通知
	 */
	@Async
	public void notify(DocOperation docOperation, DocUserDetails currentUser, WikiSpace wikiSpace, WikiPage wikiPage, String serverUrl) {
		// The method runs on an async thread, so the locale from the system language setting is
		// bound to this thread before any localized text is built.
		Locale locale = MessageUtil.resolveLocale(null, SystemConfigHolder.getSystemSetting().getLanguage());
		LocaleContextHolder.setLocale(locale);
		// Only enabled configs (yn = 1) of this space are loaded; if there are none, the call ends
		// without writing any log.
		LambdaQueryWrapper<WikiWebhookConfig> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(WikiWebhookConfig::getYn, 1);
		wrapper.eq(WikiWebhookConfig::getSpaceId, wikiSpace.getId());
		List<WikiWebhookConfig> webhookConfigList = wikiWebhookConfigService.list(wrapper);
		if (CollectionUtils.isEmpty(webhookConfigList)) {
			return;
		}
		for (WikiWebhookConfig webhookConfig : webhookConfigList) {
			// A null or empty notifyEvents gives no entries, so that config never matches. Entries
			// are not trimmed, so "a, b" yields "a" and " b".
			String[] strings = StringUtils.split(webhookConfig.getNotifyEvents(), ",");
			if (!StringUtils.equalsAny(docOperation.getValue(), strings)) {
				continue;
			}
			// The log row is filled before the frequency check because retryWebhookLog receives
			// it.
			WikiWebhookLog webhookLog = new WikiWebhookLog();
			webhookLog.setEventType(docOperation.getValue());
			webhookLog.setWebhookId(webhookConfig.getId());
			webhookLog.setNotifyUrl(webhookConfig.getNotifyUrl());
			webhookLog.setCreated(new Date());
			webhookLog.setCreateUser(currentUser.getUsername());
			webhookLog.setCreateUserId(currentUser.getUserId());
			// Null or zero frequency disables the check. If retryWebhookLog returns true, the
			// config is skipped and no log row is written.
			if (webhookConfig.getNotifyFrequency() != null && webhookConfig.getNotifyFrequency() > 0) {
				boolean retry = webhookLogService.retryWebhookLog(webhookLog, webhookConfig.getNotifyFrequency());
				if (retry) {
					logger.info("Skip notification due to frequency limit: {}", webhookConfig.getNotifyName());
					continue;
				}
			}
			WebhookSender selected = senderRouter.selectSender(webhookConfig.getNotifyUrl());
			NotifyMsg msg = buildMessage(docOperation, currentUser, wikiSpace, wikiPage, serverUrl, webhookConfig);
			// Only the send is guarded, so an exception from routing or buildMessage leaves notify
			// and skips the remaining configs.
			try {
				String resultMsg = selected.send(webhookConfig.getNotifyUrl(), msg);
				webhookLog.setLogContent(msg.getLogMsg() + "\n\n" + resultMsg);
			} catch (Exception e) {
				logger.error("send notify error: {}", e.getMessage());
				webhookLog.setLogContent(msg.getLogMsg() + "\n\n" + e.getMessage());
			}
			webhookLogService.addWebhookLog(webhookLog);
		}
	}

	/**
	 * The link defaults to the internal view route on the caller's server, e.g. space 7 and page
	 * 42 give "#/view/7/42" appended to serverUrl.
	 */
	private NotifyMsg buildMessage(DocOperation operation, DocUserDetails currentUser, WikiSpace wikiSpace, WikiPage wikiPage, String serverUrl, WikiWebhookConfig webhookConfig) {
		NotifyMsg msg = new NotifyMsg();
		String configUrl = String.format("#/view/%s/%s", wikiPage.getSpaceId(), wikiPage.getId());
		// Only when the source is "open" and the space has openDoc = 1 does the link switch to the
		// public route keyed by the space UUID.
		if (Objects.equals(webhookConfig.getNotifySource(), "open") && Objects.equals(wikiSpace.getOpenDoc(), 1)) {
			configUrl = String.format("#/docs/%s/%s", wikiSpace.getUuid(), wikiPage.getId());
			// The SPACE_SIMPLE visit domain is tried first, then SPACE_FS. A null mapping or blank
			// domain falls through, and the passed serverUrl stays if neither has a domain.
			WikiDomainMapping mapping = wikiDomainMappingService.findMapping(SpaceTheme.SPACE_SIMPLE, wikiSpace.getId());
			if (mapping != null && StringUtils.isNotBlank(mapping.getVisitDomain())) {
				serverUrl = mapping.getVisitDomain();
			} else {
				WikiDomainMapping mapping2 = wikiDomainMappingService.findMapping(SpaceTheme.SPACE_FS, wikiSpace.getId());
				if (mapping2 != null && StringUtils.isNotBlank(mapping2.getVisitDomain())) {
					serverUrl = mapping2.getVisitDomain();
				}
			}
		}
		msg.setUrl(FilePathUtil.appendPath(serverUrl, configUrl));
		// A title gets the page name, and a description gets the user name, space name and page
		// name in that order. Other operations leave the title and content unset.
		if (Objects.equals(operation, DocOperation.CREATE)) {
			msg.setTitle(MessageUtil.getMessage(ErrorMessage.NOTIFY_TITLE_CREATE, wikiPage.getName()));
			msg.setContent(MessageUtil.getMessage(ErrorMessage.NOTIFY_DESC_CREATE, currentUser.getUsername(), wikiSpace.getName(), wikiPage.getName()));
		} else if (Objects.equals(operation, DocOperation.UPDATE)) {
			msg.setTitle(MessageUtil.getMessage(ErrorMessage.NOTIFY_TITLE_UPDATE, wikiPage.getName()));
			msg.setContent(MessageUtil.getMessage(ErrorMessage.NOTIFY_DESC_UPDATE, currentUser.getUsername(), wikiSpace.getName(), wikiPage.getName()));
		} else if (Objects.equals(operation, DocOperation.DELETE)) {
			msg.setTitle(MessageUtil.getMessage(ErrorMessage.NOTIFY_TITLE_DELETE, wikiPage.getName()));
			msg.setContent(MessageUtil.getMessage(ErrorMessage.NOTIFY_DESC_DELETE, currentUser.getUsername(), wikiSpace.getName(), wikiPage.getName()));
		} else if (Objects.equals(operation, DocOperation.PUBLISH)) {
			msg.setTitle(MessageUtil.getMessage(ErrorMessage.NOTIFY_TITLE_PUBLISH, wikiPage.getName()));
			msg.setContent(MessageUtil.getMessage(ErrorMessage.NOTIFY_DESC_PUBLISH, currentUser.getUsername(), wikiSpace.getName(), wikiPage.getName()));
		} else if (Objects.equals(operation, DocOperation.COMMENT)) {
			msg.setTitle(MessageUtil.getMessage(ErrorMessage.NOTIFY_TITLE_COMMENT, wikiPage.getName()));
			msg.setContent(MessageUtil.getMessage(ErrorMessage.NOTIFY_DESC_COMMENT, currentUser.getUsername(), wikiSpace.getName(), wikiPage.getName()));
		}
		msg.setEvent(operation);
		msg.setWikiPage(wikiPage);
		msg.setWikiSpace(wikiSpace);
		msg.setCurrentUser(currentUser);
		return msg;
	}
}
