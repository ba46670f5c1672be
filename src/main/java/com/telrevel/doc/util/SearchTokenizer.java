/*
 * Turns text into search terms with HanLP's IndexTokenizer. Characters other than letters and
 * digits become spaces, and terms are trimmed, lower-cased, deduplicated and ordered longest
 * first. segment returns at most wordLimit terms as HanLpParam objects. segmentForSearchTokens
 * joins every term of a page's name and content into one string, then truncateUtf8ByMaxBytes cuts
 * it to a UTF-8 byte limit.
 */
package com.telrevel.doc.util;

import com.hankcs.hanlp.seg.common.Term;
import com.hankcs.hanlp.tokenizer.IndexTokenizer;
import com.telrevel.doc.data.repository.manage.param.HanLpParam;
import com.telrevel.doc.release.HtmlPreviewUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SearchTokenizer {

	/**
	 * 根据分词元素，生成分词元素集合（去除重复后根据长度降序）
	 */
	public static List<HanLpParam> segment(String keywords, int wordLimit) {
		if (StringUtils.isBlank(keywords)) {
			return Collections.emptyList();
		}
		// The regex keeps Unicode letters and digits only, so "a-b,c" becomes "a b c"; only this
		// method also passes the text through normalizeText.
		keywords = HtmlPreviewUtil.normalizeText(keywords.replaceAll("[^\\p{L}\\p{N}]", " "));
		// Caps tokenizer input at 1000 chars; shorter text is left whole.
		keywords = StringUtils.substring(keywords, 0, 1000);
		// distinct keeps the first occurrence, and the sort is stable, so terms of equal length
		// stay in tokenizer order.
		return IndexTokenizer.segment(keywords).stream()
				// 转小写
				.map(i -> StringUtils.lowerCase(StringUtils.trim(i.word)))
				.filter(StringUtils::isNotBlank)
				// 除去重复
				.distinct().sorted(Comparator.comparingInt(String::length).reversed())
				// 取前 wordLimit 个
				.limit(wordLimit).map(HanLpParam::new).collect(Collectors.toList());
	}

	/**
	 * 全量分词，以空格分隔，按长度降序。
	 */
	public static String segmentForSearchTokens(String pageName, String rawContent) {
		String name = StringUtils.defaultString(pageName);
		String content = StringUtils.defaultString(rawContent);
		// Null parts become empty, but the joining space keeps merged non-empty, which is why the
		// check uses isBlank.
		String merged = name + " " + content;
		if (StringUtils.isBlank(merged)) {
			return "";
		}
		String normalized = merged.replaceAll("[^\\p{L}\\p{N}]", " ");
		List<Term> terms = IndexTokenizer.segment(normalized);
		String tokensStr = terms.stream().map(t -> StringUtils.lowerCase(StringUtils.trim(t.word)))
				.filter(StringUtils::isNotBlank)
				.distinct()
				.sorted(Comparator.comparingInt(String::length).reversed())
				.collect(Collectors.joining(" "));
		// 按 UTF-8 字节数截断到 65530
		return truncateUtf8ByMaxBytes(tokensStr, 65530);
	}

	/**
	 * 按 UTF-8 字节数截断。
	 */
	public static String truncateUtf8ByMaxBytes(String text, int maxBytes) {
		// Whitespace-only text also yields an empty string.
		if (StringUtils.isBlank(text)) {
			return "";
		}
		if (text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
			return text;
		}
		int used = 0;
		int end = 0;
		for (int i = 0; i < text.length(); i++) {
			String ch = text.substring(i, i + 1);
			int w = ch.getBytes(StandardCharsets.UTF_8).length;
			// With maxBytes 4 and "ab中", a and b use 2 bytes and 中 needs 3; 5 > 4, so the loop
			// stops and "ab" is returned.
			if (used + w > maxBytes) {
				break;
			}
			used += w;
			// end is exclusive, so substring(0, end) keeps exactly the characters that were
			// counted.
			end = i + 1;
		}
		return text.substring(0, end);
	}
}
