/*
 * Converts between Markdown and HTML. commonmark parses and renders with its default settings, and
 * the reverse direction goes through HtmlToMarkdown. Each call builds fresh converter objects and
 * no state is shared.
 */
package com.telrevel.doc.util;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import com.telrevel.doc.core.converter.HtmlToMarkdown;

public class MarkdownConverter {

    /**
     * Markdown原文转HTML
     */
    public static String markdownToHtml(String value) {
        Parser parser = Parser.builder().build();
        Node document = parser.parse(value);
        HtmlRenderer renderer = HtmlRenderer.builder().build();
        return renderer.render(document);
    }

    /**
     * HTML内容转Markdown原文
     */
    public static String htmlToMarkdown(String value) {
        HtmlToMarkdown htmlToMarkdown = new HtmlToMarkdown();
        return htmlToMarkdown.convert(value);
    }

}
