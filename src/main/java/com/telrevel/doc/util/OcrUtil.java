/*
 * Runs Tesseract OCR on an image file or an in-memory image and tidies the recognized text. Both
 * doORC overloads build a fresh engine through getTesseract, then pass the raw text through
 * removeChineseSpace. getTesseract refuses to run unless OCR is enabled in the wiki settings, and
 * it points the engine at the configured data path with simplified-Chinese data. Any failure,
 * including OCR being disabled, is logged and turned into a null result.
 */
package com.telrevel.doc.util;

import cn.hutool.core.io.FileUtil;

import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.WikiSettingProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.sourceforge.tess4j.Tesseract;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.core.io.ClassPathResource;

public class OcrUtil {
	private static Logger logger = LoggerFactory.getLogger(OcrUtil.class);

	public static String doORC(File imgFile) {
		try {
			// No engine is shared: each call reads the wiki settings anew and configures a new
			// Tesseract.
			Tesseract tesseract = getTesseract();
			String result = tesseract.doOCR(imgFile);
			result = removeChineseSpace(result);
			return result;
		} catch (Exception e) {
			// Returning null rather than throwing means callers must treat null as no recognized
			// text.
			logger.error("OCR识别失败：{}", e.getMessage());
			return null;
		}
	}

	public static String doORC(BufferedImage imgFile) {
		try {
			Tesseract tesseract = getTesseract();
			String result = tesseract.doOCR(imgFile);
			result = removeChineseSpace(result);
			return result;
		} catch (Exception e) {
			logger.error("OCR图片识别失败：{}", e.getMessage());
			return null;
		}
	}

	public static Tesseract getTesseract() {
		WikiSettingProperties wikiSetting = SystemConfigHolder.getWikiSetting();
		// Both doORC overloads catch this exception and return null.
		if (!wikiSetting.isOpenOcr()) {
			throw new RuntimeException("未开启OCR识别功能");
		}

		Tesseract tesseract = new Tesseract();
		// The data path must hold chi_sim.traineddata for the chi_sim language set below.
		tesseract.setDatapath(wikiSetting.getOcrLibPath());
		tesseract.setLanguage("chi_sim");
		tesseract.setPageSegMode(1);
		tesseract.setOcrEngineMode(1);
		return tesseract;
	}

	/**
	 * 去除OCR识别结果中与中文相邻的空格以及首尾空格
	 */
	public static String removeChineseSpace(String text) {
		// Blank input, including null, is returned unchanged.
		if (StringUtils.isBlank(text)) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Only the ASCII space is examined. A space is kept only when it is neither first nor
			// last and neither neighbour is Chinese, so 中 文 becomes 中文, a b stays a b, and a
			// leading or trailing space is dropped.
			if (c == ' ') {
				if (i > 0 && i < chars.length - 1 && !isChinese(chars[i - 1]) && !isChinese(chars[i + 1])) {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 判断是否为中文字符
	 */
	private static boolean isChinese(char c) {
		// Covers U+4E00 to U+9FA5 only; Chinese punctuation and ideographs outside that range
		// count as non-Chinese.
		return c >= '\u4E00' && c <= '\u9FA5';
	}

	private static String loadTessdataPath() throws IOException {
		ApplicationHome home = new ApplicationHome(OcrUtil.class);
		String path = home.getSource().getPath();
		if (!path.endsWith(".jar")) {
			return path + File.separator + "tessdata";
		}
		path = path.substring(0, path.lastIndexOf(File.separator) + 1) + "tessdata" + File.separator;

		// 判断是否存在
		File chi_sim_file = new File(path + "chi_sim.traineddata");
		if (!chi_sim_file.exists()) {
			ClassPathResource resource = new ClassPathResource("tessdata/chi_sim.traineddata");
			InputStream inputStream = resource.getInputStream();
			FileUtil.writeFromStream(inputStream, chi_sim_file);
		}
		File ocd_file = new File(path + "osd.traineddata");
		if (!ocd_file.exists()) {
			ClassPathResource resource = new ClassPathResource("tessdata/osd.traineddata");
			InputStream inputStream = resource.getInputStream();
			FileUtil.writeFromStream(inputStream, ocd_file);
		}
		return path;
	}
}
