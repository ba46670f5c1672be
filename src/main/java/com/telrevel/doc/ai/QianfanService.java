/*
 * Implements chat and rerank through the Qianfan SDK, using two clients that init builds from the
 * chat and rerank key pairs. Both calls use these fields, so init must run before either one;
 * AiProviderRegistry.reinitProviders is one caller that does this. Chat streams synchronously,
 * forwards each result chunk and ends with a completion that carries total tokens. enableThinking
 * is not used here.
 */
package com.telrevel.doc.ai;

import com.baidubce.qianfan.Qianfan;
import com.baidubce.qianfan.core.builder.ChatBuilder;
import com.baidubce.qianfan.model.chat.ChatUsage;
import com.baidubce.qianfan.model.rerank.RerankResponse;
import com.telrevel.doc.ai.chat2.ChatConsumerMsg;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.ai.chat2.AiRerankResponse;
import com.telrevel.doc.ai.chat2.AiRerankResultScore;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.enums.ErrorMessage;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 千帆AI实现
 *
 */
@Service
public class QianfanService implements AiProvider {
	private static final Logger logger = LoggerFactory.getLogger(QianfanService.class);

	/**
	 * The chat and rerank clients are kept separate so the two roles can use different key pairs;
	 * only init sets them.
	 */
	Qianfan chatClient;

	Qianfan rerankClient;

	@Override
	public void init() {
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		chatClient = new Qianfan(aiSetting.getChatQianFanAccessKey(), aiSetting.getChatQianFanSecretKey());
		rerankClient = new Qianfan(aiSetting.getRerankQianFanAccessKey(), aiSetting.getRerankQianFanSecretKey());
	}

	@Override
	public com.telrevel.doc.ai.enums.AiProvider getProductType() {
		return com.telrevel.doc.ai.enums.AiProvider.QIANFAN;
	}

	@Override
	public void chatStream(String prompt, Boolean enableThinking, List<ChatHistory> historyList, Consumer<ChatConsumerMsg> msgConsumer) {
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		ChatBuilder chatBuilder = chatClient.chatCompletion();
		// History is added turn by turn: the document and user text as user messages, the bot
		// reply as an assistant message, blanks skipped, and the prompt last.
		if (CollectionUtils.isNotEmpty(historyList)) {
			for (ChatHistory chatHistory : historyList) {
				if (StringUtils.isNotBlank(chatHistory.getDocument())) {
					chatBuilder.addUserMessage(chatHistory.getDocument());
				}
				if (StringUtils.isNotBlank(chatHistory.getUser())) {
					chatBuilder.addUserMessage(chatHistory.getUser());
				}
				if (StringUtils.isNotBlank(chatHistory.getBot())) {
					chatBuilder.addAssistantMessage(chatHistory.getBot());
				}
			}
		}
		// forEachRemaining drains the stream on the calling thread, so chatStream returns after
		// the last chunk.
		chatBuilder.addUserMessage(prompt).model(aiSetting.getChatQianFanModel()).executeStream().forEachRemaining((msg) -> {
			try {
				// The chunk flagged as end carries usage and becomes the completion message; every
				// earlier chunk sends its result text.
				if (Objects.equals(msg.getEnd(), true)) {
					ChatUsage usage = msg.getUsage();
					logger.info("Chat stream use tokens，Input：{}，Output：{}，Total：{}", usage.getPromptTokens(), usage.getCompletionTokens(), usage.getTotalTokens());
					msgConsumer.accept(ChatConsumerMsg.complete(usage.getTotalTokens()));
				} else {
					msgConsumer.accept(ChatConsumerMsg.response(msg.getResult()));
				}
			} catch (Exception e) {
				// If the consumer fails on one chunk, the failure is logged and iteration moves on
				// to the next chunk.
				logger.error("sseEmitter关闭失败：{}", e.getMessage());
			}
		});
	}

	@Override
	public AiRerankResponse rerank(String query, List<String> documents, float minScore, int topN) {
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		// Access key, secret key and model are all required; any blank one fails before the client
		// is called.
		if (StringUtils.isAnyBlank(aiSetting.getRerankQianFanAccessKey(), aiSetting.getRerankQianFanSecretKey(), aiSetting.getRerankQianFanModel())) {
			throw new AssertionException(ErrorMessage.AI_SERVICE_NOT_CONFIGURED);
		}
		RerankResponse response = rerankClient.rerank().model(aiSetting.getRerankQianFanModel()).query(query).documents(documents).topN(topN).execute();
		AiRerankResponse rerankResponse = new AiRerankResponse();
		rerankResponse.setTotalTokens(response.getUsage().getTotalTokens());
		// When the reply has no results, the result list is left unset rather than empty;
		// otherwise entries below minScore are dropped and the server's order and indices are
		// kept.
		if (CollectionUtils.isNotEmpty(response.getResults())) {
			List<AiRerankResultScore> resultList = response.getResults().stream().filter(it -> it.getRelevanceScore() >= minScore)
					.map(it -> AiRerankResultScore.of(it.getIndex(), it.getRelevanceScore())).collect(Collectors.toList());
			rerankResponse.setResultList(resultList);
		}
		return rerankResponse;
	}
}
