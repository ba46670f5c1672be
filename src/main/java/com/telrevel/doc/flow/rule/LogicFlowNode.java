/*
 * Holds one flow node's settings for search, rerank, prompt, API call and function, plus its
 * source node and execution status; Lombok's @Data generates the accessors.
 */
package com.telrevel.doc.flow.rule;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class LogicFlowNode {

	private String id;
	private String name;
	private String spaceIds;
	private String searchQuestion;
	private Integer searchNum;
	private String searchMode;
	private Float searchScore;
	private String rerankQuestion;
	private Integer historyChatNum;
	private List<String> rerankSource;
	private Integer rerankNum;
	private Float rerankScore;
	private String type;
	private String promptText;
	private Boolean outputResult;
	private Boolean enableDeepThink;
	private String apiUrl;
	private String apiMethod;
	private String apiDataPath;
	private List<ApiQueryParam> apiParams;
	private Integer funcSource;
	private BigDecimal funcId;
	private String funcMain;
	private String funcCode;
	private List<NodeFuncParam> funcParams;
	private LogicFlowData.Node node;
	private Integer executeStatus;
	
	/**
	 * True only when type is exactly "ai" or "func" and outputResult is Boolean.TRUE; a null
	 * outputResult or any other type gives false.
	 */
	public boolean isAiOutputResult() {
		return StringUtils.equalsAny(type, "ai", "func") && Objects.equals(outputResult, true);
	}
	
	public boolean isExecuteSuccess() {
		// A null executeStatus, or any value other than 1, counts as not successful.
		return Objects.equals(executeStatus, 1);
	}
}
