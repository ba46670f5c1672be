/*
 * Share settings for a page, copied field by field into a PageShareParam by toPageShareParam,
 * which sets every field declared here and none of the inherited ones.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageShareParam extends BaseOpenParam {
	/**
	 * 空间ID
	 */
	private Long id;
	/**
	 * 分享链接的UUID
	 */
	private String uuid;
	/**
	 * 分享开关，1分享、0取消分享
	 */
	private Integer shareFlag;
	/**
	 * 是否全部包括子页面
	 */
	private Integer shareIncludeChildren;
	/**
	 * 链接有效期
	 */
	private Date shareExpirationDate;
	/**
	 * 分享密码
	 */
	private String sharePassword;

	/**
	 * Values are copied as they are with no checks, so a null shareFlag, expiration date or
	 * password passes through unchanged.
	 */
	public PageShareParam toPageShareParam() {
		PageShareParam pageShareParam = new PageShareParam();
		pageShareParam.setId(this.id);
		pageShareParam.setShareFlag(this.shareFlag);
		pageShareParam.setShareExpirationDate(this.shareExpirationDate);
		pageShareParam.setShareIncludeChildren(this.shareIncludeChildren);
		pageShareParam.setSharePassword(this.sharePassword);
		pageShareParam.setUuid(this.uuid);
		return pageShareParam;
	}
}
