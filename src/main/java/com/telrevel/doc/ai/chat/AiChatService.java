/*
 * Answers questions against wiki knowledge bases through a local AI search backend. There are
 * three entry points: a synchronous result, a server-sent-event stream, and an asynchronous push
 * into third-party chat cards. Each entry point sets mode flags on the AiChatsStreamParam, then
 * calls validateParams, handleBeforeChat and chatsStreamReal in that order. It ends with
 * handleAfterChatSuccess or handleAfterChatError, which write the outcome to the record
 * handleBeforeChat created. chatsStreamReal derives a user key, applies cached quotas, rejects
 * reused tokens, resolves knowledge-base ids and runs chatExecute, on a pool thread when
 * streaming. chatExecute forwards answer chunks to a caller-supplied consumer, waits for the
 * backend's completion callback, then resolves source pages and emits one complete message.
 */
package com.telrevel.doc.ai.chat;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.extra.servlet.ServletUtil;

import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.AiSourcePage;
import com.telrevel.doc.ai.chat2.AiThirdPartyMsgExtra;
import com.telrevel.doc.ai.chat2.ChatCompleteData;
import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatsSyncResult;
import com.telrevel.doc.ai.chat2.LocalAiCompleteData;
import com.telrevel.doc.ai.chat2.SendCardMsg;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.WikiSettingProperties;
import com.telrevel.doc.service.AiAnswerRecordService;
import com.telrevel.doc.service.AiAppChatManager;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.service.AiInnerChatService;
import com.telrevel.doc.service.AiQywxKfMsgService;
import com.telrevel.doc.service.AiThirdPartyConfigService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.openapi.param.AiAppCreateChatParam;
import com.telrevel.doc.openapi.param.AiInnerChatParam;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.chat.bot.DingTalkCardApi;
import com.telrevel.doc.chat.bot.FeishuCardApi;
import com.telrevel.doc.chat.bot.WeComMessenger;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.util.ThreadPoolHolder;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.constant.AppConstants;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Held as a Spring singleton, so request state travels in the AiChatsStreamParam argument. The
 * synchronized quota check serialises all callers on this one instance.
 */
@Service
public class AiChatService {

	private static Logger logger = LoggerFactory.getLogger(AiChatService.class);

	@Resource
	WikiSpaceManager wikiSpaceService;

	@Resource
	WikiIntegrateManager wikiIntegrateService;

	@Resource
	UserDataAuthService userDataAuthService;

	@Resource
	WikiPageManager wikiPageService;

	@Resource
	AiAnswerRecordService aiAnswerRecordService;

	@Resource
	AiApplicationService aiApplicationService;

	@Resource
	AiAppChatManager aiAppChatService;

	@Resource
	AiInnerChatService aiInnerChatService;

	@Resource
	AiThirdPartyConfigService aiThirdPartyConfigService;

	/**
	 * Backend that retrieves and generates the answer. Its isNotActive check gates every request
	 * in validateParams, and its chatStream callbacks drive chatExecute.
	 */
	@Resource
	AiChatService2 localAiSearch;

	@Resource
	AiQywxKfMsgService aiQywxKfMsgService;


	/**
	 * Runs on Spring's async executor, so the caller returns before any card exists. Each response
	 * chunk re-sends the whole accumulated text with a rising sequence number: chunks "Hel" and
	 * "lo" send "Hel" as 1, then "Hello" as 2. Card creation and param building sit before the
	 * try, so failures there never reach handleAfterChatError.
	 */
	@Async
	public void chatsPush(String appKey, String receiveId, String question, AiThirdPartyMsgExtra extra) {
		SendCardMsg sendCardMsg = createCardAndSendMsg(appKey, receiveId, question, extra);
		AiChatsStreamParam chatParam = getParamByThirdParty(sendCardMsg, sendCardMsg.getQuestion());
		AtomicInteger sequenceNum = new AtomicInteger(0);
		StringBuilder fullMsg = new StringBuilder();
		try {
			chatParam.setFromOpenApi(true);
			chatParam.setStreamOutput(false);
			//为了不校验重复使用的token
			chatParam.setToken(IdGenerator.nextId());
			// With fromOpenApi set, createUserUniqueKey never hashes this value. The param carries
			// no user key, so an anonymous push gets a fresh key and per-user quotas count each
			// push separately.
			chatParam.setClientIP(IdGenerator.nextId());
			validateParams(chatParam);
			handleBeforeChat(chatParam);
			//问答模式下不使用深度思考
			chatParam.setEnableDeepThink(false);
			// Stream output is off, so this runs to the end on the async thread before chatsPush
			// returns.
			chatsStreamReal(chatParam, (chunk) -> {
				if (chunk.isResponse()) {
					fullMsg.append(chunk.getMessage());
					sendThirdPartyStreamMsg(sendCardMsg, fullMsg.toString(), sequenceNum.incrementAndGet());
				} else if (chunk.isComplete()) {
					stopThirdPartyStreamMsg(sendCardMsg, fullMsg.toString(), sequenceNum.incrementAndGet());
				} else if (chunk.isFailed()) {
					stopThirdPartyStreamMsg(sendCardMsg, fullMsg.toString(), sequenceNum.incrementAndGet());
					throw new AssertionException(chunk.getMessage());
				}
			}, (data) -> {
				// The complete chunk has normally already stopped the card, so the isStoped guard
				// makes this call a no-op. The sequence counter still advances.
				stopThirdPartyStreamMsg(sendCardMsg, fullMsg.toString(), sequenceNum.incrementAndGet());
				handleAfterChatSuccess(chatParam, data);
			});
		} catch (Exception e) {
			logger.error("chatsPush执行失败", e);
			// An empty text makes stopThirdPartyStreamMsg show the generic AI error message
			// instead.
			stopThirdPartyStreamMsg(sendCardMsg, "", sequenceNum.incrementAndGet());
			handleAfterChatError(chatParam, e);
		}
	}

