/*
 * Result of one executed request: response cookies, headers, status, elapsed time, body length and
 * body text, plus errorCode and errorMsg for failures.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class ApiQueryResultVo {
	private List<ApiQueryCookieVo> cookies;
	private List<ApiQueryHeaderVo> headers;
	
	private Integer status;
	private Long useTime;
	private Integer contentLength;
	
	private String data;
	
	private Integer errorCode;
	private String errorMsg;
}
