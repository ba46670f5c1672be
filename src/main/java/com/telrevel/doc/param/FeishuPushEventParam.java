/*
 * Nested Lombok data classes mirror a pushed event payload: top-level fields plus a header, and an
 * event holding a message and its sender. The snake_case field names give snake_case property
 * names, so a name-based JSON mapper can bind such keys without extra annotations.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class FeishuPushEventParam {

	private String encrypt;
	private String challenge;
	private String token;
	private String type;
	private String schema;
	private Header header;
	private Event event;

	@Data
	public static class Header {
		private String event_id;
		private String token;
		/**
		 * As a primitive long, an absent create_time stays 0 rather than null.
		 */
		private long create_time;
		private String event_type;
		private String tenant_key;
		private String app_id;
	}

	@Data
	public static class Event {
		private Message message;
		private Sender sender;
	}

	@Data
	public static class Message {
		private String chat_id;
		private String chat_type;
		private String content;
		/**
		 * The primitive long fields here read as 0 when absent, never null.
		 */
		private long create_time;
		private String message_id;
		private String message_type;
		private long update_time;
	}

	@Data
	public static class Sender {
		private SenderId sender_id;
		private String sender_type;
		private String tenant_key;
	}

	@Data
	public static class SenderId {
		private String open_id;
		private String union_id;
		private String user_id;
	}
}
