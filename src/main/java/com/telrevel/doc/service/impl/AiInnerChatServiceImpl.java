/*
 * Manages AI question-and-answer chats: one AiInnerChat row per conversation, AiInnerChatMsg rows
 * for each question and answer, and daily AiInnerStatistic aggregates. A conversation starts with
 * exportChatKey, which inserts a chat row and returns its generated UUID. appendInnerMsg stores a
 * question under a chat that findChatByUuid can see, and applyChatFeedback later writes the answer
 * into that message by id and increments the chat and daily statistic counters. countChatStats
 * feeds recent earlier turns back as history. The remaining methods page chats and messages for
 * admin views and build per-day trend series.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiInnerStatistic;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.AiInnerChatMapper;
import com.telrevel.doc.data.repository.manage.mapper.AiInnerChatMsgMapper;
import com.telrevel.doc.data.repository.manage.mapper.AiInnerStatisticMapper;
import com.telrevel.doc.data.repository.manage.vo.AiInnerChatMsgVo;
import com.telrevel.doc.service.AiInnerChatMsgService;
import com.telrevel.doc.service.AiInnerChatService;
import com.telrevel.doc.service.AiInnerStatisticService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.ChatCompleteData;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.AiInnerChatListParam;
import com.telrevel.doc.openapi.param.AiInnerChatParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI问答表 服务实现类
 *
 */
@Service
public class AiInnerChatServiceImpl extends ServiceImpl<AiInnerChatMapper, AiInnerChat> implements AiInnerChatService {
	@Resource
	AiInnerChatMsgService chatMsgService;
	@Resource
	AiInnerChatMsgMapper chatMsgMapper;
	@Resource
	AiInnerStatisticMapper statisticMapper;
	@Resource
	AiInnerStatisticService statisticService;
	/**
	 * Used only to turn a space id into that space's UUID for the "open" scope filters.
	 */
	@Resource
	WikiSpaceManager wikiSpaceService;

