/*
 * Converts an HTML fragment into Markdown by parsing it with Jsoup and walking the body's nodes
 * recursively into one StringBuilder. appendNode picks the Markdown form for each tag. Block tags
 * surround their output with blank lines. Inline tags first render their children through
 * childrenText, which walks them into a fresh builder. listDepth travels down the recursion so
 * nested lists indent, and convert then tidies the spacing that the block rules leave behind.
 */
package com.telrevel.doc.core.converter;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.LinkedList;
import java.util.List;

/**
 * HTML内容转Markdown原文：支持标题、段落、换行、粗体、斜体、删除线、行内代码、代码块、链接、图片、
 * 有序/无序列表、引用、分割线和表格，其它标签只保留其中的文本
 */
public class HtmlToMarkdown {

	public String convert(String html) {
		// Blank or null input returns an empty string without parsing.
		if (StringUtils.isBlank(html)) {
			return "";
		}
		Document document = Jsoup.parse(html);
		StringBuilder builder = new StringBuilder();
		// After the walk, lines holding only spaces or tabs are emptied so the collapse of three
		// or more newlines also catches them, and the result is trimmed. For example, "a\n\n
		// \n\nb" ends as "a\n\nb".
		appendChildren(builder, document.body(), 0);
		// 连续的空行合并为一个
		return builder.toString().replaceAll("(?m)^[ \\t]+$", "").replaceAll("\n{3,}", "\n\n").trim();
	}

	private void appendChildren(StringBuilder builder, Node parent, int listDepth) {
		for (Node child : parent.childNodes()) {
			appendNode(builder, child, listDepth);
		}
	}

	/**
	 * Renders the children into a separate builder, so the blank-text rule in appendNode sees an
	 * empty builder at their start and drops leading whitespace.
	 */
	private String childrenText(Node parent, int listDepth) {
		StringBuilder builder = new StringBuilder();
		appendChildren(builder, parent, listDepth);
		return builder.toString();
	}

	private void appendNode(StringBuilder builder, Node node, int listDepth) {
		if (node instanceof TextNode) {
			String text = ((TextNode) node).text();
			// Whitespace-only text is dropped at the start of the output or right after a newline,
			// so indentation between block tags does not leak into lines. All other text is
			// escaped.
			if (!(StringUtils.isBlank(text) && (builder.length() == 0 || builder.charAt(builder.length() - 1) == '\n'))) {
				builder.append(escape(text));
			}
			return;
		}
		if (!(node instanceof Element)) {
			return;
		}
		Element element = (Element) node;
		// normalName gives the lower-case tag name, so uppercase tags match these cases too.
		String tag = element.normalName();
		switch (tag) {
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
				// The digit in the tag sets the level: h3 gives '3' - '0' = 3 hashes. Line breaks
				// in the heading become spaces so it stays on one line.
				builder.append("\n\n").append(StringUtils.repeat('#', tag.charAt(1) - '0')).append(' ')
						.append(childrenText(element, listDepth).replace("\n", " ").trim()).append("\n\n");
				break;
			case "p":
			case "div":
			case "section":
			case "article":
			case "header":
			case "footer":
				// The extra blank lines from neighbouring blocks are collapsed later in convert.
				builder.append("\n\n").append(childrenText(element, listDepth).trim()).append("\n\n");
				break;
			case "br":
				// Two trailing spaces before the newline mark a Markdown hard line break.
				builder.append("  \n");
				break;
			case "hr":
				builder.append("\n\n---\n\n");
				break;
			case "strong":
			case "b":
				appendWrapped(builder, childrenText(element, listDepth), "**");
				break;
			case "em":
			case "i":
				appendWrapped(builder, childrenText(element, listDepth), "*");
				break;
			case "del":
			case "s":
			case "strike":
				appendWrapped(builder, childrenText(element, listDepth), "~~");
				break;
			case "code":
				// text() is used raw, without escape, because characters inside backticks are not
				// read as markup.
				builder.append('`').append(element.text()).append('`');
				break;
			case "pre":
				// Code inside pre is handled here and never reaches the code case, because pre
				// does not walk its children. The last class starting with language- wins, so
				// "hljs language-java" gives java.
				Element code = element.selectFirst("code");
				String language = "";
				if (code != null) {
					for (String className : code.classNames()) {
						if (className.startsWith("language-")) {
							language = className.substring("language-".length());
						}
					}
				}
				// wholeText keeps the original whitespace. Trailing newlines are stripped so the
				// closing fence follows the last code line directly.
				builder.append("\n\n```").append(language).append('\n').append(StringUtils.stripEnd(element.wholeText(), "\n"))
						.append("\n```\n\n");
				break;
			case "a":
				String text = childrenText(element, listDepth).trim();
				String href = element.attr("href");
				// An empty href leaves only the text. An empty text falls back to the href as the
				// label, so <a href="x"></a> gives [x](x).
				if (StringUtils.isBlank(href)) {
					builder.append(text);
				} else {
					builder.append('[').append(StringUtils.defaultIfBlank(text, href)).append("](").append(href).append(')');
				}
				break;
			case "img":
				// A missing alt or src attribute yields an empty string from attr.
				builder.append("![").append(element.attr("alt")).append("](").append(element.attr("src")).append(')');
				break;
			case "ul":
			case "ol":
				appendList(builder, element, listDepth);
				break;
			case "blockquote":
				String quote = childrenText(element, listDepth).trim();
				builder.append("\n\n");
				// Every line of the trimmed content gets the quote prefix, empty lines included.
				for (String line : quote.split("\n")) {
					builder.append("> ").append(line).append('\n');
				}
				builder.append('\n');
				break;
			case "table":
				appendTable(builder, element, listDepth);
				break;
			// These tags are skipped along with their contents.
			case "script":
			case "style":
			case "head":
			case "title":
				break;
			default:
				// Any other tag, such as span, adds only what its children render.
				appendChildren(builder, element, listDepth);
				break;
		}
	}