	/**
	 * Runs the whole chat on the calling thread and returns the joined answer plus the sources
	 * from the complete chunk. Errors are logged, recorded through handleAfterChatError and
	 * returned as a warning result rather than thrown.
	 */
	public Result<ChatsSyncResult> chatsSync(HttpServletRequest request, AiChatsStreamParam chatParam) {
		LinkedList<AiSourcePage> sourceList = new LinkedList<>();
		StringBuilder fullMsg = new StringBuilder();
		try {
			chatParam.setStreamOutput(false);
			chatParam.setClientIP(ServletUtil.getClientIP(request));
			validateParams(chatParam);
			handleBeforeChat(chatParam);
			chatsStreamReal(chatParam, (chunk) -> {
				if (chunk.isResponse()) {
					fullMsg.append(chunk.getMessage());
				} else if (chunk.isComplete()) {
					// chatExecute sends exactly one complete chunk, after all response chunks, so
					// sources are added once.
					sourceList.addAll(chunk.getSourceList());
				} else if (chunk.isFailed()) {
					throw new AssertionException(chunk.getMessage());
				}
			}, (data) -> {
				handleAfterChatSuccess(chatParam, data);
			});
			return ApiResult.ok(ChatsSyncResult.of(fullMsg.toString(), sourceList));
		} catch (Exception e) {
			logger.error("chatsStream执行失败", e);
			handleAfterChatError(chatParam, e);
			return ApiResult.warn(e.getMessage());
		}
	}

	/**
	 * Returns the emitter at once. Validation and record creation run on the request thread, and
	 * chatsStreamReal hands generation to a pool thread that pushes chunks and completes the
	 * emitter. The emitter timeout equals the limit chatExecute waits for the backend.
	 */
	public SseEmitter chatsStream(HttpServletRequest request, AiChatsStreamParam chatParam) {
		SseEmitter sseEmitter = new SseEmitter(AppConstants.sessionTimeoutMillis);
		try {
			chatParam.setStreamOutput(true);
			chatParam.setClientIP(ServletUtil.getClientIP(request));
			validateParams(chatParam);
			handleBeforeChat(chatParam);
			chatsStreamReal(chatParam, (responseData) -> {
				try {
					sseEmitter.send(responseData);
				} catch (Exception e) {
					logger.error("sseEmitter error: {}", e.getMessage());
					// 只有流式返回过程中出现问题时，才会是失败状态
					if (responseData.isResponse()) {
						// A failed send of a complete message is only logged, so
						// handleAfterChatSuccess still runs after it.
						throw new AssertionException(ErrorMessage.AI_QA_ERROR);
					}
				}
			}, (data) -> {
				try {
					sseEmitter.complete();
				} catch (Exception e) {
					logger.error("sseEmitter close failed: {}", e.getMessage());
				}
				// Runs after the emitter is closed, so the client is never held up by saving the
				// answer.
				handleAfterChatSuccess(chatParam, data);
			});
		} catch (Exception e) {
			// Only failures before the pool hand-off reach here; the client then gets a failed
			// message followed by complete.
			logger.error("chatsStream error: {}", e.getMessage());
			handleAfterChatError(chatParam, e);
			try {
				sseEmitter.send(ChatConsumerMsg.failed(e));
				sseEmitter.complete();
			} catch (Exception closeError) {
				logger.error("sseEmitter complete failed: {}", closeError.getMessage());
			}
		}
		return sseEmitter;
	}

