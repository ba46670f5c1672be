/*
 * Models a retrieval response: either an error code and message, or a list of scored records with
 * path and description metadata. Static factories build each case: the three error factories set
 * code and message and leave records null, while success sets records and leaves both error fields
 * null.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.util.Collections;
import java.util.List;

@Data
public class DifyRetrievalVo {
	private String error_code;
	private String error_msg;
	private List<Record> records;
	
	public static DifyRetrievalVo invalidAuth() {
		DifyRetrievalVo result = new DifyRetrievalVo();
		result.setError_code("1001");
		result.setError_msg("Invalid Authorization header format.");
		return result;
	}
	
	public static DifyRetrievalVo authFail() {
		DifyRetrievalVo result = new DifyRetrievalVo();
		result.setError_code("1002");
		result.setError_msg("Authentication failed.");
		return result;
	}
	
	public static DifyRetrievalVo empty() {
		DifyRetrievalVo result = new DifyRetrievalVo();
		result.setError_code("2001");
		result.setError_msg("Knowledge base not found.");
		return result;
	}
	
	/**
	 * The no-argument form passes an empty immutable list, so records is empty rather than null.
	 */
	public static DifyRetrievalVo success() {
		return success(Collections.emptyList());
	}
	
	public static DifyRetrievalVo success(List<Record> records) {
		DifyRetrievalVo result = new DifyRetrievalVo();
		result.setRecords(records);
		return result;
	}
	
	@Data
	public static class Record {
		private String content;
		private String title;
		private Float score;
		private Metadata metadata;
	}
	
	@Data
	public static class Metadata {
		private String path;
		private String description;
	}
}
