package com.telrevel.doc.x.result;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

/**
 * The JSON answer of every API: errCode 200 is ok, 300 a warning whose errMsg is shown to the user,
 * any other code a failure the front end handles by its number (401 login, 410-413 share passwords).
 */
@Data
public class ApiResult<T> implements Result<T> {
	public static final int OK = 200;
	public static final int WARN = 300;

	private int errCode = OK;
	private String errMsg;
	private T data;
	private Long total;
	private Date serverTime;

	public ApiResult() {
	}

	public ApiResult(int errCode, String errMsg, T data) {
		this.errCode = errCode;
		this.errMsg = errMsg;
		this.data = data;
	}

	public static <T> ApiResult<T> ok() {
		return new ApiResult<>(OK, null, null);
	}

	public static <T> ApiResult<T> ok(T data) {
		return new ApiResult<>(OK, null, data);
	}

	/**
	 * A page of records: the records become the data and the page's total goes along.
	 */
	public static <T> ApiResult<List<T>> ok(IPage<T> page) {
		ApiResult<List<T>> result = new ApiResult<>(OK, null, page.getRecords());
		result.setTotal(page.getTotal());
		return result;
	}

	public static <T> ApiResult<T> warn(String errMsg) {
		return new ApiResult<>(WARN, errMsg, null);
	}

	public static <T> ApiResult<T> warn(ErrorMessage errorMessage, Object... params) {
		return warn(MessageUtil.getMessage(errorMessage, params));
	}

	public static <T> ApiResult<T> failure(int errCode, String errMsg) {
		return new ApiResult<>(errCode, errMsg, null);
	}

	public static <T> ApiResult<T> failure(int errCode, ErrorMessage errorMessage) {
		return failure(errCode, MessageUtil.getMessage(errorMessage));
	}

	@Override
	@JsonIgnore
	@JSONField(serialize = false)
	public boolean isOk() {
		return errCode == OK;
	}

	public String toJson() {
		return JSON.toJSONString(this);
	}

	@Override
	public void send(HttpServletResponse response) {
		try {
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(toJson());
			response.getWriter().flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
