/*
 * Holds a department-list response: error code and message, plus result departments with id,
 * parent id and name; success means errcode equals "0".
 */
package com.telrevel.doc.weixin.model;

import java.util.List;
import java.util.Objects;

import lombok.Data;

@Data
public class DingdingDepartmentRes {
	private String errcode;
	private String errmsg;
	private List<DingdingDepartment> result;
	public boolean isSuccess() {
		return Objects.equals(errcode, "0");
	}
	@Data
	public static class DingdingDepartment {
		private String dept_id;
		private String parent_id;
		private String name;
	}
}
