package com.telrevel.doc.x.result;

import javax.servlet.http.HttpServletResponse;

/**
 * The answer of a service or controller call: an error code (200 = ok), its message and the data.
 */
public interface Result<T> {

	boolean isOk();

	int getErrCode();

	void setErrCode(int errCode);

	String getErrMsg();

	void setErrMsg(String errMsg);

	T getData();

	void setData(T data);

	/**
	 * Writes this result as JSON to the response.
	 */
	void send(HttpServletResponse response);
}
