/*
 * Finds keyword occurrences in text and turns them into scores and highlighted HTML. Every public
 * entry point starts from findHits, and matchScore and continuousScore reduce the hits to numbers.
 * highlight calls split, which searches again, to wrap non-overlapping matches in the keyword span
 * and HTML-escape everything else. matchParagraphs applies this per line, trims long lines, ranks
 * them and keeps the top ones.
 */
package com.telrevel.doc.release;

import cn.hutool.http.HtmlUtil;

import com.telrevel.doc.apiquery.ReplaceKeywordResult;
import com.telrevel.doc.apiquery.SearchParagraph;
import com.telrevel.doc.apiquery.SearchReplace;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 搜索结果打分与关键词高亮。
 * 匹配得分：文本中出现的不同关键词个数；
 * 连续得分：关键词出现位置相连（重叠或紧挨）的一段文本中包含的不同关键词个数的最大值，整句命中时得分最高。
 */
public class TermScorer {

	/**
	 * 高亮关键词的标签
	 */
	private static final String KEYWORD_START = "<span class=\"keyword\" style=\"color: #f56c6c;\">";
	private static final String KEYWORD_END = "</span>";
	/**
	 * 最多返回的段落数
	 */
	private static final int MAX_PARAGRAPHS = 10;
	/**
	 * 段落截取：首个关键词前保留的字数和段落最大字数
	 */
	private static final int PARAGRAPH_BEFORE = 50;
	private static final int PARAGRAPH_LENGTH = 200;

	/**
	 * 关键词在文本中出现的位置
	 */
	private static class Hit {
		int start;
		int end;
		/**
		 * Index into the keywords list, used to count distinct keywords rather than occurrences.
		 */
		int keywordIndex;

		Hit(int start, int end, int keywordIndex) {
			this.start = start;
			this.end = end;
			this.keywordIndex = keywordIndex;
		}
	}

	/**
	 * 计算每个段落的匹配得分和连续得分
	 */
	public static void computeScores(List<SearchParagraph> paragraphs, List<String> keywords) {
		if (CollectionUtils.isEmpty(paragraphs)) {
			return;
		}
		for (SearchParagraph paragraph : paragraphs) {
			// A null or empty keyword list gives no hits, so both scores become 0.
			List<Hit> hits = findHits(paragraph.getContent(), keywords);
			paragraph.setMatchScore(matchScore(hits));
			paragraph.setContinuousScore(continuousScore(hits));
		}
	}

	/**
	 * 按行拆分文本，返回包含关键词的段落（关键词已高亮），按连续得分、匹配得分倒序
	 */
	public static List<SearchParagraph> matchParagraphs(String content, List<String> keywords) {
		List<SearchParagraph> result = new LinkedList<>();
		if (StringUtils.isBlank(content) || CollectionUtils.isEmpty(keywords)) {
			return result;
		}
		for (String line : content.split("\n")) {
			line = StringUtils.trim(line);
			List<Hit> hits = findHits(line, keywords);
			if (hits.isEmpty()) {
				continue;
			}
			// The earliest occurrence decides where a long line is cut and which keyword the
			// paragraph reports.
			Hit first = hits.stream().min(Comparator.comparingInt(h -> h.start)).get();
			// 过长的段落截取首个关键词附近的内容
			if (line.length() > PARAGRAPH_LENGTH) {
				// Example: a 300-character line whose first hit starts at 120 keeps characters 70
				// to 270; a hit at 10 keeps 0 to 200.
				int start = Math.max(0, first.start - PARAGRAPH_BEFORE);
				int end = Math.min(line.length(), start + PARAGRAPH_LENGTH);
				line = line.substring(start, end);
			}
			// Scores come from the hits of the full line, while highlighting searches the trimmed
			// text again, so a keyword cut off by trimming still counts in the scores.
			SearchParagraph paragraph = new SearchParagraph(highlight(line, keywords), keywords.get(first.keywordIndex), first.keywordIndex);
			paragraph.setMatchScore(matchScore(hits));
			paragraph.setContinuousScore(continuousScore(hits));
			result.add(paragraph);
		}
		// reversed() flips the whole comparator, so both scores sort descending before the top
		// MAX_PARAGRAPHS are kept.
		result.sort(Comparator.comparingInt(SearchParagraph::getContinuousScore)
				.thenComparingInt(SearchParagraph::getMatchScore).reversed());
		return result.stream().limit(MAX_PARAGRAPHS).collect(Collectors.toList());
	}

