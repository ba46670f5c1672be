/*
 * Cleans document text and cuts it into segments wrapped as SplitDocumentVo. splitText normalizes
 * the content first, returns an empty list for blank input, clamps the segment size, and hands the
 * work to LangChain4j's recursive splitter.
 */
package com.telrevel.doc.ai.split;

import com.telrevel.doc.chat.SplitDocumentVo;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextSplitter {

    private final static Logger logger = LoggerFactory.getLogger(TextSplitter.class);

    /**
     * Collapses runs of three or more newlines into one while leaving pairs intact, then trims;
     * e.g. "a\n\n\nb" becomes "a\nb" while "a\n\nb" stays as it is. Blank input yields null.
     */
    public static String normalizeText(String content) {
        if (StringUtils.isBlank(content)) {
            return null;
        }
        // 将超过2个以上的换行符变成1个
        content = content.replaceAll("(\n{3,})", "\n").trim();
        return content;
    }

    /**
     * 分割文本
     * 按字符分割
     *
     * @param content        内容
     * @param maxSegmentSize 最大片段大小
     * @return 片段
     */
    public static List<SplitDocumentVo> splitText(String content, Integer maxSegmentSize) {
        content = normalizeText(content);
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        // Null defaults to 1000, then the size is clamped to 100..10000; e.g. 50 becomes 100 and
        // 20000 becomes 10000.
        maxSegmentSize = Math.min(10000, Math.max(100, Optional.ofNullable(maxSegmentSize).orElse(1000)));
        Document document = new Document(content);
        // Neighbouring segments overlap by up to 50 characters; with a null tokenizer, sizes count
        // characters rather than tokens.
        DocumentSplitter splitter = DocumentSplitters.recursive(maxSegmentSize, 50, null);
        List<TextSegment> segments = splitter.split(document);
        List<String> textList = segments.stream().map(TextSegment::text).collect(Collectors.toList());
        return textList.stream().map(SplitDocumentVo::new).collect(Collectors.toList());
    }
}
