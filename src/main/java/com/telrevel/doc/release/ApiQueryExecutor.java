/*
 * Runs a one-off HTTP request described by an ApiQueryParam and packs the outcome into an
 * ApiQueryResultVo. execute builds the request in a fixed order: method, headers, cookies, then at
 * most one kind of body chosen from the body type. It then sends the request and copies status,
 * timing, body text, headers and cookies into the result. Uploaded files come from the servlet
 * request, not from the param. Any exception is caught and reported through errorCode 1 and
 * errorMsg instead of being thrown.
 */
package com.telrevel.doc.release;

import cn.hutool.core.io.resource.InputStreamResource;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;

import com.telrevel.doc.apiquery.ApiQueryCookieVo;
import com.telrevel.doc.apiquery.ApiQueryForm;
import com.telrevel.doc.apiquery.ApiQueryHeaderVo;
import com.telrevel.doc.apiquery.ApiQueryParam;
import com.telrevel.doc.apiquery.ApiQueryResultVo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * API文档的在线调试：按参数发起HTTP请求，返回状态、响应头、cookie、响应内容和耗时
 */
public class ApiQueryExecutor {
	private static final Logger logger = LoggerFactory.getLogger(ApiQueryExecutor.class);

	/**
	 * Hutool applies this as the request timeout in milliseconds, so 30 seconds.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * 执行请求。form-data的文件参数按fileIndex取本次上传的第几个文件（字段名files）
	 */
	public static ApiQueryResultVo execute(HttpServletRequest request, ApiQueryParam param) {
		ApiQueryResultVo resultVo = new ApiQueryResultVo();
		try {
			// A blank method falls back to GET; an unknown name such as "FETCH" makes
			// Method.valueOf throw, which ends in the catch block as errorCode 1.
			Method method = Method.GET;
			if (StringUtils.isNotBlank(param.getMethod())) {
				method = Method.valueOf(param.getMethod().trim().toUpperCase());
			}
			HttpRequest httpRequest = HttpRequest.of(param.getUrl()).method(method).timeout(TIMEOUT);
			// 请求头
			boolean hasContentType = false;
			// Each header overrides any earlier one of the same name. A user-supplied Content-Type
			// is remembered so the raw-body branch does not replace it.
			for (ApiQueryForm header : listOf(param.getHeaderParam() == null ? null : param.getHeaderParamData())) {
				if (StringUtils.isNotBlank(header.getCode())) {
					httpRequest.header(header.getCode(), StringUtils.defaultString(header.getValue()), true);
					hasContentType = hasContentType || StringUtils.equalsIgnoreCase(header.getCode(), "Content-Type");
				}
			}
			// cookie
			String cookie = listOf(param.getCookieParam() == null ? null : param.getCookieParamData()).stream()
					.filter(c -> StringUtils.isNotBlank(c.getCode()))
					.map(c -> c.getCode() + "=" + StringUtils.defaultString(c.getValue()))
					.collect(Collectors.joining("; "));
			// Blank-named cookies were dropped above and the rest were joined into one header
			// value, e.g. a=1 and b=2 become "a=1; b=2"; an empty result sends no cookie.
			if (StringUtils.isNotBlank(cookie)) {
				httpRequest.cookie(cookie);
			}
			// 请求体
			String bodyType = StringUtils.defaultString(param.getBodyParamType()).toLowerCase();
			// The "encode" test must come before "form": a type such as x-www-form-urlencoded
			// contains both words and would otherwise be sent as multipart.
			if (bodyType.contains("encode")) {
				Map<String, Object> formMap = new LinkedHashMap<>();
				for (ApiQueryForm form : listOf(param.getFormEncodeParam() == null ? null : param.getFormEncodeParamData())) {
					if (StringUtils.isNotBlank(form.getCode())) {
						formMap.put(form.getCode(), StringUtils.defaultString(form.getValue()));
					}
				}
				httpRequest.form(formMap);
			} else if (bodyType.contains("form")) {
				List<MultipartFile> files = Collections.emptyList();
				if (request instanceof MultipartHttpServletRequest) {
					files = ((MultipartHttpServletRequest) request).getFiles("files");
				}
				for (ApiQueryForm form : listOf(param.getFormParam() == null ? null : param.getFormParamData())) {
					if (StringUtils.isBlank(form.getCode())) {
						continue;
					}
					// fileIndex picks a file from the uploaded "files" list. A null, negative or
					// out-of-range index, or a non-multipart request (empty list), sends the text
					// value instead.
					if (form.getFileIndex() != null && form.getFileIndex() >= 0 && form.getFileIndex() < files.size()) {
						MultipartFile file = files.get(form.getFileIndex());
						httpRequest.form(form.getCode(), new InputStreamResource(file.getInputStream(), file.getOriginalFilename()));
					} else {
						httpRequest.form(form.getCode(), StringUtils.defaultString(form.getValue()));
					}
				}
			} else if (StringUtils.isNotEmpty(param.getBodyParam())) {
				// Without an explicit Content-Type header, the content type is derived from the
				// body type; with one, the body is sent as is.
				if (hasContentType) {
					httpRequest.body(param.getBodyParam());
				} else {
					httpRequest.body(param.getBodyParam(), getContentType(bodyType));
				}
			}
			// useTime covers sending the request and reading the whole body, not building it.
			long startTime = System.currentTimeMillis();
			try (HttpResponse httpResponse = httpRequest.execute()) {
				byte[] bodyBytes = httpResponse.bodyBytes();
				resultVo.setUseTime(System.currentTimeMillis() - startTime);
				resultVo.setStatus(httpResponse.getStatus());
				resultVo.setContentLength(bodyBytes == null ? 0 : bodyBytes.length);
				// Decodes with the charset the response declares, falling back to UTF-8 when none
				// is declared.
				resultVo.setData(bodyBytes == null ? "" : new String(bodyBytes, CharsetUtil.parse(httpResponse.charset(), StandardCharsets.UTF_8)));
				List<ApiQueryHeaderVo> headers = new LinkedList<>();
				// A header with several values yields one entry per value; null-named entries are
				// skipped.
				httpResponse.headers().forEach((name, values) -> {
					if (name == null || values == null) {
						return;
					}
					for (String value : values) {
						ApiQueryHeaderVo headerVo = new ApiQueryHeaderVo();
						headerVo.setName(name);
						headerVo.setValue(value);
						headers.add(headerVo);
					}
				});
				resultVo.setHeaders(headers);
				resultVo.setCookies(httpResponse.getCookies().stream().map(ApiQueryCookieVo::new).collect(Collectors.toList()));
				resultVo.setErrorCode(0);
			}
		} catch (Exception e) {
			// Only the URL and message are logged, and the result keeps whatever fields were set
			// before the failure.
			logger.warn("api query error: {}, {}", param.getUrl(), e.getMessage());
			resultVo.setErrorCode(1);
			resultVo.setErrorMsg(e.getMessage());
		}
		return resultVo;
	}

	/**
	 * Lets the loops above treat a missing list as empty.
	 */
	private static List<ApiQueryForm> listOf(List<ApiQueryForm> list) {
		return list == null ? Collections.emptyList() : list;
	}

	/**
	 * Matches by substring of the already lower-cased body type, and the first match wins;
	 * anything unrecognized, including an empty type, is sent as text/plain.
	 */
	private static String getContentType(String bodyType) {
		if (bodyType.contains("json")) {
			return "application/json";
		}
		if (bodyType.contains("xml")) {
			return "application/xml";
		}
		if (bodyType.contains("html")) {
			return "text/html";
		}
		if (bodyType.contains("javascript")) {
			return "application/javascript";
		}
		return "text/plain";
	}
}
