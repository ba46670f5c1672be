/*
 * Serializable value object holding the text after keyword replacement together with two integer
 * scores, built through the static factory below.
 */
package com.telrevel.doc.apiquery;

import lombok.Data;

import java.io.Serializable;

@Data
public class ReplaceKeywordResult implements Serializable {

	private String content;
	private int matchScore;
	private int continuousScore;

	/**
	 * Fills a fresh instance through the Lombok setters; no argument is checked, so null content
	 * is stored as given.
	 */
	public static ReplaceKeywordResult of(String content, int matchScore, int continuousScore) {
		ReplaceKeywordResult replaceKeywordResult = new ReplaceKeywordResult();
		replaceKeywordResult.setContent(content);
		replaceKeywordResult.setMatchScore(matchScore);
		replaceKeywordResult.setContinuousScore(continuousScore);
		return replaceKeywordResult;
	}
}