	/**
	 * Fails fast when AI is off globally, when internal-doc AI is off for space-id requests, or
	 * when shared AI is off for anything else. A blank question also fails. Afterwards it
	 * overwrites the tuning fields with system settings, so client values for rerank, deep think,
	 * prompt, history count and search settings are discarded. getChatSpaceIds may later replace
	 * some of them with application settings.
	 */
	private void validateParams(AiChatsStreamParam chatParam) {
		if (localAiSearch.isNotActive()) {
			throw new AssertionException(ErrorMessage.SYSTEM_AI_DISABLED);
		}
		WikiSettingProperties wikiSetting = SystemConfigHolder.getWikiSetting();
		if (chatParam.getSpaceId() != null) {
			if (!wikiSetting.isAiInternalEnable()) {
				throw new AssertionException(ErrorMessage.INTERNAL_DOCS_AI_DISABLED);
			}
		} else {
			if (!wikiSetting.isAiShareEnable()) {
				throw new AssertionException(ErrorMessage.SYSTEM_AI_DISABLED);
			}
		}
		if (StringUtils.isBlank(chatParam.getQuestion())) {
			throw new AssertionException(ErrorMessage.QUESTION_EMPTY);
		}

		// 以下参数设置默认值
		chatParam.setNoRefAnswer(null);
		chatParam.setAiSeniorMode(false);
		chatParam.setFlowContent(null);
		// 调试模式只在系统管理后台或者在应用管理后台且拥有应用管理权限下才可使用
		chatParam.setFromDebug(chatParam.isFromDebug() && (UserContext.isSystemManage() || UserContext.haveAuth("AI_APP_MANAGE")));
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		chatParam.setEnableRerank(aiSetting.isEnableRerank());
		chatParam.setEnableDeepThink(aiSetting.isEnableDeepThink());
		chatParam.setPromptText(aiSetting.getPromptText());
		chatParam.setHistoryChatNum(aiSetting.getHistoryChatNum());
		chatParam.setSearchNum(aiSetting.getSearchNum());
		chatParam.setSearchMode(aiSetting.getSearchMode());
		chatParam.setSearchScore(aiSetting.getSearchScore());
	}

	/**
	 * The user key must exist before the quota check. Counters are incremented there, so a later
	 * token or space failure still counts against the quota. A false return from listPut is
	 * treated as a repeated token. Space resolution stays on the caller thread so permission
	 * errors surface synchronously to the entry point.
	 */
	private void chatsStreamReal(AiChatsStreamParam chatParam,
							 Consumer<ChatConsumerMsg> responseData,
							 Consumer<ChatCompleteData> complete) {
		this.createUserUniqueKey(chatParam);
		this.validateAiQueryLimit(chatParam.getUserUniqueKey());
		// 同一个token不允许重复发起
		if (!CacheHelper.listPut("AI_REQUEST_REPEAT_LIST", chatParam.getToken(), 100)) {
			throw new AssertionException(ErrorMessage.INVALID_TOKEN);
		}
		List<String> aiSpaceIds = getChatSpaceIds(chatParam);
		if (chatParam.isStreamOutput()) {
			// LocaleContextHolder is thread-bound, so the request locale is captured here for
			// locale-dependent lookups on the worker.
			Locale locale = LocaleContextHolder.getLocale();
			ThreadPoolHolder.getThreadPool().execute(() -> {
				// 把线程资源传递到子线程
				LocaleContextHolder.setLocale(locale);
				chatExecute(aiSpaceIds, chatParam, responseData, complete);
			});
		} else {
			chatExecute(aiSpaceIds, chatParam, responseData, complete);
		}
	}

