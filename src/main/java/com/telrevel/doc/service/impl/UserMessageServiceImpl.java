/*
 * Builds and stores a notice for a page's creator when another signed-in user acts on that page.
 * notifyWikiPageUsers fills a UserMessage from the page and the current user taken from
 * UserContext. It then calls sendUserMessage to render the text into that same object before
 * saving it, so the saved row carries its content.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.commerce.WikiNotifyType;
import com.telrevel.doc.data.repository.manage.entity.UserMessage;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.mapper.UserMessageMapper;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * 用户消息 服务实现类
 */
@Service
public class UserMessageServiceImpl extends ServiceImpl<UserMessageMapper, UserMessage> implements UserMessageService {

	/**
	 * 通知文档的创建人（自己操作自己的文档不通知）
	 */
	@Override
	public void notifyWikiPageUsers(WikiPage wikiPage, WikiNotifyType notifyType) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Returns early when there is no page, no creator or no signed-in user, or when the actor
		// is the creator. The creator null check comes first, so two null IDs never reach
		// Objects.equals.
		if (wikiPage == null || wikiPage.getCreateUserId() == null || currentUser == null
				|| Objects.equals(wikiPage.getCreateUserId(), currentUser.getUserId())) {
			return;
		}
		UserMessage message = new UserMessage();
		message.setMsgType(notifyType.getType());
		message.setSpaceId(wikiPage.getSpaceId());
		message.setPageId(wikiPage.getId());
		message.setDataDesc(wikiPage.getName());
		message.setOperatorUserId(currentUser.getUserId());
		message.setOperatorUserName(currentUser.getUsername());
		message.setAcceptUserId(wikiPage.getCreateUserId());
		message.setMsgStatus(0);
		message.setCreationTime(new Date());
		// Runs before save because it sets msgContent on this same object, and the content must be
		// filled when the row is inserted.
		sendUserMessage(message);
		this.save(message);
	}

	/**
	 * 按消息类型生成消息内容（操作人、文档名填入模板）
	 */
	@Override
	public void sendUserMessage(UserMessage newMsg) {
		// When no WikiNotifyType matches the stored code, this is null and the message keeps no
		// content.
		WikiNotifyType notifyType = WikiNotifyType.fromType(newMsg.getMsgType());
		if (notifyType == null) {
			return;
		}
		// 模板中参数顺序不同：以{0}开头的模板{0}为操作人，其余模板{0}为文档名
		boolean userFirst = notifyType.getMessageType().getMessage().startsWith("{0}");
		String user = newMsg.getOperatorUserName();
		String page = newMsg.getDataDesc();
		// For example, a template that starts with {0} gets (operator, page name), and any other
		// template gets (page name, operator).
		newMsg.setMsgContent(userFirst ? MessageUtil.getMessage(notifyType.getMessageType(), user, page)
				: MessageUtil.getMessage(notifyType.getMessageType(), page, user));
	}
}
