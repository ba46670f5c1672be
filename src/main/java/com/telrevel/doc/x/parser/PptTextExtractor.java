/*
 * Extracts slide and speaker-notes text from PPT or PPTX bytes with POI, logging failures and
 * returning an empty string instead of throwing.
 */
package com.telrevel.doc.x.parser;

import java.io.ByteArrayInputStream;

import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PPT/PPTX文件文本提取
 */
public class PptTextExtractor {
	private static final Logger logger = LoggerFactory.getLogger(PptTextExtractor.class);

	/**
	 * 提取幻灯片及备注中的文本，ppt和pptx都支持，读取失败返回空字符串
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static String getPptText(byte[] bytes) {
		// The factory reads the stream's header and picks the binary or XML slideshow model, so
		// one call handles both formats; try-with-resources closes the model.
		try (SlideShow slideShow = SlideShowFactory.create(new ByteArrayInputStream(bytes))) {
			SlideShowExtractor extractor = new SlideShowExtractor(slideShow);
			extractor.setSlidesByDefault(true);
			extractor.setNotesByDefault(true);
			return extractor.getText();
		} catch (Exception e) {
			logger.error("读取PPT文件失败", e);
		}
		return "";
	}
}