	/**
	 * Takes ids from the first non-blank selector in this order: space key, space id, integrate,
	 * app uuid. A logged-in user with none gets an empty list, which means all spaces. An
	 * anonymous one falls through and is rejected by the empty check. Besides ids, it fills
	 * history messages, and for apps also prompt, no-ref answer, deep-think and senior-mode
	 * fields.
	 */
	private List<String> getChatSpaceIds(AiChatsStreamParam chatParam) {
		// Inner-chat history loads only without an app, only once handleBeforeChat has set a chat
		// id, and only when the system history count is positive.
		if (StringUtils.isBlank(chatParam.getAppUuid()) && chatParam.getAiChatId() != null
				&& NumberHelper.greaterThan(chatParam.getHistoryChatNum(), 0)) {
			chatParam.setHistoryMsg(aiInnerChatService.countChatStats(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), chatParam.getHistoryChatNum()));
		}
		List<String> aiSpaceIds = new LinkedList<>();
		if (StringUtils.isNotBlank(chatParam.getSpace())) {
			WikiSpace spaceInfo;
			if (chatParam.isFromOpenApi()) {
				spaceInfo = wikiSpaceService.findSpaceByKey(chatParam.getSpace(), false);
			} else {
				spaceInfo = wikiSpaceService.findSpaceByKey(chatParam.getSpace(), true);
			}
			// A missing space, or one without an AI knowledge-base id, leaves the list empty,
			// which ends in the not-found error below.
			if (spaceInfo != null && StringUtils.isNotBlank(spaceInfo.getAiKbId())) {
				aiSpaceIds.add(spaceInfo.getAiKbId());
			}
		} else if (chatParam.getSpaceId() != null) {
			WikiSpace spaceInfo = wikiSpaceService.getById(chatParam.getSpaceId());
			// Session requests by space id need a logged-in user with data rights on the space;
			// open-API calls skip this check.
			if (!chatParam.isFromOpenApi() && (UserContext.getCurrentUser() == null
					|| !userDataAuthService.hasDataAuthOfKind(spaceInfo.getId(), spaceInfo.getCreateUserId(), spaceInfo.getType()))) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE);
			}
			if (StringUtils.isNotBlank(spaceInfo.getAiKbId())) {
				aiSpaceIds.add(spaceInfo.getAiKbId());
			}
		} else if (StringUtils.isNotBlank(chatParam.getIntegrate())) {
			aiSpaceIds.addAll(wikiIntegrateService.listIntegrateKeys(chatParam.getIntegrate()));
		} else if (StringUtils.isNotBlank(chatParam.getAppUuid())) {
			AiApplication appInfo = aiApplicationService.findAppByKey(chatParam.getAppUuid());
			// Develop mode 1 answers from the app's bound spaces with its own history count and
			// deep-think flag. Any other mode is senior mode, which runs the stored flow content
			// and is exempt from the empty-space check.
			if (Objects.equals(appInfo.getDevelopMode(), 1)) {
				aiSpaceIds.addAll(wikiSpaceService.listSpaceNames(appInfo.getSpaceIds()));
				chatParam.setEnableDeepThink(Objects.equals(appInfo.getEnableDeepThink(), 1));
				chatParam.setHistoryMsg(aiAppChatService.mapChatMessages(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), appInfo.getHistoryChatNum()));
			} else {
				chatParam.setAiSeniorMode(true);
				chatParam.setFlowContent(appInfo.getFlowContent());
				// 开发者模式留10条记录，需要什么历史记录流程中自己设定就行
				chatParam.setHistoryMsg(aiAppChatService.mapChatMessages(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), 10));
			}
			// In both modes the app's prompt and no-reference answer replace the system values set
			// in validateParams.
			chatParam.setPromptText(appInfo.getPromptText());
			chatParam.setNoRefAnswer(appInfo.getNoRefAnswer());
		} else if (UserContext.getCurrentUser() != null) {
			// 登录用户没有空间，说明要问的全部工作空间
			return Collections.emptyList();
		}
		// Senior mode may run with no spaces, because its flow decides what to search.
		if (!chatParam.isAiSeniorMode() && CollectionUtils.isEmpty(aiSpaceIds)) {
			throw new AssertionException(ErrorMessage.CORRELATION_DOCUMENT_NOT_FOUND);
		}
		return aiSpaceIds;
	}

	/**
	 * Turns the callback-based chatStream into a blocking call. Chunks are forwarded as they
	 * arrive and collected in completeMsg. The latch is released by the completion callback or by
	 * the catch block. The wait is bounded by sessionTimeoutMillis; on timeout or interrupt it
	 * goes on with whatever completeData holds, so sources and usage may be empty.
	 */
	private void chatExecute(List<String> aiSpaceIds, AiChatsStreamParam chatParam,
							 Consumer<ChatConsumerMsg> responseData,
							 Consumer<ChatCompleteData> finalOpt) {
		CountDownLatch countDown = new CountDownLatch(1);
		StringBuilder completeMsg = new StringBuilder();
		LocalAiCompleteData completeData = new LocalAiCompleteData();
		long startTime = System.currentTimeMillis();
		try {
			localAiSearch.chatStream(aiSpaceIds, chatParam, (aiMsg) -> {
				if (StringUtils.isNotEmpty(aiMsg)) {
					completeMsg.append(aiMsg);
					// Only streaming chunks over 10 characters are re-split. An 8-character chunk,
					// or any chunk in sync mode, is forwarded whole.
					if (chatParam.isStreamOutput() && aiMsg.length() > 10) {
						sendMessageSlowly(responseData, aiMsg);
					} else {
						responseData.accept(ChatConsumerMsg.response(aiMsg));
					}
				}
			}, (data) -> {
				completeData.copy(data);
				countDown.countDown();
			});
		} catch (Exception e) {
			logger.error("chat execute error", e);
			try {
				String errorString = MessageUtil.resolveMessage(ErrorMessage.AI_QA_ERROR);
				if (e instanceof AssertionException) {
					errorString = e.getMessage();
				}
				// The partial answer is dropped and replaced by the error text, so finalOpt stores
				// the error as the answer.
				completeMsg.setLength(0);
				completeMsg.append(errorString);
				responseData.accept(ChatConsumerMsg.response(errorString));
			} catch (Exception sendEx) {
				logger.error("send error message failed");
			}
			// The completion callback may never fire after an exception, so the latch is released
			// here to avoid waiting out the timeout.
			countDown.countDown();
		}
		try {
			countDown.await(AppConstants.sessionTimeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error("等待超时：{}", e.getMessage());
		}
		List<AiSourcePage> aiSourcePages = Collections.emptyList();
		List<DocPageVo> sourceList = completeData.getSourceList();
		if (CollectionUtils.isNotEmpty(sourceList)) {
			// Fragments are grouped by docId so each page carries all its matches. For example,
			// fragments from docs 7, 7 and 9 give keys "7" and "9", with 7 mapped to two fragments
			// and 9 to one. Docs with no returned page are dropped.
			Map<Long, List<DocPageVo>> docPageVoListMap = sourceList.stream()
					.collect(Collectors.groupingBy(DocPageVo::getDocId));
			List<String> pageKeys = sourceList.stream()
					.map(x -> String.valueOf(x.getDocId()))
					.distinct()
					.collect(Collectors.toList());
			// DocPageVo转Page
			aiSourcePages = wikiPageService.listPagesByKeys(pageKeys).stream()
					.map(x -> new AiSourcePage(x, docPageVoListMap.get(x.getId())))
					.collect(Collectors.toList());
			// Space uuids come from one batch lookup. A page whose space is not found never gets
			// setSpaceUuid called.
			Map<Long, WikiSpace> wikiSpaceMap = wikiSpaceService.listByIds(aiSourcePages.stream()
							.map(AiSourcePage::getSpaceId)
							.collect(Collectors.toList()))
					.stream()
					.collect(Collectors.toMap(WikiSpace::getId, Function.identity()));
			aiSourcePages.forEach(x -> {
				WikiSpace wikiSpace = wikiSpaceMap.get(x.getSpaceId());
				if (wikiSpace != null) {
					x.setSpaceUuid(wikiSpace.getUuid());
				}
			});

		}
		long spendTime = System.currentTimeMillis() - startTime;
		// The measured time covers the backend call, the wait and source resolution.
		ChatConsumerMsg chatConsumerMsg = ChatConsumerMsg.complete(aiSourcePages, completeData.getUsageTokens(), spendTime);
		// 只给调试模式输出逻辑流
		if (chatParam.isFromDebug()) {
			chatConsumerMsg.setLogicFlow(completeData.getLogicFlow());
		}
		responseData.accept(chatConsumerMsg);
		finalOpt.accept(ChatCompleteData.complete(completeMsg.toString().trim(), aiSourcePages, completeData, spendTime));
	}

	/**
	 * Splits a chunk into pieces of 5 to 9 characters and blocks the worker 60 ms after each
	 * piece, the last included. A 20-character chunk with steps 7, 6 and 9 sends [0,7), [7,13) and
	 * [13,20) and sleeps 180 ms.
	 */
	private static void sendMessageSlowly(Consumer<ChatConsumerMsg> responseData, String aiMsg) {
		int len = aiMsg.length();
		int start = 0;
		while (start < len) {
			// 随机生成步长 5-9
			int step = RandomUtil.randomInt(5, 10);
			responseData.accept(ChatConsumerMsg.response(aiMsg.substring(start, Math.min(start + step, len))));
			start += step;
			// 每段之间延迟 60ms
			try { Thread.sleep(60); } catch (Exception e) { logger.error("等待失败：{}", e.getMessage()); }
		}
	}

	/**
	 * Builds the quota identity. Logged-in users use their user number. Anonymous open-API calls
	 * use the supplied key, or a fresh id when it is blank. Other callers use the MD5 hex of the
	 * client IP, so anonymous web users behind one IP share a quota.
	 */
	private void createUserUniqueKey(AiChatsStreamParam chatParam) {
		DocUserDetails user = UserContext.getCurrentUser();
		if (user != null) {
			chatParam.setUserUniqueKey(user.getUserNo());
		} else if (chatParam.isFromOpenApi()) {
			if (StringUtils.isBlank(chatParam.getUserUniqueKey())) {
				chatParam.setUserUniqueKey(IdGenerator.nextId());
			}
		} else {
			MD5 md5 = MD5.create();
			chatParam.setUserUniqueKey(md5.digestHex(chatParam.getClientIP()));
		}
	}

	/**
	 * Two rules apply, each active only when range, period and count are all positive. Range 1
	 * reads global counters and range 2 per-user counters; period 1 is day, 2 is hour and 3 is
	 * minute. With rule 1 set to per-user, hourly, 20, the 21st request in one clock hour finds
	 * count 20 and is rejected.
	 */
	private synchronized void validateAiQueryLimit(String userUniqueKey) {
		WikiSettingProperties wikiSetting = SystemConfigHolder.getWikiSetting();
		boolean hasLimit1 = NumberHelper.greaterThan(wikiSetting.getAiLimitRange1(), 0)
				&& NumberHelper.greaterThan(wikiSetting.getAiLimitTime1(), 0)
				&& NumberHelper.greaterThan(wikiSetting.getAiLimitNum1(), 0);
		boolean hasLimit2 = NumberHelper.greaterThan(wikiSetting.getAiLimitRange2(), 0)
				&& NumberHelper.greaterThan(wikiSetting.getAiLimitTime2(), 0)
				&& NumberHelper.greaterThan(wikiSetting.getAiLimitNum2(), 0);
		if (!(hasLimit1 || hasLimit2)) {
			return;
		}
		// Keys embed the calendar period, so counts reset at period boundaries, for example when
		// the hour changes. The TTLs only expire old keys.
		String allDayLimitKey = "AI_REQUEST_DAY_NUM_" + DateTime.now().toString("yyyyMMdd");
		String allHourLimitKey = "AI_REQUEST_HOUR_NUM_" + DateTime.now().toString("yyyyMMddHH");
		String allMinuteLimitKey = "AI_REQUEST_MINUTE_NUM_" + DateTime.now().toString("yyyyMMddHHmm");
		String userDayLimitKey = "AI_REQUEST_DAY_NUM_" + DateTime.now().toString("yyyyMMdd") + "_" + userUniqueKey;
		String userHourLimitKey = "AI_REQUEST_HOUR_NUM_" + DateTime.now().toString("yyyyMMddHH") + "_" + userUniqueKey;
		String userMinuteLimitKey = "AI_REQUEST_MINUTE_NUM_" + DateTime.now().toString("yyyyMMddHHmm") + "_" + userUniqueKey;
		if (hasLimit1) {
			if (Objects.equals(wikiSetting.getAiLimitRange1(), 1)) {
				aiLimitTimeValidate(allDayLimitKey, allHourLimitKey, allMinuteLimitKey, wikiSetting.getAiLimitTime1(), wikiSetting.getAiLimitNum1());
			} else if (Objects.equals(wikiSetting.getAiLimitRange1(), 2)) {
				aiLimitTimeValidate(userDayLimitKey, userHourLimitKey, userMinuteLimitKey, wikiSetting.getAiLimitTime1(), wikiSetting.getAiLimitNum1());
			}

		}
		if (hasLimit2) {
			if (Objects.equals(wikiSetting.getAiLimitRange2(), 1)) {
				aiLimitTimeValidate(allDayLimitKey, allHourLimitKey, allMinuteLimitKey, wikiSetting.getAiLimitTime2(), wikiSetting.getAiLimitNum2());
			} else if (Objects.equals(wikiSetting.getAiLimitRange2(), 2)) {
				aiLimitTimeValidate(userDayLimitKey, userHourLimitKey, userMinuteLimitKey, wikiSetting.getAiLimitTime2(), wikiSetting.getAiLimitNum2());
			}
		}
		// Once any rule is active and the checks pass, all six counters go up, including those no
		// rule reads.
		int allDayCount = Optional.ofNullable(CacheHelper.get(allDayLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(allDayLimitKey, allDayCount, 24 * 60 * 60);
		int allHourCount = Optional.ofNullable(CacheHelper.get(allHourLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(allHourLimitKey, allHourCount, 60 * 60);
		int allMinuteCount = Optional.ofNullable(CacheHelper.get(allMinuteLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(allMinuteLimitKey, allMinuteCount, 60);
		int userDayCount = Optional.ofNullable(CacheHelper.get(userDayLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(userDayLimitKey, userDayCount, 24 * 60 * 60);
		int userHourCount = Optional.ofNullable(CacheHelper.get(userHourLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(userHourLimitKey, userHourCount, 60 * 60);
		int userMinuteCount = Optional.ofNullable(CacheHelper.get(userMinuteLimitKey, Integer.class)).orElse(0) + 1;
		CacheHelper.put(userMinuteLimitKey, userMinuteCount, 60);
	}

	/**
	 * Compares the count before this request with the limit, so a limit of N admits N requests per
	 * period. A period value other than 1, 2 or 3 checks nothing.
	 */
	private void aiLimitTimeValidate(String dayCacheKey, String hourCacheKey, String minuteCacheKey, Integer aiLimitTime, Integer aiLimitNum) {
		if (Objects.equals(aiLimitTime, 1)) {
			int countNum = Optional.ofNullable(CacheHelper.get(dayCacheKey, Integer.class)).orElse(0);
			if (countNum >= aiLimitNum) {
				throw new AssertionException(ErrorMessage.DAILY_QUERY_LIMIT_REACHED);
			}
		} else if (Objects.equals(aiLimitTime, 2)) {
			int countNum = Optional.ofNullable(CacheHelper.get(hourCacheKey, Integer.class)).orElse(0);
			if (countNum >= aiLimitNum) {
				throw new AssertionException(ErrorMessage.HOURLY_QUERY_LIMIT_REACHED);
			}
		} else if (Objects.equals(aiLimitTime, 3)) {
			int countNum = Optional.ofNullable(CacheHelper.get(minuteCacheKey, Integer.class)).orElse(0);
			if (countNum >= aiLimitNum) {
				throw new AssertionException(ErrorMessage.MINUTE_QUERY_LIMIT_REACHED);
			}
		}
	}

	/**
	 * Uses the same test order as handleBeforeChat (app chat, inner chat, else answer record), so
	 * the outcome lands on the record created before the chat.
	 */
	private void handleAfterChatSuccess(AiChatsStreamParam chatParam, ChatCompleteData data) {
		if (chatParam.getAppUuid() != null) {
			// 依赖于AI应用管理的DebugChat是没有chatId的
			if (!chatParam.isFromDebug()) {
				aiAppChatService.appendChatContent(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), data);
			}
		} else if (chatParam.getChatUuid() != null) {
			aiInnerChatService.applyChatFeedback(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), data);
		} else {
			aiAnswerRecordService.updateAnswerContent(chatParam.getAiAnswerId(), data.getMessage(), data.getSourceList());
		}
	}

	/**
	 * The exception message is stored as the result content; debug app chats have no record and
	 * store nothing.
	 */
	private void handleAfterChatError(AiChatsStreamParam chatParam, Exception e) {
		if (chatParam.getAppUuid() != null) {
			// 依赖于AI应用管理的DebugChat是没有chatId的
			if (!chatParam.isFromDebug()) {
				aiAppChatService.renameAppChat(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), e.getMessage());
			}
		} else if (chatParam.getChatUuid() != null) {
			aiInnerChatService.renameInnerChat(chatParam.getAiChatId(), chatParam.getAiChatMsgId(), e.getMessage());
		} else {
			aiAnswerRecordService.updateAnswerContent(chatParam.getAiAnswerId(), e.getMessage(), null);
		}
	}

	/**
	 * Creates the record before generation and puts its ids on the param. getChatSpaceIds uses the
	 * chat ids to load history, and the after-chat handlers use them to write back.
	 */
	private void handleBeforeChat(AiChatsStreamParam chatParam) {
		if (chatParam.getAppUuid() != null) {
			// 依赖于AI应用管理的DebugChat是没有chatId的
			if (!chatParam.isFromDebug()) {
				AiAppChatMsg chatMsg = aiAppChatService.createChatMsg(chatParam);
				chatParam.setAiChatId(chatMsg.getChatId());
				chatParam.setAiChatMsgId(chatMsg.getId());
			}
		} else if (chatParam.getChatUuid() != null) {
			AiInnerChatMsg chatMsg = aiInnerChatService.appendInnerMsg(chatParam);
			chatParam.setAiChatId(chatMsg.getChatId());
			chatParam.setAiChatMsgId(chatMsg.getId());
		} else {
			Long answerId = aiAnswerRecordService.createAnswer(chatParam);
			chatParam.setAiAnswerId(answerId);
		}
	}

	/**
	 * The isStoped flag finalises the card once, even though chatsPush may call this from the
	 * complete chunk, the final callback and the catch block. Type 1 passes only the sequence
	 * number. Type 2 writes the final text with the finish flag. Type 3 sends the whole answer as
	 * one message, since nothing went out while streaming.
	 */
	private void stopThirdPartyStreamMsg(SendCardMsg sendCardMsg, String fullMsg, Integer seq) {
		if (sendCardMsg.isStoped()) {
			// 正常情况下不应该出现，这里标记来防止异常情况
			return;
		}
		if (StringUtils.isBlank(fullMsg)) {
			fullMsg = MessageUtil.resolveMessage(ErrorMessage.AI_QA_ERROR);
		}
		AiThirdPartyConfig config = sendCardMsg.getConfig();
		if (Objects.equals(config.getThirdPartyType(), 1)) {
			FeishuCardApi.stopStreamOutput(sendCardMsg, seq);
		} else if (Objects.equals(config.getThirdPartyType(), 2)) {
			DingTalkCardApi.updateCardMsg(sendCardMsg, fullMsg, true, false);
		} else if (Objects.equals(config.getThirdPartyType(), 3)) {
			WeComMessenger.sendMsg(sendCardMsg, sendCardMsg.getReceiveId(), fullMsg);
		}
		sendCardMsg.setStoped(true);
	}

	/**
	 * Called for every response chunk with the full text so far; type 3 deliberately sends nothing
	 * here.
	 */
	private void sendThirdPartyStreamMsg(SendCardMsg sendCardMsg, String fullMsg, Integer seq) {
		AiThirdPartyConfig config = sendCardMsg.getConfig();
		if (Objects.equals(config.getThirdPartyType(), 1)) {
			FeishuCardApi.updateCardMsg(sendCardMsg, fullMsg, seq);
		} else if (Objects.equals(config.getThirdPartyType(), 2)) {
			DingTalkCardApi.updateCardMsg(sendCardMsg, fullMsg, false, false);
		} else if (Objects.equals(config.getThirdPartyType(), 3)) {
			// 统一结束时发送消息
		}
	}

	/**
	 * Loads the config by app key and decrypts its secret in place on the loaded entity. Type 1
	 * fetches a token, creates a card and sends it. Type 2 fetches a token and creates a card from
	 * the configured template. Type 3 sends a thinking notice. Any other type throws.
	 */
	private SendCardMsg createCardAndSendMsg(String appKey, String receiveId, String question, AiThirdPartyMsgExtra extra) {
		AiThirdPartyConfig config = aiThirdPartyConfigService.findConfigByCode(appKey);
		if (config == null) {
			throw new AssertionException("config not found.");
		}
		config.setAppSecret(SecurityUtil.decrypt(config.getAppSecret(), false));
		if (Objects.equals(config.getThirdPartyType(), 1)) {
			ApiResult<String> accessTokenResult = FeishuCardApi.getAccessToken(appKey, config.getAppSecret());
			if (!accessTokenResult.isOk()) {
				throw new AssertionException(accessTokenResult.getErrMsg());
			}
			String accessToken = accessTokenResult.getData();
			SendCardMsg cardMsg = SendCardMsg.of(config, accessToken, FeishuCardApi.createCard(accessToken), receiveId);
			cardMsg.setExtra(extra);
			cardMsg.setQuestion(question);
			FeishuCardApi.sendCardMsg(cardMsg);
			return cardMsg;
		} else if (Objects.equals(config.getThirdPartyType(), 2)) {
			ApiResult<String> accessTokenResult = DingTalkCardApi.getAccessToken(appKey, config.getAppSecret());
			if (!accessTokenResult.isOk()) {
				throw new AssertionException(accessTokenResult.getErrMsg());
			}
			String accessToken = accessTokenResult.getData();
			SendCardMsg cardMsg = SendCardMsg.of(config, accessToken, config.getCardTemplateId(), receiveId);
			cardMsg.setExtra(extra);
			cardMsg.setQuestion(question);
			DingTalkCardApi.createCard(cardMsg);
			return cardMsg;
		} else if (Objects.equals(config.getThirdPartyType(), 3)) {
			SendCardMsg cardMsg = SendCardMsg.of(config, receiveId);
			cardMsg.setExtra(extra);
			cardMsg.setQuestion(question);
			// A false sendKfMsg result ends the push. A welcome message is sent first when both a
			// welcome code and configured text exist. The throw escapes chatsPush because this
			// call sits before its try block.
			if (extra.isKeFuMsg()) {
				boolean sendSuccess = aiQywxKfMsgService.sendKfMsg(cardMsg);
				if (!sendSuccess) {
					if (StringUtils.isNotBlank(cardMsg.getWelcomeCode()) && StringUtils.isNotBlank(config.getWellcomeMsg())) {
						WeComMessenger.sendWellcomeMsg(cardMsg, cardMsg.getWelcomeCode(), config.getWellcomeMsg());
					}
					throw new AssertionException("No need to reply.");
				}
			}
			String thinkingMsg = MessageUtil.resolveMessage(ErrorMessage.AI_THINKING);
			WeComMessenger.sendMsg(cardMsg, cardMsg.getReceiveId(), thinkingMsg);
			return cardMsg;
		}
		throw new AssertionException("not allowed type.");
	}

	/**
	 * Derives a stable user uuid as the MD5 hex of appKey + "_" + receiveId, so each receiver
	 * under one bot keeps one conversation. Config type 1 binds a space, 2 an integrate and 3 an
	 * application. The chat found for that uuid is reused; otherwise a new one is created. Other
	 * types leave only the question and user uuid set.
	 */
	private AiChatsStreamParam getParamByThirdParty(SendCardMsg sendCardMsg, String question) {
		AiThirdPartyConfig config = sendCardMsg.getConfig();
		String useKey = sendCardMsg.getConfig().getAppKey() + "_" + sendCardMsg.getReceiveId();
		String userUuid = MD5.create().digestHex(useKey);
		AiChatsStreamParam chatParam = new AiChatsStreamParam();
		chatParam.setQuestion(question);
		chatParam.setUserUuid(userUuid);
		if (NumberHelper.equalsAny(config.getConfigType(), 1, 2)) {
			AiInnerChatParam innerParam = new AiInnerChatParam();
			if (Objects.equals(config.getConfigType(), 1)) {
				WikiSpace spaceInfo = wikiSpaceService.findSpaceDetail(config.getConfigId());
				// The space uuid goes into the space-key field, which getChatSpaceIds resolves
				// with findSpaceByKey.
				chatParam.setSpace(spaceInfo.getUuid());
				innerParam.setSpaceUuid(spaceInfo.getUuid());
			} else if (Objects.equals(config.getConfigType(), 2)) {
				WikiIntegrate integrate = wikiIntegrateService.findIntegrateByPage(config.getConfigId());
				chatParam.setIntegrate(integrate.getUuid());
				innerParam.setIntegrate(integrate.getUuid());
			}
			innerParam.setUserUuid(userUuid);
			innerParam.setUserQuestion(question);
			AiInnerChat innerChat = aiInnerChatService.findInnerChatByCode(userUuid);
			if (innerChat == null) {
				chatParam.setChatUuid(aiInnerChatService.exportChatKey(innerParam));
			} else {
				chatParam.setChatUuid(innerChat.getChatUuid());
			}
		} else if (Objects.equals(config.getConfigType(), 3)) {
			AiApplication application = aiApplicationService.getById(config.getConfigId());
			AiAppCreateChatParam appParam = new AiAppCreateChatParam();
			appParam.setAppUuid(application.getUuid());
			appParam.setUserUuid(userUuid);
			appParam.setUserQuestion(question);
			AiAppChat appChat = aiApplicationService.findChat(application.getId(), userUuid);
			if (appChat == null) {
				chatParam.setChatUuid(aiApplicationService.exportAppKey(appParam));
			} else {
				chatParam.setChatUuid(appChat.getChatUuid());
			}
			// A set app uuid routes handleBeforeChat and the after-chat handlers to the app-chat
			// records, and getChatSpaceIds to the application branch.
			chatParam.setAppUuid(application.getUuid());
		}
		return chatParam;
	}
}
