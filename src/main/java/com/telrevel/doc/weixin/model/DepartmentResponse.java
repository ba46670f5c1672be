/*
 * Paged result of a child-department listing; has_more and page_token let the caller request the
 * next page.
 */
package com.telrevel.doc.weixin.model;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 飞书子部门列表接口返回结果（contact/v3/departments/:department_id/children）
 */
@Data
public class DepartmentResponse {
	private Integer code;
	private String msg;
	private DepartmentData data;

	/**
	 * Only code 0 counts as success; a null code compares unequal to 0.
	 */
	public boolean isSuccess() {
		return Objects.equals(code, 0);
	}

	@Data
	public static class DepartmentData {
		private boolean has_more;
		private String page_token;
		private List<DepartmentItem> items;
	}

	@Data
	public static class DepartmentItem {
		private String open_department_id;
		private String department_id;
		private String parent_department_id;
		private String name;
	}
}
