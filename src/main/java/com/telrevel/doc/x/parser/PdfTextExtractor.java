/*
 * Turns PDF bytes into plain text with PDFBox, logging any load or extraction error and returning
 * an empty string instead of throwing.
 */
package com.telrevel.doc.x.parser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF文件文本提取
 */
public class PdfTextExtractor {
	private static final Logger logger = LoggerFactory.getLogger(PdfTextExtractor.class);

	/**
	 * 按页顺序提取PDF中的文本，读取失败返回空字符串
	 */
	public static String getPdfText(byte[] bytes) {
		try (PDDocument document = PDDocument.load(bytes)) {
			PDFTextStripper stripper = new PDFTextStripper();
			// Orders text by its position on the page, so lines read top to bottom rather than in
			// content-stream order.
			stripper.setSortByPosition(true);
			return stripper.getText(document);
		} catch (Exception e) {
			logger.error("读取PDF文件失败", e);
		}
		return "";
	}
}
