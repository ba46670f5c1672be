/*
 * Stores AI chat sessions and their per-turn messages, and rebuilds earlier turns as history for
 * later prompts. createChatMsg inserts a message that holds only the question and returns it. The
 * id of that message is later passed to appendChatContent, which fills in the answer, token usage,
 * timing, flow and prompt, then adds to the session counters and the daily statistics.
 * mapChatMessages reads earlier messages of the same session, excluding the current one, and
 * groups their history by AI flow node plus an extra "prompt" group.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.ChatCompleteData;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.mapper.AiAppChatMapper;
import com.telrevel.doc.data.repository.manage.mapper.AiAppStatisticMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.flow.rule.LogicFlowData;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.AiAppChatManager;
import com.telrevel.doc.service.AiAppChatMsgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * AI会话 服务实现类
 * </p>
 *
 */
@Service
public class AiAppChatServiceImpl extends ServiceImpl<AiAppChatMapper, AiAppChat> implements AiAppChatManager {

	@Resource
	AiAppChatMsgManager chatMsgService;
	@Resource
	AiAppStatisticMapper statisticMapper;

	@Override
	public IPage<AiAppChat> pageAppChats(AiAppChat vo, PageRequest<AiAppChat> pageRequest) {
		// Only rows with yn equal to 1 are paged, newest id first.
		LambdaQueryWrapper<AiAppChat> queryWrapper = new QueryWrapper<AiAppChat>().lambda();
		queryWrapper.eq(AiAppChat::getYn, 1);
		queryWrapper.orderByDesc(AiAppChat::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiAppChat addAppChat(AiAppChat appChat) {
		// The modified time is set on both paths. A null id selects insert, which also sets yn to
		// 1 and the created time; any other id updates the row with that id.
		appChat.setModified(new Date());
		if (appChat.getId() == null) {
			appChat.setYn(1);
			appChat.setCreated(new Date());
			this.save(appChat);
		} else {
			this.updateById(appChat);
		}
		return appChat;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteAppChat(Long id) {
		// The existence check makes an unknown id raise RECORD_NOT_FOUND instead of quietly
		// removing nothing.
		AiAppChat appChat = this.getById(id);
		if (appChat == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	@Override
	public AiAppChat findAppChatByCode(String chatUuid) {
		// Matches on the chat uuid among rows with yn equal to 1. Callers treat a null result as
		// not found.
		LambdaQueryWrapper<AiAppChat> queryWrapper = new LambdaQueryWrapper<AiAppChat>();
		queryWrapper.eq(AiAppChat::getChatUuid, chatUuid);
		queryWrapper.eq(AiAppChat::getYn, 1);
		return this.getOne(queryWrapper);
	}

	@Override
	public AiAppChatMsg createChatMsg(AiChatsStreamParam streamParam) {
		// The session must exist. The message links to the session's numeric id, not the uuid, and
		// stores only the question until appendChatContent fills the rest.
		AiAppChat appChat = this.findAppChatByCode(streamParam.getAppChatUuid());
		if (appChat == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		AiAppChatMsg chatMsg = new AiAppChatMsg();
		chatMsg.setChatId(appChat.getId());
		chatMsg.setQuestion(streamParam.getQuestion());
		chatMsg.setYn(1);
		chatMsg.setCreated(new Date());
		chatMsgService.save(chatMsg);
		return chatMsg;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void appendChatContent(Long chatId, Long chatMsgId, ChatCompleteData chatCompleteData) {
		// If either id is null, the method returns without writing a message, a counter or a
		// statistic.
		if (chatId == null || chatMsgId == null) {
			return;
		}
		// A partial entity that carries only the id and the new values, so the update by id writes
		// just these fields. sourcePages is set only for a non-empty source list, stored as a JSON
		// string.
		AiAppChatMsg chatMsg = new AiAppChatMsg();
		chatMsg.setId(chatMsgId);
		chatMsg.setAnswer(chatCompleteData.getMessage());
		chatMsg.setUsageTokens(chatCompleteData.getUsageTokens());
		chatMsg.setUseTime(chatCompleteData.getUseTime());
		chatMsg.setLogicFlow(chatCompleteData.getLogicFlow());
		chatMsg.setPrompt(chatCompleteData.getPrompt());
		if (CollectionUtils.isNotEmpty(chatCompleteData.getSourceList())) {
			chatMsg.setSourcePages(JSON.toJSONString(chatCompleteData.getSourceList()));
		}
		chatMsgService.updateById(chatMsg);

		// Adds this turn's token usage to the session's counters through the mapper.
		this.baseMapper.addChatCount(chatId, chatCompleteData.getUsageTokens());

		// Re-reads the session to get its created time and new-user flag, which the statistic row
		// needs.
		AiAppChat aiAppChat = this.getById(chatId);
		// Both days are formatted as yyyyMMdd, so they compare as equal strings only on the same
		// calendar day. todayNum is also parsed to an Integer that keys the daily statistic.
		String todayNum = DateTime.now().toString("yyyyMMdd");
		String chatNum = DateTime.of(aiAppChat.getCreated()).toString("yyyyMMdd");
		// 仅当天创建的会话保留新用户标记
		aiAppChat.setNewUserFlag(Objects.equals(aiAppChat.getNewUserFlag(), 1) && Objects.equals(chatNum, todayNum) ? 1 : 0);
		// Replaces the session's token total on the in-memory copy with this turn's usage only.
		// The copy is not saved back; it is just handed to the statistic mapper.
		aiAppChat.setUsageTokens(chatCompleteData.getUsageTokens());
		statisticMapper.addChatCount(aiAppChat, Integer.valueOf(todayNum));
	}

	@Override
	public void renameAppChat(Long chatId, Long chatMsgId, String message) {
		// With a null id nothing is written. Otherwise the message text goes into the answer
		// field, and the session counter is bumped with zero tokens.
		if (chatId == null || chatMsgId == null) {
			return;
		}
		AiAppChatMsg chatMsg = new AiAppChatMsg();
		chatMsg.setId(chatMsgId);
		chatMsg.setAnswer(message);
		chatMsgService.updateById(chatMsg);

		this.baseMapper.addChatCount(chatId, 0);
	}

	@Override
	public Map<String, List<ChatHistory>> mapChatMessages(Long chatId, Long chatMsgId, Integer chatRecallMaxNum) {
		// A missing id or a recall count of null or at most zero yields an empty map and no query.
		if (chatId == null || chatMsgId == null || chatRecallMaxNum == null || chatRecallMaxNum <= 0) {
			return Collections.emptyMap();
		}
		// Selects only the columns needed, skips the current message, and orders newest first so
		// that the limit keeps the most recent turns. The limit is capped at 10: a recall count of
		// 3 gives limit 3, and 25 gives limit 10.
		LambdaQueryWrapper<AiAppChatMsg> queryWrapper = new LambdaQueryWrapper<AiAppChatMsg>()
				.select(AiAppChatMsg::getId, AiAppChatMsg::getLogicFlow, AiAppChatMsg::getPrompt, AiAppChatMsg::getAnswer, AiAppChatMsg::getQuestion)
				.eq(AiAppChatMsg::getChatId, chatId)
				.ne(AiAppChatMsg::getId, chatMsgId)
				.eq(AiAppChatMsg::getYn, 1)
				.orderByDesc(AiAppChatMsg::getId)
				.last("limit " + Math.min(chatRecallMaxNum, 10));
		List<AiAppChatMsg> chatMsgs = chatMsgService.list(queryWrapper);
		if (CollectionUtils.isEmpty(chatMsgs)) {
			return Collections.emptyMap();
		}

		Map<String, List<ChatHistory>> chatHistoryMap = new HashMap<>();
		// Reversed so that every history list runs from oldest to newest.
		Collections.reverse(chatMsgs);
		chatMsgs.forEach((Consumer<AiAppChatMsg>) aiAppChatMsg -> {
			// Messages without a logic flow add nothing to the node groups but can still enter the
			// prompt group below.
			if (StringUtils.isBlank(aiAppChatMsg.getLogicFlow())) {
				return;
			}
			LogicFlowData logicFlowData = JSON.parseObject(aiAppChatMsg.getLogicFlow(), LogicFlowData.class);
			if (logicFlowData == null || CollectionUtils.isEmpty(logicFlowData.getNodes())) {
				return;
			}
			logicFlowData.getNodes().forEach(nodeData -> {
				LogicFlowData.NodePropertiesConfig config = nodeData.getProperties().getConfig();
				// Only nodes whose config type is "ai" contribute; other node types are skipped.
				if (config == null || !Objects.equals(config.getType(), "ai")) {
					return;
				}
				LogicFlowData.NodeOutput output = nodeData.getProperties().getOutput();
				String bot = output.getData();
				// A reply that starts with a think block keeps only the text after "</think>"; if
				// that closing tag is absent, substringAfter gives an empty string. The result is
				// then trimmed.
				if (StringUtils.startsWith(bot, "<think>")) {
					bot = StringUtils.substringAfter(bot, "</think>");
				}
				bot = StringUtils.trim(bot);
				// Groups by node id, with the node's prompt as the document and its cleaned reply
				// as the bot text.
				chatHistoryMap.computeIfAbsent(nodeData.getId(), (nodeId) -> new ArrayList<>())
						.add(ChatHistory.builder().document(output.getPrompt()).bot(bot).build());
			});
		});
		// Built independently of the logic flow, from every recalled message with a non-blank
		// prompt. It is put under the "prompt" key only when non-empty, replacing any node group
		// that has that same id.
		List<ChatHistory> promptHistories = chatMsgs.stream()
				.filter(aiAppChatMsg -> StringUtils.isNotBlank(aiAppChatMsg.getPrompt()))
				.map(aiAppChatMsg -> ChatHistory.builder().document(aiAppChatMsg.getPrompt()).bot(aiAppChatMsg.getAnswer()).user(aiAppChatMsg.getQuestion()).build())
				.collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(promptHistories)) {
			chatHistoryMap.put("prompt", promptHistories);
		}
		return chatHistoryMap;
	}
}