	/**
	 * Pages active chats (yn = 1) by descending id, with page number and size taken from
	 * pageRequest.
	 */
	@Override
	public IPage<AiInnerChat> pageInnerChats(AiInnerChat aiInnerChat, PageRequest<AiInnerChat> pageRequest) {
		LambdaQueryWrapper<AiInnerChat> queryWrapper = new QueryWrapper<AiInnerChat>().lambda();
		queryWrapper.eq(AiInnerChat::getYn, 1);
		queryWrapper.orderByDesc(AiInnerChat::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	/**
	 * Inserts when the id is null, setting yn = 1 and created; otherwise updates by id. Either
	 * way, modified is refreshed first, so the update path also bumps the timestamp that list
	 * ordering relies on.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiInnerChat saveInnerChat(AiInnerChat aiInnerChat) {
		aiInnerChat.setModified(new Date());
		if (aiInnerChat.getId() == null) {
			aiInnerChat.setYn(1);
			aiInnerChat.setCreated(new Date());
			this.save(aiInnerChat);
		} else {
			this.updateById(aiInnerChat);
		}
		return aiInnerChat;
	}

	/**
	 * Looks the row up first so that an unknown id raises RECORD_NOT_FOUND instead of quietly
	 * removing nothing.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteInnerChat(Long id) {
		AiInnerChat aiInnerChat = this.getById(id);
		if (aiInnerChat == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	/**
	 * Builds one aggregate row over the whole statistic table, with no date range. Only newUserNum
	 * is limited to today. The select aliases become map keys, and SupportSmartMatch lets them
	 * bind to the VO's properties without exact name matching.
	 */
	@Override
	public AiAppStatisticVo loadInnerChatConfig() {
		// This yyyyMMdd string is spliced unquoted into the SQL, so dt is compared with it as a
		// number.
		String today = DateTime.now().toString("yyyyMMdd");
		QueryWrapper<AiInnerStatistic> queryWrapper = new QueryWrapper<>();
		queryWrapper.select(
				"count(distinct user_uuid) as userNum",
				"count(distinct case when dt=" + today + " and new_user_flag = 1 then user_uuid end) as newUserNum",
				"sum(chat_num) as questionNum",
				"count(distinct chat_uuid) as chatNum",
				"sum(usage_tokens) as tokenNum");

		Map<String, Object> dataMap = statisticService.getMap(queryWrapper);
		JSONObject jsonObject = new JSONObject(dataMap);
		return jsonObject.toJavaObject(AiAppStatisticVo.class, JSONReader.Feature.SupportSmartMatch);
	}

	/**
	 * Returns one entry per calendar day from startDt to endDt inclusive, both in yyyyMMdd form.
	 * Days with no statistic rows get a default VO instead of being left out.
	 */
	@Override
	public List<AiAppStatisticTrendVo> listInnerChatItems(AiAppStatisticsTrendParam chatListParam) {
		// 查找的数据
		QueryWrapper<AiInnerStatistic> queryWrapper = new QueryWrapper<>();
		queryWrapper.ge("dt", chatListParam.getStartDt());
		queryWrapper.le("dt", chatListParam.getEndDt());
		queryWrapper.select(
				"dt",
				"count(distinct user_uuid) as userNum",
				"count(distinct case when new_user_flag = 1 then user_uuid end) as newUserNum",
				"sum(chat_num) as questionNum",
				"sum(usage_tokens) as tokenNum");
		// Grouping by dt yields at most one row per day, so the toMap below cannot hit a
		// duplicate-key error.
		queryWrapper.groupBy("dt");


		List<Map<String, Object>> dataMapList = statisticService.listMaps(queryWrapper);
		// 由于部分日期没有数据，那就用默认数据进行补充
		Map<String, AiAppStatisticTrendVo> dataMap = dataMapList.stream()
				.map(e -> new JSONObject(e).toJavaObject(AiAppStatisticTrendVo.class, JSONReader.Feature.SupportSmartMatch))
				.collect(Collectors.toMap(AiAppStatisticTrendVo::getDt, (vo) -> vo));

		List<AiAppStatisticTrendVo> dataList = new LinkedList<>();
		DateTime startTime = DateTime.of(chatListParam.getStartDt(), "yyyyMMdd");
		DateTime endTime = DateTime.of(chatListParam.getEndDt(), "yyyyMMdd");
		// If startDt is after endDt the loop never runs and the list is empty. A three-day range
		// gives three entries in date order, even when only the middle day has data.
		while (startTime.isBeforeOrEquals(endTime)) {
			String dtItem = startTime.toString("yyyyMMdd");
			AiAppStatisticTrendVo itemVo = dataMap.getOrDefault(dtItem, new AiAppStatisticTrendVo(dtItem));
			// The output label is rewritten to yyyy-MM-dd only after the lookup, because the map
			// is keyed by the raw yyyyMMdd value.
			itemVo.setDt(startTime.toString("yyyy-MM-dd"));
			// Hutool's DateTime.offset advances startTime in place, and that is what moves the
			// loop forward.
			startTime.offset(DateField.DAY_OF_YEAR, 1);
			dataList.add(itemVo);
		}

		return dataList;
	}

	/**
	 * spaceType chooses the scope. "inner" filters on spaceId when one is given. "open" resolves
	 * spaceId to the space UUID and filters on that. "integrate" filters on a non-blank
	 * integrateUuid. Any other value adds no scope filter. The optional time window applies
	 * inclusively to modified.
	 */
	@Override
	public Page<AiInnerChat> pageChatsByScope(AiInnerChatListParam chatParam, PageRequest<AiInnerChat> pageRequest) {
		LambdaQueryWrapper<AiInnerChat> queryWrapper = new LambdaQueryWrapper<>();
		boolean hasVersionId = chatParam.getSpaceId() != null;
		if (Objects.equals(chatParam.getSpaceType(), "inner")) {
			queryWrapper.eq(hasVersionId, AiInnerChat::getSpaceId, chatParam.getSpaceId());
		} else if (Objects.equals(chatParam.getSpaceType(), "open")) {
			if (hasVersionId) {
				WikiSpace wikiSpace = wikiSpaceService.findSpaceDetail(chatParam.getSpaceId());
				queryWrapper.eq(AiInnerChat::getSpaceUuid, wikiSpace.getUuid());
			}
		} else if (Objects.equals(chatParam.getSpaceType(), "integrate")) {
			queryWrapper.eq(StringUtils.isNotBlank(chatParam.getIntegrateUuid()), AiInnerChat::getIntegrateUuid, chatParam.getIntegrateUuid());
		}
		queryWrapper.ge(chatParam.getStartTime() != null, AiInnerChat::getModified, chatParam.getStartTime());
		queryWrapper.le(chatParam.getEndTime() != null, AiInnerChat::getModified, chatParam.getEndTime());
		queryWrapper.orderByDesc(AiInnerChat::getModified);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	/**
	 * Pages messages through the custom mapper SQL instead of MyBatis-Plus paging, so the offset
	 * is computed here and the total comes from a separate count query.
	 */
	@Override
	public Page<AiInnerChatMsgVo> pageChatMsgVos(AiInnerChatListParam chatParam, PageRequest<AiInnerChatMsg> pageRequest) {
		boolean hasSpaceId = chatParam.getSpaceId() != null;
		if (Objects.equals(chatParam.getSpaceType(), "open") && hasSpaceId) {
			WikiSpace wikiSpace = wikiSpaceService.findSpaceDetail(chatParam.getSpaceId());
			// The resolved UUID is written back onto the caller's chatParam, because the mapper
			// reads its filters from that object.
			chatParam.setSpaceUuid(wikiSpace.getUuid());
		}
		// For example, pageNum 3 with pageSize 20 gives offset 40. The 1L makes the product long
		// arithmetic.
		pageRequest.setOffset((pageRequest.getPageNum() - 1L) * pageRequest.getPageSize());
		List<AiInnerChatMsgVo> chatMsgList = chatMsgMapper.chatMsgPage(chatParam, pageRequest);
		Long count = chatMsgMapper.chatMsgPageCount(chatParam, pageRequest);
		Page<AiInnerChatMsgVo> page = new Page();
		page.setTotal(count);
		page.setRecords(chatMsgList);
		return page;
	}

	/**
	 * Returns a chat's active messages in id order, oldest first. Only the selected columns are
	 * loaded, so every other field stays null.
	 */
	@Override
	public List<AiInnerChatMsg> listChatMsgs(Long chatId) {
		return chatMsgService.list(new LambdaQueryWrapper<AiInnerChatMsg>()
				.select(AiInnerChatMsg::getSourcePages, AiInnerChatMsg::getUseTime, AiInnerChatMsg::getUsageTokens,
						AiInnerChatMsg::getQuestion, AiInnerChatMsg::getAnswer, AiInnerChatMsg::getCreated)
				.eq(AiInnerChatMsg::getChatId, chatId)
				.eq(AiInnerChatMsg::getYn, 1)
				.orderByAsc(AiInnerChatMsg::getId));
	}

	/**
	 * Passing false to getOne returns the first match instead of throwing when several chats share
	 * this user UUID. yn is not checked here.
	 */
	@Override
	public AiInnerChat findInnerChatByCode(String userCode) {
		return this.getOne(new LambdaQueryWrapper<AiInnerChat>()
				.eq(AiInnerChat::getUserUuid, userCode), false);
	}

	/**
	 * The new-user flag is set only when no chat row of any yn exists for this user UUID. Counters
	 * start at zero, and the title is the first 30 characters of the opening question (null stays
	 * null). Creator fields are filled only when a user is logged in. The returned UUID is the key
	 * that the UUID-based methods below take.
	 */
	@Override
	public String exportChatKey(AiInnerChatParam chatParam) {
		AiInnerChat aiInnerChat = new AiInnerChat();

		long exists = this.count(new LambdaQueryWrapper<AiInnerChat>()
				.select(AiInnerChat::getId)
				.eq(AiInnerChat::getUserUuid, chatParam.getUserUuid()));
		if (exists <= 0) {
			aiInnerChat.setNewUserFlag(1);
		}

		aiInnerChat.setChatUuid(IdGenerator.newUuid());
		aiInnerChat.setCreated(new Date());
		aiInnerChat.setAbstractTitle(StringUtils.left(chatParam.getUserQuestion(), 30));
		aiInnerChat.setChatNum(0);
		aiInnerChat.setUsageTokens(0);
		aiInnerChat.setUserUuid(chatParam.getUserUuid());
		aiInnerChat.setSpaceId(chatParam.getSpaceId());
		aiInnerChat.setSpaceUuid(chatParam.getSpaceUuid());
		aiInnerChat.setIntegrateUuid(chatParam.getIntegrate());
		// 归属人
		DocUserDetails userDetails = UserContext.getCurrentUser();
		if (userDetails != null) {
			aiInnerChat.setCreateUser(userDetails.getUsername());
			aiInnerChat.setCreateUserId(userDetails.getUserId());
		}
		this.saveInnerChat(aiInnerChat);
		return aiInnerChat.getChatUuid();
	}

	/**
	 * Applies the same visibility rule as findChatByUuid. The query orders by modified and then
	 * id, both descending. The Page's third argument, false, skips the count query, because only
	 * the records are returned.
	 */
	@Override
	public List<AiInnerChat> listInnerChats(AiInnerChatParam chatParam) {
		LambdaQueryWrapper<AiInnerChat> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.select(AiInnerChat::getId, AiInnerChat::getSpaceId, AiInnerChat::getChatUuid, AiInnerChat::getAbstractTitle, AiInnerChat::getCreated);
		queryWrapper.eq(AiInnerChat::getYn, 1);
		queryWrapper.orderByDesc(AiInnerChat::getModified, AiInnerChat::getId);
		DocUserDetails userDetails = UserContext.getCurrentUser();
		if (userDetails != null) {
			queryWrapper.and(wrapper -> wrapper.eq(AiInnerChat::getUserUuid, chatParam.getUserUuid())
					.or().eq(AiInnerChat::getCreateUserId, userDetails.getUserId()));
		} else {
			queryWrapper.eq(AiInnerChat::getUserUuid, chatParam.getUserUuid());
		}
		IPage<AiInnerChat> page = new Page<>(chatParam.getPageNum(), chatParam.getPageSize(), false);
		this.page(page, queryWrapper);
		return page.getRecords();
	}

	/**
	 * Returns an empty list when the chat is missing or not visible to the caller; otherwise it
	 * pages that chat's active messages, oldest first.
	 */
	@Override
	public List<AiInnerChatMsg> listInnerChatMsgs(AiInnerChatParam chatParam) {
		AiInnerChat aiInnerChat = findChatByUuid(chatParam.getChatUuid(), chatParam.getUserUuid());
		if (aiInnerChat == null) {
			return Collections.emptyList();
		}
		IPage<AiInnerChatMsg> page = new Page<>(chatParam.getPageNum(), chatParam.getPageSize(), false);
		chatMsgService.page(page, new LambdaQueryWrapper<AiInnerChatMsg>()
				.select(AiInnerChatMsg::getQuestion, AiInnerChatMsg::getUsageTokens, AiInnerChatMsg::getSourcePages,
						AiInnerChatMsg::getAnswer, AiInnerChatMsg::getUseTime, AiInnerChatMsg::getCreated)
				.eq(AiInnerChatMsg::getChatId, aiInnerChat.getId())
				.eq(AiInnerChatMsg::getYn, 1)
				.orderByAsc(AiInnerChatMsg::getId));
		return page.getRecords();
	}

	/**
	 * Hides the chat by setting yn = 0. Its messages are left unchanged. A chat that cannot be
	 * found is ignored without error.
	 */
	@Override
	public void clearInnerChats(AiInnerChatParam chatParam) {
		AiInnerChat aiInnerChat = findChatByUuid(chatParam.getChatUuid(), chatParam.getUserUuid());
		if (aiInnerChat == null) {
			return;
		}
		// A fresh entity carrying only id and yn means that, under MyBatis-Plus's default
		// null-skipping update, no other column is overwritten.
		AiInnerChat updateData = new AiInnerChat();
		updateData.setId(aiInnerChat.getId());
		updateData.setYn(0);
		this.updateById(updateData);
	}

	/**
	 * Saves only the question. The answer, tokens and timing are filled in later by
	 * applyChatFeedback, which matches the message by the id this save assigns.
	 */
	@Override
	public AiInnerChatMsg appendInnerMsg(AiChatsStreamParam chatParam) {
		AiInnerChat aiInnerChat = findChatByUuid(chatParam.getChatUuid(), chatParam.getUserUuid());
		if (aiInnerChat == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		AiInnerChatMsg aiInnerChatMsg = new AiInnerChatMsg();
		aiInnerChatMsg.setChatId(aiInnerChat.getId());
		aiInnerChatMsg.setQuestion(chatParam.getQuestion());
		aiInnerChatMsg.setYn(1);
		aiInnerChatMsg.setCreated(new Date());
		chatMsgService.save(aiInnerChatMsg);
		return aiInnerChatMsg;
	}

	/**
	 * Does nothing when either id is null. It updates the message, applies the mapper's chat
	 * counter update with this reply's token count, and then adds the reply to today's statistic
	 * row.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void applyChatFeedback(Long chatId, Long chatMsgId, ChatCompleteData completeData) {
		if (chatId == null || chatMsgId == null) {
			return;
		}
		AiInnerChatMsg updateData = new AiInnerChatMsg();
		updateData.setId(chatMsgId);
		updateData.setAnswer(completeData.getMessage());
		updateData.setUsageTokens(completeData.getUsageTokens());
		updateData.setUseTime(completeData.getUseTime());
		updateData.setPrompt(completeData.getPrompt());
		// An empty or null source list leaves sourcePages as it was instead of storing an empty
		// JSON array.
		if (CollectionUtils.isNotEmpty(completeData.getSourceList())) {
			updateData.setSourcePages(JSON.toJSONString(completeData.getSourceList()));
		}
		chatMsgService.updateById(updateData);

		this.getBaseMapper().addChatCount(chatId, completeData.getUsageTokens());

		// 统计相关数据
		AiInnerChat aiInnerChat = this.getById(chatId);
		String todayDt = DateTime.now().toString("yyyyMMdd");
		String chatDt = DateTime.of(aiInnerChat.getCreated()).toString("yyyyMMdd");
		// The new-user flag counts only on the chat's creation day. For example, a flagged chat
		// created yesterday and answered today contributes 0, so it does not inflate today's
		// newUserNum.
		aiInnerChat.setNewUserFlag(Objects.equals(aiInnerChat.getNewUserFlag(), 1) && Objects.equals(chatDt, todayDt) ? 1 : 0);
		// This overwrites only the in-memory copy passed to the statistic mapper. It holds this
		// reply's tokens instead of the chat's running total and is not saved to the chat row.
		aiInnerChat.setUsageTokens(completeData.getUsageTokens());
		statisticMapper.addChatCount(aiInnerChat, Integer.valueOf(todayDt));
	}

	/**
	 * Stores the title in the message's answer column, then calls the same chat counter update as
	 * applyChatFeedback with zero tokens. No statistic row is touched.
	 */
	@Override
	public void renameInnerChat(Long chatId, Long chatMsgId, String title) {
		if (chatId == null || chatMsgId == null) {
			return;
		}
		AiInnerChatMsg updateData = new AiInnerChatMsg();
		updateData.setId(chatMsgId);
		updateData.setAnswer(title);
		chatMsgService.updateById(updateData);

		this.getBaseMapper().addChatCount(chatId, 0);
	}

	/**
	 * Returns the most recent earlier turns of a chat under the single key "prompt". The message
	 * being answered is excluded. A null id or a non-positive maxHistory gives an empty map.
	 */
	@Override
	public Map<String, List<ChatHistory>> countChatStats(Long chatId, Long chatMsgId, Integer maxHistory) {
		if (chatId == null || chatMsgId == null || maxHistory == null || maxHistory <= 0) {
			return Collections.emptyMap();
		}
		List<AiInnerChatMsg> historyList = chatMsgService.list(new LambdaQueryWrapper<AiInnerChatMsg>()
				.select(AiInnerChatMsg::getId, AiInnerChatMsg::getPrompt, AiInnerChatMsg::getAnswer, AiInnerChatMsg::getQuestion)
				.eq(AiInnerChatMsg::getChatId, chatId)
				.ne(AiInnerChatMsg::getId, chatMsgId)
				.eq(AiInnerChatMsg::getYn, 1)
				.orderByDesc(AiInnerChatMsg::getId)
				.last("limit " + Math.min(maxHistory, 10)));
		if (CollectionUtils.isEmpty(historyList)) {
			return Collections.emptyMap();
		}

		// 最多只拿 10 条历史来对话吧
		Collections.reverse(historyList);
		List<ChatHistory> chatHistoryList = historyList.stream()
				.map(i -> ChatHistory.builder()
						.user(i.getQuestion())
						.document(i.getPrompt())
						.bot(i.getAnswer()).build())
				.collect(Collectors.toList());

		Map<String, List<ChatHistory>> stringListMap = new HashMap<>();
		stringListMap.put("prompt", chatHistoryList);
		return stringListMap;
	}

	/**
	 * Resets the chat title from userQuestion, keeping up to 100 characters, unlike the 30 used at
	 * creation. It throws when the chat is not visible or the text is blank.
	 */
	@Override
	public void archiveInnerChats(AiInnerChatParam chatParam) {
		AiInnerChat aiInnerChat = findChatByUuid(chatParam.getChatUuid(), chatParam.getUserUuid());
		if (aiInnerChat == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		if (StringUtils.isBlank(chatParam.getUserQuestion())) {
			throw new AssertionException(ErrorMessage.REQUEST_CONTENT_EMPTY);
		}
		AiInnerChat updateData = new AiInnerChat();
		updateData.setId(aiInnerChat.getId());
		updateData.setAbstractTitle(StringUtils.left(chatParam.getUserQuestion(), 100));
		this.updateById(updateData);
	}

	/**
	 * Finds an active chat by UUID. When a user is logged in, the chat must belong to userUuid or
	 * have been created by that user; otherwise only the userUuid match counts.
	 */
	public AiInnerChat findChatByUuid(String chatUuid, String userUuid) {
		LambdaQueryWrapper<AiInnerChat> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(AiInnerChat::getChatUuid, chatUuid);
		wrapper.eq(AiInnerChat::getYn, 1);
		DocUserDetails userDetails = UserContext.getCurrentUser();
		if (userDetails != null) {
			// Wrapping the OR inside and(...) puts it in parentheses, so it cannot bypass the chat
			// UUID and yn conditions.
			wrapper.and(e -> e.eq(AiInnerChat::getUserUuid, userUuid)
					.or()
					.eq(AiInnerChat::getCreateUserId, userDetails.getUserId()));
		} else {
			wrapper.eq(AiInnerChat::getUserUuid, userUuid);
		}
		// The single-argument getOne throws if more than one row matches, unlike the lenient call
		// in findInnerChatByCode.
		return this.getOne(wrapper);
	}
}
