/*
 * Defines the contract each AI backend implements: a type key used for lookup, a streaming chat
 * that pushes chunks to a consumer, and a rerank that returns scored document indices.
 */
package com.telrevel.doc.ai;

import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.ai.chat2.AiRerankResponse;
import com.telrevel.doc.ai.chat2.AiRerankResultScore;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * AI供应商接口
 *
 */
public interface AiProvider {

	/**
	 * No-op by default; a provider that keeps clients overrides it to rebuild them from the
	 * current settings.
	 */
	default void init() {

	}

	/**
	 * 供应商类型
	 */
	com.telrevel.doc.ai.enums.AiProvider getProductType();

	/**
	 * 流式聊天
	 */
	void chatStream(String prompt, Boolean enableThinking, List<ChatHistory> historyList, Consumer<ChatConsumerMsg> msgConsumer);

	/**
	 * 重排序
	 */
	default AiRerankResponse rerank(String query, List<String> documents, float minScore, int topN) {
		// Default rerank keeps input order and gives every index score 1.0 with zero tokens,
		// ignoring minScore and topN; three documents yield indices 0, 1, 2.
		List<AiRerankResultScore> resultList = new LinkedList<>();
		if (CollectionUtils.isNotEmpty(documents)) {
			for (int i = 0; i < documents.size(); i++) {
				resultList.add(AiRerankResultScore.of(i, 1.0));
			}
		}
		return AiRerankResponse.of(resultList, 0);
	}
}
