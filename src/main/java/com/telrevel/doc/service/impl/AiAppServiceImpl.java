/*
 * Manages AI applications and their chats. Admins page, save, delete and load applications, while
 * public callers look up a shared application by uuid, open chats and read messages. Public entry
 * points such as exportAppKey, listChats and aiAppEmbedScript first resolve the application
 * through findAppByName, so an unshared, deleted or login-protected app stops them with an
 * AssertionException before any chat data is touched. A chat is hidden by setting its yn flag to
 * 0, and most list queries keep only yn = 1 rows. Statistics methods read SQL aggregates into maps
 * and map them onto VO classes with fastjson smart matching.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.net.URLDecoder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiAppStatistic;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.AiAppChatMsgMapper;
import com.telrevel.doc.data.repository.manage.mapper.AiApplicationMapper;
import com.telrevel.doc.data.repository.manage.vo.AiAppChatMsgVo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.flow.rule.LogicFlowData;
import com.telrevel.doc.openapi.param.AiAppChatListParam;
import com.telrevel.doc.openapi.param.AiAppCreateChatParam;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.service.AiAppChatManager;
import com.telrevel.doc.service.AiAppChatMsgManager;
import com.telrevel.doc.service.AiAppStatisticManager;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;
import com.telrevel.doc.vo.AiApplicationDetail;
import com.telrevel.doc.x.assertion.AssertionException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI应用
 */
@Service
public class AiAppServiceImpl extends ServiceImpl<AiApplicationMapper, AiApplication> implements AiApplicationService {
	@Resource
	AiAppChatManager aiAppChatService;
	@Resource
	AiAppChatMsgManager chatMsgService;
	@Resource
	AiAppChatMsgMapper chatMsgMapper;
	@Resource
	AiAppStatisticManager statService;
	@Resource
	WikiSpaceManager wikiSpaceService;

	/**
	 * Filters on yn = 1 plus an optional share status and develop mode. A non-blank appName is
	 * matched as a substring of either the name or the description inside one bracketed OR group,
	 * so it is ANDed with the other conditions. Only list columns are selected, so flowContent and
	 * other fields come back null; rows are ordered newest id first.
	 */
	@Override
	public IPage<AiApplication> pageApps(AiApplication application, PageRequest<AiApplication> pageRequest) {
		LambdaQueryWrapper<AiApplication> wrapper = new QueryWrapper<AiApplication>().lambda();
		wrapper.eq(AiApplication::getYn, 1);
		wrapper.eq(application.getShareStatus() != null, AiApplication::getShareStatus, application.getShareStatus());
		wrapper.eq(application.getDevelopMode() != null, AiApplication::getDevelopMode, application.getDevelopMode());
		if (StringUtils.isNotBlank(application.getAppName())) {
			wrapper.and(wrapper1 -> {
				wrapper1.like(AiApplication::getAppName, application.getAppName()).or().like(AiApplication::getAppDesc, application.getAppName());
			});
		}
		wrapper.orderByDesc(AiApplication::getId);
		wrapper.select(AiApplication::getId, AiApplication::getAppName, AiApplication::getAppDesc, AiApplication::getUuid, AiApplication::getShareStatus,
				AiApplication::getCreated, AiApplication::getCreateUser, AiApplication::getDevelopMode);
		return this.page(pageRequest.toPage(), wrapper);
	}