	private void appendWrapped(StringBuilder builder, String text, String mark) {
		// Blank content is kept as is without marks, since a pair of marks around nothing is not
		// emphasis.
		if (StringUtils.isBlank(text)) {
			builder.append(text);
			return;
		}
		// The text is trimmed so the marks sit right against it.
		builder.append(mark).append(text.trim()).append(mark);
	}

	private void appendList(StringBuilder builder, Element list, int listDepth) {
		boolean ordered = "ol".equals(list.normalName());
		// Four spaces per nesting level. Items are rendered at listDepth + 1, so a list nested
		// inside an item gets one more level.
		String indent = StringUtils.repeat("    ", listDepth);
		int index = 1;
		// A top-level list is set apart with a blank line. A nested list starts on the line after
		// its parent item's text.
		if (listDepth == 0) {
			builder.append("\n\n");
		} else {
			builder.append('\n');
		}
		for (Element item : list.children()) {
			// Only li children count, and only they advance the ordered numbering.
			if (!"li".equals(item.normalName())) {
				continue;
			}
			String marker = ordered ? (index++) + ". " : "- ";
			// Blank lines inside an item shrink to single newlines so the list stays one block.
			// For example, <ol><li>a</li><li>b</li></ol> at depth 0 gives the lines "1. a" and "2.
			// b".
			String content = childrenText(item, listDepth + 1).trim().replaceAll("\n{2,}", "\n");
			builder.append(indent).append(marker).append(content).append('\n');
		}
		if (listDepth == 0) {
			builder.append('\n');
		}
	}

	private void appendTable(StringBuilder builder, Element table, int listDepth) {
		List<List<String>> rows = new LinkedList<>();
		int columns = 0;
		for (Element tr : table.select("tr")) {
			// select also finds rows of tables nested in this one; closest keeps only the rows
			// whose nearest table is this table.
			if (tr.closest("table") != table) {
				continue;
			}
			List<String> cells = new LinkedList<>();
			for (Element cell : tr.children()) {
				if ("td".equals(cell.normalName()) || "th".equals(cell.normalName())) {
					// Each cell must stay on one line and a pipe would end the cell, so newlines
					// become spaces and | is escaped.
					cells.add(childrenText(cell, listDepth).trim().replace("\n", " ").replace("|", "\\|"));
				}
			}
			// The widest row sets the column count.
			columns = Math.max(columns, cells.size());
			rows.add(cells);
		}
		// A table without rows or cells produces no output.
		if (rows.isEmpty() || columns == 0) {
			return;
		}
		builder.append("\n\n");
		boolean header = true;
		for (List<String> cells : rows) {
			// Short rows are padded with empty cells. For example, rows [A, B] and [1] give "| A |
			// B |", "| --- | --- |" and "| 1 |  |".
			while (cells.size() < columns) {
				cells.add("");
			}
			builder.append("| ").append(String.join(" | ", cells)).append(" |\n");
			// The first row always becomes the header and is followed by one separator cell per
			// column.
			if (header) {
				builder.append('|').append(StringUtils.repeat(" --- |", columns)).append('\n');
				header = false;
			}
		}
		builder.append('\n');
	}

	/**
	 * 转义文本中会被当作Markdown标记的字符
	 */
	private String escape(String text) {
		// Backslashes are doubled first so the backslashes added for the other characters are not
		// escaped again. For example, a_b* becomes a\_b\*.
		return text.replace("\\", "\\\\").replace("*", "\\*").replace("_", "\\_").replace("`", "\\`")
				.replace("[", "\\[").replace("]", "\\]");
	}
}
