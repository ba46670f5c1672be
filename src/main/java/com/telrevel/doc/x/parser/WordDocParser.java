/*
 * Reads Word bytes as plain text or as HTML, first sniffing the header to tell a binary .doc
 * (OLE2) from anything else, which is then opened as a .docx. Binary files go through POI's HWPF
 * extractor or its HTML converter, whose DOM is serialized as UTF-8 HTML. A .docx goes through the
 * XWPF extractor or a hand-built walk that emits headings, paragraphs and tables in body order.
 * Every failure, including bytes in neither format, is logged and yields an empty string.
 */
package com.telrevel.doc.x.parser;

import cn.hutool.core.io.FastByteArrayOutputStream;
import cn.hutool.http.HtmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word文件（doc、docx）内容提取
 */
public class WordDocParser {
	private static final Logger logger = LoggerFactory.getLogger(WordDocParser.class);

	/**
	 * 提取Word文件的纯文本，doc和docx都支持，读取失败返回空字符串
	 */
	public static String getDocText(byte[] bytes) {
		// Wrapping the stream lets the header be peeked and reset, so the document constructors
		// below still read from the first byte.
		try (InputStream inputStream = FileMagic.prepareToCheckMagic(new ByteArrayInputStream(bytes))) {
			if (FileMagic.valueOf(inputStream) == FileMagic.OLE2) {
				try (HWPFDocument document = new HWPFDocument(inputStream);
					 WordExtractor extractor = new WordExtractor(document)) {
					return extractor.getText();
				}
			}
			// A file that is neither OLE2 nor a valid .docx throws here, and the catch turns that
			// into an empty string.
			try (XWPFDocument document = new XWPFDocument(inputStream);
				 XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
				return extractor.getText();
			}
		} catch (Exception e) {
			logger.error("读取Word文件失败", e);
		}
		return "";
	}

	/**
	 * 将Word文件转换为HTML（不含图片），doc和docx都支持，读取失败返回空字符串
	 */
	public static String getDocHtml(byte[] bytes) {
		try (InputStream inputStream = FileMagic.prepareToCheckMagic(new ByteArrayInputStream(bytes))) {
			if (FileMagic.valueOf(inputStream) == FileMagic.OLE2) {
				try (HWPFDocument document = new HWPFDocument(inputStream)) {
					return getHwpfHtml(document);
				}
			}
			try (XWPFDocument document = new XWPFDocument(inputStream)) {
				return getXwpfHtml(document);
			}
		} catch (Exception e) {
			logger.error("读取Word文件失败", e);
		}
		return "";
	}

	private static String getHwpfHtml(HWPFDocument document) throws Exception {
		// The converter writes its HTML elements into a fresh, empty DOM document, which is
		// serialized once processing is done.
		WordToHtmlConverter converter = new WordToHtmlConverter(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		converter.processDocument(document);
		FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		serializer.setOutputProperty(OutputKeys.METHOD, "html");
		serializer.transform(new DOMSource(converter.getDocument()), new StreamResult(outputStream));
		return outputStream.toString("UTF-8");
	}

	private static String getXwpfHtml(XWPFDocument document) {
		StringBuilder html = new StringBuilder();
		// Walks the top-level body elements in document order; only paragraphs and tables produce
		// output, and any other element type is skipped.
		for (IBodyElement element : document.getBodyElements()) {
			if (element instanceof XWPFParagraph) {
				appendParagraph(html, (XWPFParagraph) element);
			} else if (element instanceof XWPFTable) {
				html.append("<table>");
				for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
					html.append("<tr>");
					for (XWPFTableCell cell : row.getTableCells()) {
						// Each cell contributes only its escaped text, so cell formatting and
						// merged spans are lost.
						html.append("<td>").append(HtmlUtil.escape(cell.getText())).append("</td>");
					}
					html.append("</tr>");
				}
				html.append("</table>");
			}
		}
		return html.toString();
	}

	private static void appendParagraph(StringBuilder html, XWPFParagraph paragraph) {
		String text = paragraph.getText();
		// Blank or whitespace-only paragraphs add nothing, so empty lines leave no empty tags.
		if (StringUtils.isBlank(text)) {
			return;
		}
		// 标题样式（Heading1、标题 1 等）转换为h1~h6
		String tag = "p";
		String style = StringUtils.defaultString(paragraph.getStyleID());
		// When the document defines the paragraph's style, its display name replaces the ID;
		// otherwise the ID itself is tested below.
		if (paragraph.getDocument().getStyles() != null && paragraph.getDocument().getStyles().getStyle(style) != null) {
			style = StringUtils.defaultString(paragraph.getDocument().getStyles().getStyle(style).getName(), style);
		}
		// getDigits gathers every digit in the name, so "Heading 2" gives "2" and becomes h2,
		// while "heading 10" or "Heading1Char2" give two digits and stay a p.
		String level = StringUtils.getDigits(style);
		if ((StringUtils.containsIgnoreCase(style, "heading") || style.contains("标题")) && level.length() == 1
				&& level.charAt(0) >= '1' && level.charAt(0) <= '6') {
			tag = "h" + level;
		}
		html.append("<").append(tag).append(">").append(HtmlUtil.escape(text)).append("</").append(tag).append(">");
	}
}
