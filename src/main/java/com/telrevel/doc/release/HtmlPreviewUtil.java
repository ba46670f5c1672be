/*
 * Turns page summary text into compact plain text. HTML is stripped only when a known tag is
 * present, block boundaries become line breaks, and each line is collapsed, with empty lines
 * dropped.
 */
package com.telrevel.doc.release;

import cn.hutool.core.convert.Convert;
import cn.hutool.http.HtmlUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 页面摘要（预览文本）的整理：去除HTML标签，按行整理空白
 */
public class HtmlPreviewUtil {

	/**
	 * 常见的HTML标签，只有出现这些标签时才按HTML处理，避免把"a<b"这样的文本当成标签
	 */
	private static final Pattern HTML_TAG = Pattern.compile("</?(p|div|br|span|h[1-6]|li|ul|ol|table|thead|tbody|tr|td|th|img|a|strong|b|em|i|u|s|code|pre|blockquote|section|font)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCK_END_TAG = Pattern.compile("<br\\s*/?>|</(p|div|h[1-6]|li|tr|pre|blockquote|section)>", Pattern.CASE_INSENSITIVE);

	/**
	 * 生成摘要：HTML内容转为纯文本（块级标签处换行），每行整理空白，去掉空行。null返回null
	 */
	public static String buildPreview(String preview) {
		if (preview == null) {
			return null;
		}
		String text = preview;
		if (HTML_TAG.matcher(text).find()) {
			// Appending a newline after each br or closing block tag keeps block boundaries once
			// tags are removed, e.g. "<p>a  b</p><p></p>c" becomes "a b\nc".
			text = BLOCK_END_TAG.matcher(text).replaceAll("$0\n");
			text = HtmlUtil.unescape(HtmlUtil.cleanHtmlTag(text));
		}
		StringBuilder builder = new StringBuilder();
		for (String line : text.split("\r?\n|\r")) {
			// Non-breaking spaces are turned into plain spaces first so they collapse with the
			// rest.
			line = StringUtils.normalizeSpace(line.replace('\u00A0', ' '));
			if (StringUtils.isNotEmpty(line)) {
				if (builder.length() > 0) {
					builder.append('\n');
				}
				builder.append(line);
			}
		}
		return builder.toString();
	}

	/**
	 * 全角字符转半角，连续的空白合并为一个空格，去除首尾空白
	 */
	public static String normalizeText(String text) {
		if (text == null) {
			return null;
		}
		return StringUtils.normalizeSpace(Convert.toDBC(text).replace('\u00A0', ' '));
	}
}
