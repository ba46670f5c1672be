/*
 * Decodes text-like files by guessing their charset. getCharset tries UTF-8, GB18030 and UTF-16
 * over the whole byte array and falls back to UTF-8. getText decodes with the result, and
 * getMultipartFileText applies this to an upload.
 */
package com.telrevel.doc.x.parser;

import cn.hutool.core.io.CharsetDetector;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文本类文件内容读取，自动识别文件编码
 */
public class FileTextExtractor {
	private static final Logger logger = LoggerFactory.getLogger(FileTextExtractor.class);

	/**
	 * 按文本读取的文件后缀
	 */
	public static final String[] textFileSuffixs = {"txt", "md", "markdown", "html", "htm", "csv", "json", "xml",
			"log", "sql", "yml", "yaml", "properties", "ini", "conf", "sh", "bat", "js", "css", "java", "py"};

	/**
	 * 识别内容的字符集，无法识别时使用UTF-8
	 */
	public static Charset getCharset(byte[] bytes) {
		// Null or empty input skips detection and reports UTF-8.
		if (bytes == null || bytes.length == 0) {
			return StandardCharsets.UTF_8;
		}
		// 整个内容一次校验，避免多字节字符被缓冲区截断而误判
		Charset charset = CharsetDetector.detect(bytes.length, new ByteArrayInputStream(bytes),
				StandardCharsets.UTF_8, Charset.forName("GB18030"), StandardCharsets.UTF_16);
		// A null detection result also falls back to UTF-8.
		return charset == null ? StandardCharsets.UTF_8 : charset;
	}

	/**
	 * 按识别出的字符集读取文本
	 */
	public static String getText(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Empty input decodes to an empty string.
		return new String(bytes, getCharset(bytes));
	}

	/**
	 * 读取上传文件的文本内容，读取失败返回null
	 */
	public static String getMultipartFileText(MultipartFile file) {
		try {
			// Any exception, whether from reading the upload or from decoding, is logged and gives
			// null.
			return getText(file.getBytes());
		} catch (Exception e) {
			logger.error("读取文件内容失败", e);
		}
		return null;
	}
}
