package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.util.Date;

/**
 * 大模型使用统计vo
 *
 */
@Data
public class AiInnerChatMsgVo {
	/**
	 * AI应用用户id
	 */
	private String userUuid;

	/**
	 * O端用户ID
	 */
	private String spaceUuid;

	/**
	 * O端用户标识
	 */
	private Long spaceId;

	/**
	 * 集成id
	 */
	private String integrateUuid;

	/**
	 * 操作人
	 */
	private String createUser;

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
	 * 创建时间
	 */
	private Date created;
}
