package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.util.Date;

/**
 * AI应用统计vo
 *
 */
@Data
public class AiAppChatMsgVo {
	/**
	 * 用户id
	 */
	private String userUuid;

	/**
	 * 摘要标题
	 */
	private String abstractTitle;

	/**
	 * 对话id
	 */
	private Long chatId;

	/**
	 * 回答来源
	 */
	private String sourcePages;

	/**
	 * 响应时间（ms）
	 */
	private Integer useTime;

	/**
	 * 消耗token数
	 */
	private Integer usageTokens;

	/**
	 * 问题
	 */
	private String question;
	/**
	 * 回答
	 */
	private String answer;
	/**
	 * 处理逻辑
	 */
	private String logicFlow;

	/**
	 * 创建时间
	 */
	private Date created;
}