	/**
	 * 高亮文本中的关键词，并计算得分
	 */
	public static ReplaceKeywordResult replaceKeywords(String content, List<String> keywords) {
		if (StringUtils.isEmpty(content) || CollectionUtils.isEmpty(keywords)) {
			return ReplaceKeywordResult.of(HtmlUtil.escape(content), 0, 0);
		}
		List<Hit> hits = findHits(content, keywords);
		return ReplaceKeywordResult.of(highlight(content, keywords), matchScore(hits), continuousScore(hits));
	}

	/**
	 * 文本拆分为关键词和非关键词片段，长关键词优先，片段不重叠
	 */
	private static List<SearchReplace> split(String content, List<String> keywords) {
		List<Hit> hits = findHits(content, keywords);
		// Hits are ordered by start, with the longer one first at the same start, and a hit
		// starting inside an accepted one is skipped. Example: keywords "ab" and "abc" in "abcd"
		// yield the parts "abc" (keyword) and "d".
		hits.sort(Comparator.comparingInt((Hit h) -> h.start).thenComparingInt(h -> h.start - h.end));
		List<SearchReplace> parts = new LinkedList<>();
		int pos = 0;
		for (Hit hit : hits) {
			if (hit.start < pos) {
				continue;
			}
			if (hit.start > pos) {
				parts.add(new SearchReplace(content.substring(pos, hit.start), false));
			}
			parts.add(new SearchReplace(content.substring(hit.start, hit.end), true));
			pos = hit.end;
		}
		if (pos < content.length()) {
			parts.add(new SearchReplace(content.substring(pos), false));
		}
		return parts;
	}

	private static String highlight(String content, List<String> keywords) {
		StringBuilder builder = new StringBuilder();
		for (SearchReplace part : split(content, keywords)) {
			if (part.isKeyword()) {
				builder.append(KEYWORD_START).append(HtmlUtil.escape(part.getContent())).append(KEYWORD_END);
			} else {
				builder.append(HtmlUtil.escape(part.getContent()));
			}
		}
		return builder.toString();
	}

	/**
	 * 查找所有关键词（忽略大小写）在文本中出现的位置
	 */
	private static List<Hit> findHits(String content, List<String> keywords) {
		List<Hit> hits = new LinkedList<>();
		if (StringUtils.isEmpty(content) || CollectionUtils.isEmpty(keywords)) {
			return hits;
		}
		// Case is ignored only if lower-casing keeps the text length, so offsets in the lowered
		// text still point into the original; otherwise matching is case-sensitive.
		String text = content.toLowerCase();
		boolean ignoreCase = text.length() == content.length();
		if (!ignoreCase) {
			text = content;
		}
		for (int i = 0; i < keywords.size(); i++) {
			String keyword = ignoreCase ? StringUtils.lowerCase(keywords.get(i)) : keywords.get(i);
			// When case is ignored, a keyword whose lower-case form changes length is skipped
			// along with empty ones.
			if (StringUtils.isEmpty(keyword) || keyword.length() != keywords.get(i).length()) {
				continue;
			}
			int index = text.indexOf(keyword);
			while (index >= 0) {
				hits.add(new Hit(index, index + keyword.length(), i));
				// Searching again from the end of the match counts only non-overlapping
				// occurrences, e.g. "aa" in "aaaa" is found at 0 and 2.
				index = text.indexOf(keyword, index + keyword.length());
			}
		}
		return hits;
	}

	private static int matchScore(List<Hit> hits) {
		return (int) hits.stream().mapToInt(h -> h.keywordIndex).distinct().count();
	}

	/**
	 * Hits are scanned by start. A hit that starts after the current run's end begins a new run,
	 * while overlapping or touching hits extend it. Example: "ab", "bc" and "x" in "abcx" hit 0-2,
	 * 1-3 and 3-4, all in one run, so the score is 3.
	 */
	private static int continuousScore(List<Hit> hits) {
		if (hits.isEmpty()) {
			return 0;
		}
		List<Hit> sorted = new LinkedList<>(hits);
		sorted.sort(Comparator.comparingInt(h -> h.start));
		int max = 0;
		int runEnd = -1;
		Set<Integer> runKeywords = new HashSet<>();
		for (Hit hit : sorted) {
			if (hit.start > runEnd) {
				runKeywords.clear();
			}
			runKeywords.add(hit.keywordIndex);
			runEnd = Math.max(runEnd, hit.end);
			max = Math.max(max, runKeywords.size());
		}
		return max;
	}
}
