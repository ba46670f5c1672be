/*
 * Each instance holds one captcha: getCode gives the text to keep for checking, and write sends
 * the same image.
 */
package com.telrevel.doc.util;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 登录图片验证码（4位字符）
 */
public class CaptchaImage {
	/**
	 * 120×40 pixels, 4 characters and 20 interference lines.
	 */
	private final LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, 4, 20);

	public String getCode() {
		return captcha.getCode();
	}

	public void write(HttpServletResponse response) throws IOException {
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-store, no-cache");
		captcha.write(response.getOutputStream());
	}
}