	/**
	 * Requires a logged-in user, because the current user is dereferenced without a null check. A
	 * null id inserts a row with a fresh uuid, yn 1 and creator fields; any other id updates by
	 * id.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiApplication saveApp(AiApplication application) {
		// 向量模型关闭时，检索节点只允许使用文本检索
		if (SystemConfigHolder.getAiSetting().vectorClosed() && StringUtils.isNotBlank(application.getFlowContent())) {
			// Runs only when vector retrieval is off in the AI setting. Any node whose config type
			// is "search" must use searchMode "text", otherwise the save fails with
			// VECTOR_MODEL_DISABLED before anything is written.
			LogicFlowData logicFlowData = JSON.parseObject(application.getFlowContent(), LogicFlowData.class);
			for (LogicFlowData.Node node : logicFlowData.getNodes()) {
				if (Objects.equals(node.getProperties().getConfig().getType(), "search")) {
					if (!Objects.equals(node.getProperties().getConfig().getSearchMode(), "text")) {
						throw new AssertionException(ErrorMessage.VECTOR_MODEL_DISABLED);
					}
				}
			}
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		application.setModified(new Date());
		application.setModifyUser(currentUser.getUsername());
		application.setModifyUserId(currentUser.getUserId());
		if (application.getId() == null) {
			application.setUuid(IdGenerator.newUuid());
			application.setYn(1);
			application.setCreated(new Date());
			application.setCreateUser(currentUser.getUsername());
			application.setCreateUserId(currentUser.getUserId());
			this.save(application);
		} else {
			// 更新时不修改uuid
			application.setUuid(null);
			// With MyBatis-Plus's default field strategy, updateById skips null fields, so the
			// stored uuid is kept.
			this.updateById(application);
		}
		return application;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteApp(Long id) {
		// Checks existence first, so an unknown id reports RECORD_NOT_FOUND instead of silently
		// removing nothing.
		AiApplication application = this.getById(id);
		if (application == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	@Override
	public AiApplicationDetail loadAppDetail(Long id) {
		AiApplication application = this.getById(id);
		if (application == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		AiApplicationDetail applicationDetail = AiApplicationDetail.from(application);
		// spaceIds is a comma-separated id string, so "3,7" loads spaces 3 and 7. delFlag is
		// selected as well, so deleted spaces still appear along with their flag.
		if (StringUtils.isNotBlank(application.getSpaceIds())) {
			LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
			wrapper.in(WikiSpace::getId, Arrays.asList(application.getSpaceIds().split(",")));
			wrapper.select(WikiSpace::getId, WikiSpace::getName, WikiSpace::getDelFlag);
			List<WikiSpace> wikiSpaceList = wikiSpaceService.list(wrapper);
			applicationDetail.setSpaceList(wikiSpaceList);
		}
		return applicationDetail;
	}

	/**
	 * Full-column lookup used where managers act. The login check runs before the share check, and
	 * system managers may also see apps whose shareStatus is not 1; other callers get
	 * DOCUMENT_NOT_PUBLISHED.
	 */
	@Override
	public AiApplication findAppByKey(String uuid) {
		AiApplication application = this.getOne(new QueryWrapper<AiApplication>().lambda().eq(AiApplication::getUuid, uuid).
				eq(AiApplication::getYn, 1));
		if (application == null) {
			throw new AssertionException(ErrorMessage.AI_APP_NOT_FOUND);
		}
		if (Objects.equals(application.getLoginRequired(), 1) && UserContext.getCurrentUser() == null) {
			throw new AssertionException(ErrorMessage.LOGIN_REQUIRED);
		}
		if (!UserContext.isSystemManage() && !Objects.equals(application.getShareStatus(), 1)) {
			throw new AssertionException(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
		}
		return application;
	}

	/**
	 * Public lookup by uuid. It matches only shared (shareStatus 1), undeleted apps and selects
	 * display fields only, so flow and space settings are not returned. Apps flagged loginRequired
	 * reject anonymous callers with LOGIN_REQUIRED.
	 */
	@Override
	public AiApplication findAppByName(String uuid) {
		AiApplication application = this.getOne(new QueryWrapper<AiApplication>().lambda().eq(AiApplication::getUuid, uuid).
				eq(AiApplication::getShareStatus, 1).eq(AiApplication::getYn, 1).
				select(AiApplication::getId, AiApplication::getUuid, AiApplication::getAppName, AiApplication::getAppDesc,
						AiApplication::getEntranceIcon, AiApplication::getChatIcon, AiApplication::getDisplayLanguage,
						AiApplication::getPrologueText, AiApplication::getLoginRequired, AiApplication::getUserColor));
		if (application == null) {
			throw new AssertionException(ErrorMessage.AI_APP_NOT_FOUND);
		}
		if (Objects.equals(application.getLoginRequired(), 1) && UserContext.getCurrentUser() == null) {
			throw new AssertionException(ErrorMessage.LOGIN_REQUIRED);
		}
		return application;
	}

	/**
	 * Opens a new chat and returns its uuid. The title is the first 100 characters of the question
	 * and both counters start at 0. Creator fields are filled only for a logged-in caller, so an
	 * anonymous chat is tied to the userUuid alone.
	 */
	@Override
	public String exportAppKey(AiAppCreateChatParam param) {
		AiApplication application = this.findAppByName(param.getAppUuid());
		AiAppChat appChat = new AiAppChat();
		// 该用户在此应用下没有过会话时标记为新用户
		AiAppChat dbAppChat = aiAppChatService.getOne(new LambdaQueryWrapper<AiAppChat>().select(AiAppChat::getId).eq(AiAppChat::getAppId, application.getId()).eq(AiAppChat::getUserUuid, param.getUserUuid()).last("limit 1"), false);
		if (dbAppChat == null) {
			appChat.setNewUserFlag(1);
		}
		appChat.setAppId(application.getId());
		appChat.setChatUuid(IdGenerator.newUuid());
		appChat.setUserUuid(param.getUserUuid());
		appChat.setAbstractTitle(StringUtils.left(param.getUserQuestion(), 100));
		appChat.setChatNum(0);
		appChat.setUsageTokens(0);
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (currentUser != null) {
			appChat.setCreateUser(currentUser.getUsername());
			appChat.setCreateUserId(currentUser.getUserId());
		}
		aiAppChatService.addAppChat(appChat);
		return appChat.getChatUuid();
	}

	@Override
	public List<AiAppChat> listChats(AiAppCreateChatParam param) {
		AiApplication application = this.findAppByName(param.getAppUuid());
		// At most 20 chats, most recently modified first; searchCount false skips the count query.
		IPage<AiAppChat> page = new Page<>(1, 20, false);
		aiAppChatService.page(page, new LambdaQueryWrapper<AiAppChat>().select(AiAppChat::getChatUuid, AiAppChat::getAbstractTitle, AiAppChat::getCreated).
				eq(AiAppChat::getAppId, application.getId()).
				eq(AiAppChat::getUserUuid, param.getUserUuid()).
				eq(AiAppChat::getYn, 1).
				orderByDesc(AiAppChat::getModified)
		);
		return page.getRecords();
	}

	@Override
	public List<AiAppChatMsg> listChatMessages(AiAppCreateChatParam param) {
		// An unknown chat uuid gives an empty list rather than an error.
		AiAppChat chat = aiAppChatService.findAppChatByCode(param.getChatUuid());
		if (chat == null) {
			return Collections.emptyList();
		}
		// Returns the first 100 live messages in id order, again without a count query.
		IPage<AiAppChatMsg> page = new Page<>(1, 100, false);
		chatMsgService.page(page, new LambdaQueryWrapper<AiAppChatMsg>().select(AiAppChatMsg::getQuestion, AiAppChatMsg::getAnswer, AiAppChatMsg::getCreated).
				eq(AiAppChatMsg::getChatId, chat.getId()).eq(AiAppChatMsg::getYn, 1).orderByAsc(AiAppChatMsg::getId)
		);
		return page.getRecords();
	}

	/**
	 * Builds the embeddable JS snippet from a classpath template. Any exception along the way,
	 * including an app that findAppByName rejects, makes the method return an empty string.
	 */
	@Override
	public String aiAppEmbedScript(HttpServletRequest request, String appUuid) {
		try {
			String requestDomainUri = URLDecoder.decode(UserContext.getRequestDomainUri(), StandardCharsets.UTF_8);
			if (StringUtils.isBlank(requestDomainUri)) {
				String nginxUrl = request.getRequestURL().toString();
				int uriIndex = nginxUrl.indexOf("/doc-wiki/open-api");
				requestDomainUri = nginxUrl.substring(0, uriIndex + 1);
			}
			// In dev mode, when the Origin header does not contain the Host header, ":8083" is
			// stripped from the base.
			if (ManageConfig.isDev) {
				String host = request.getHeader("Host");
				String origin = request.getHeader("Origin");
				if (!StringUtils.contains(origin, host)) {
					requestDomainUri = StringUtils.replace(requestDomainUri, ":8083", "");
				}
			}
			List<String> urlParamList = new LinkedList<>();
			// Every request parameter except "_" is copied onto the chat URL. For example, a=1 and
			// b="x y" become "?a=1&b=x%20y"; with no parameters extraPath stays empty.
			Enumeration<String> paramEnumeration = request.getParameterNames();
			while (paramEnumeration.hasMoreElements()) {
				String paramName = paramEnumeration.nextElement();
				if (!Objects.equals(paramName, "_")) {
					urlParamList.add(encodeUrlParam(paramName) + "=" + encodeUrlParam(request.getParameter(paramName)));
				}
			}
			String extraPath = "";
			if (CollectionUtils.isNotEmpty(urlParamList)) {
				extraPath = "?" + StringUtils.join(urlParamList, "&");
			}
			String urlParam = StringUtils.join(urlParamList, "&");
			ClassPathResource fileTemplate = new ClassPathResource("shares/resources/aiAppChatEmbed.js");
			InputStream inputStream = fileTemplate.getInputStream();
			String scriptContent = IoUtil.readUtf8(inputStream);
			AiApplication application = findAppByName(appUuid);
			// Falls back to images/ai-chat.png under the base. A relative icon path is prefixed
			// with the base so the script works on other sites.
			String entranceIcon = StringUtils.defaultIfBlank(application.getEntranceIcon(), requestDomainUri + "images/ai-chat.png");
			// 需要转成绝对路径
			if (!ProtectedContentUtils.isStartHttp(entranceIcon)) {
				entranceIcon = requestDomainUri + entranceIcon;
			}
			scriptContent = StringUtils.replace(scriptContent, "${placeholder.entranceIcon}", entranceIcon);
			// The chat URL is a hash route: base + "#/ai/chat/" + uuid + extraPath.
			scriptContent = StringUtils.replace(scriptContent, "${placeholder.chatUrl}", requestDomainUri + "#/ai/chat/" + application.getUuid() + extraPath);
			return scriptContent;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * URLEncoder encodes a space as "+", which is swapped for "%20"; a literal plus is already
	 * "%2B", so it is unaffected. Null becomes an empty string.
	 */
	private static String encodeUrlParam(String value) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8.name());
		return StringUtils.replace(encoded, "+", "%20");
	}

	/**
	 * Aggregates over every statistic row of the app: distinct users, sum of chat_num as
	 * questions, distinct chats and summed tokens. New users are counted only on today's dt, which
	 * is inserted as a yyyyMMdd literal. SupportSmartMatch lets aliases such as userNum bind to
	 * the VO fields.
	 */
	@Override
	public AiAppStatisticVo loadAppSetting(Long id) {
		String today = DateTime.now().toString("yyyyMMdd");
		QueryWrapper<AiAppStatistic> wrapper = new QueryWrapper<AiAppStatistic>().eq("app_id", id);
		wrapper.select("count(distinct user_uuid) as userNum",
				"count(distinct case when dt=" + today + " and new_user_flag = 1 then user_uuid end) as newUserNum",
				"sum(chat_num) as questionNum",
				"count(distinct chat_uuid) as chatNum",
				"sum(usage_tokens) as tokenNum");
		Map<String, Object> map = statService.getMap(wrapper);
		return new JSONObject(map).toJavaObject(AiAppStatisticVo.class, JSONReader.Feature.SupportSmartMatch);
	}

	@Override
	public List<AiAppStatisticTrendVo> listAppItems(AiAppStatisticsTrendParam param) {
		QueryWrapper<AiAppStatistic> wrapper = new QueryWrapper<>();
		wrapper.eq("app_id", param.getAiAppId());
		wrapper.ge("dt", param.getStartDt());
		wrapper.le("dt", param.getEndDt());
		wrapper.select("dt",
				"count(distinct user_uuid) as userNum",
				"count(distinct case when new_user_flag = 1 then user_uuid end) as newUserNum",
				"sum(chat_num) as questionNum",
				"sum(usage_tokens) as tokenNum"
		);
		wrapper.groupBy("dt");
		Map<String, AiAppStatisticTrendVo> dbMap = statService.listMaps(wrapper).stream()
				.map(map -> new JSONObject(map).toJavaObject(AiAppStatisticTrendVo.class, JSONReader.Feature.SupportSmartMatch))
				.collect(Collectors.toMap(AiAppStatisticTrendVo::getDt, a -> a));
		// 按天补齐没有数据的日期
		List<AiAppStatisticTrendVo> resultList = new LinkedList<>();
		// Fills in days that have no data. A three-day range with data only on the middle day
		// yields three items, two of them new zero VOs.
		DateTime now = DateTime.of(param.getStartDt(), "yyyyMMdd");
		DateTime endDt = DateTime.of(param.getEndDt(), "yyyyMMdd");
		while (now.isBeforeOrEquals(endDt)) {
			String currentDt = now.toString("yyyyMMdd");
			AiAppStatisticTrendVo item = dbMap.getOrDefault(currentDt, new AiAppStatisticTrendVo(currentDt));
			// dt is reformatted to yyyy-MM-dd only after the lookup, because dbMap is keyed by
			// yyyyMMdd.
			item.setDt(now.toString("yyyy-MM-dd"));
			// offset advances the mutable now itself, which is what ends the loop.
			now.offset(DateField.DAY_OF_YEAR, 1);
			resultList.add(item);
		}
		return resultList;
	}

	@Override
	public Page<AiAppChat> pageChats(AiAppChatListParam listParam, PageRequest<AiAppChat> pageRequest) {
		IPage<AiAppChat> resultPage = aiAppChatService.page(pageRequest.toPage(), new LambdaQueryWrapper<AiAppChat>().
				eq(AiAppChat::getAppId, listParam.getAppId()).
				ge(listParam.getStartTime() != null, AiAppChat::getModified, listParam.getStartTime()).
				le(listParam.getEndTime() != null, AiAppChat::getModified, listParam.getEndTime()).
				like(StringUtils.isNotBlank(listParam.getQuestion()), AiAppChat::getAbstractTitle, listParam.getQuestion()).
				orderByDesc(AiAppChat::getModified)
		);
		return (Page<AiAppChat>) resultPage;
	}

	@Override
	public List<AiAppChatMsg> listMessagesByChat(Long chatId) {
		return chatMsgService.list(new LambdaQueryWrapper<AiAppChatMsg>().eq(AiAppChatMsg::getChatId, chatId).eq(AiAppChatMsg::getYn, 1).orderByAsc(AiAppChatMsg::getId));
	}

	/**
	 * Acts only when the chat exists and belongs to the given userUuid; otherwise it returns
	 * silently. The partial entity carries only id and yn, so just yn changes to 0 and the
	 * messages keep their own flags.
	 */
	@Override
	public void clearChats(AiAppCreateChatParam param) {
		AiAppChat chat = aiAppChatService.findAppChatByCode(param.getChatUuid());
		if (chat == null || !Objects.equals(chat.getUserUuid(), param.getUserUuid())) {
			return;
		}
		AiAppChat updateAppChat = new AiAppChat();
		updateAppChat.setId(chat.getId());
		updateAppChat.setYn(0);
		aiAppChatService.updateById(updateAppChat);
	}

	@Override
	public AiAppChat findChat(Long appId, String chatUuid) {
		// throwEx false returns the first matching row instead of failing when several match.
		return aiAppChatService.getOne(new LambdaQueryWrapper<AiAppChat>().eq(AiAppChat::getAppId, appId).
				eq(AiAppChat::getUserUuid, chatUuid), false);
	}

	@Override
	public Page<AiAppChatMsgVo> pageChatMsgs(AiAppChatListParam listParam, PageRequest<AiAppChatMsg> pageRequest) {
		// sql中用的like
		listParam.setQuestion(StringUtils.trimToNull(listParam.getQuestion()));
		if (listParam.getQuestion() != null) {
			listParam.setQuestion("%" + listParam.getQuestion() + "%");
		}
		// The offset is computed by hand for the custom mapper query. For example, page 3 with
		// size 20 gives offset 40.
		pageRequest.setOffset((pageRequest.getPageNum() - 1L) * pageRequest.getPageSize());
		List<AiAppChatMsgVo> list = chatMsgMapper.chatMsgPage(listParam, pageRequest);
		// The total comes from a separate count query with the same parameters, so the records and
		// the total can be built independently.
		Long totalCount = chatMsgMapper.chatMsgPageCount(listParam, pageRequest);
		Page<AiAppChatMsgVo> pageVo = new Page<>();
		pageVo.setTotal(totalCount);
		pageVo.setRecords(list);
		return pageVo;
	}
}
