/*
 * Extends PageSortParam with space, page and user ids, a dimension code and integer start and end
 * days. Two getters turn each day into a key for the dimension: the day unchanged for 1, year plus
 * three-digit week for 2, year and month for 3.
 */
package com.telrevel.doc.openapi.param;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;

@Data
public class WikiStatisticsPageParam extends PageSortParam {
	private Long spaceId;
	private Long pageId;
	private Long userId;
	// 维度：1天、2周、3月
	private Integer dimension;
	/**
	 * The week and month branches read this value as yyyyMMdd digits.
	 */
	private Integer startDt;
	private Integer endDt;

	public Integer getStartDtRes() {
		if (Objects.equals(this.getDimension(), 1)) {
			return this.getStartDt();
		}
		if (Objects.equals(this.getDimension(), 2)) {
			// 按周：年份 + 三位周序号
			DateTime date = DateTime.of(String.valueOf(this.getStartDt()), "yyyyMMdd")
					.setField(DateField.DAY_OF_WEEK, 1);
			// The week number is zero-padded to three digits, so week 7 becomes 007, and the year
			// comes from the date after it moves to day-of-week 1.
			String week = StringUtils.leftPad(String.valueOf(date.weekOfYear()), 3, "0");
			return Integer.parseInt(date.toString("yyyy") + week);
		}
		if (Objects.equals(this.getDimension(), 3)) {
			// The day digits are dropped, leaving the yyyyMM prefix as the month key.
			return Integer.parseInt(DateTime.of(String.valueOf(this.getStartDt()), "yyyyMMdd").toString("yyyyMM"));
		}
		// A null dimension or any value other than 1, 2 or 3 ends here.
		throw new AssertionException(ErrorMessage.UNSUPPORTED_TIME_TYPE);
	}

	/**
	 * Converts endDt the same way getStartDtRes converts startDt.
	 */
	public Integer getEndDtRes() {
		if (Objects.equals(this.getDimension(), 1)) {
			return this.getEndDt();
		}
		if (Objects.equals(this.getDimension(), 2)) {
			// 按周：年份 + 三位周序号
			DateTime date = DateTime.of(String.valueOf(this.getEndDt()), "yyyyMMdd")
					.setField(DateField.DAY_OF_WEEK, 1);
			String week = StringUtils.leftPad(String.valueOf(date.weekOfYear()), 3, "0");
			return Integer.parseInt(date.toString("yyyy") + week);
		}
		if (Objects.equals(this.getDimension(), 3)) {
			return Integer.parseInt(DateTime.of(String.valueOf(this.getEndDt()), "yyyyMMdd").toString("yyyyMM"));
		}
		throw new AssertionException(ErrorMessage.UNSUPPORTED_TIME_TYPE);
	}
}
