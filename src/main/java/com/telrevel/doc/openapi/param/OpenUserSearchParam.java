/*
 * Holds user search filters on top of the inherited OpenQueryParam fields, and equals and hashCode
 * also compare the parent's fields.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenUserSearchParam extends OpenQueryParam {
	// 用户唯一标识，多个用逗号分割
	private List<Long> userIds;
	// 用户编号，多个用逗号分割
	private List<String> userNos;
	// 用户姓名
	private String userName;
	// 用户姓名，多个用逗号分割
	private List<String> userNames;
	// 用户邮箱，多个用逗号分割
	private List<String> emails;
	// 用户电话，多个用逗号分割
	private List<String> phones;
}
