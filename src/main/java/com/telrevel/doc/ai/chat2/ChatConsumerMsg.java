/*
 * Builds and inspects the messages of a streamed answer. Each static factory sets the type
 * constant and only the fields that type uses. The is-methods compare the type with
 * Objects.equals, so a message whose type was never set answers false to all three.
 */
package com.telrevel.doc.ai.chat2;

import lombok.Data;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One message of a streamed answer: a piece of the answer (response), the end of the answer
 * (complete) or an error (failed). Also sent as the SSE payload.
 */
@Data
public class ChatConsumerMsg {

	public static final String TYPE_RESPONSE = "response";
	public static final String TYPE_COMPLETE = "complete";
	public static final String TYPE_FAILED = "failed";

	/**
	 * response、complete、failed
	 */
	private String type;
	private String message;
	private String errMsg;
	private Integer usageTokens;
	private List<AiSourcePage> sourceList;
	/**
	 * 耗时（毫秒）
	 */
	private Long useTime;
	private String logicFlow;

	public static ChatConsumerMsg response(String message) {
		ChatConsumerMsg msg = new ChatConsumerMsg();
		msg.setType(TYPE_RESPONSE);
		msg.setMessage(message);
		return msg;
	}

	public static ChatConsumerMsg complete() {
		// The no-argument and token-only forms send an empty source list and a useTime of 0.
		return complete(Collections.emptyList(), null, 0L);
	}

	public static ChatConsumerMsg complete(Integer usageTokens) {
		return complete(Collections.emptyList(), usageTokens, 0L);
	}

	/**
	 * sourceList and usageTokens are stored as given, so usageTokens may be null here.
	 */
	public static ChatConsumerMsg complete(List<AiSourcePage> sourceList, Integer usageTokens, long spendMs) {
		ChatConsumerMsg msg = new ChatConsumerMsg();
		msg.setType(TYPE_COMPLETE);
		msg.setSourceList(sourceList);
		msg.setUsageTokens(usageTokens);
		msg.setUseTime(spendMs);
		return msg;
	}

	/**
	 * Both message and errMsg take the exception message, which may be null.
	 */
	public static ChatConsumerMsg failed(Exception e) {
		ChatConsumerMsg msg = new ChatConsumerMsg();
		msg.setType(TYPE_FAILED);
		msg.setMessage(e.getMessage());
		msg.setErrMsg(e.getMessage());
		return msg;
	}

	public boolean isResponse() {
		return Objects.equals(type, TYPE_RESPONSE);
	}

	public boolean isComplete() {
		return Objects.equals(type, TYPE_COMPLETE);
	}

	public boolean isFailed() {
		return Objects.equals(type, TYPE_FAILED);
	}
}
