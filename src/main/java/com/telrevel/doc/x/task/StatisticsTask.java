/*
 * Recomputes access statistics for yesterday, for the week containing yesterday and for the month
 * containing yesterday. It first derives date keys, then deletes action-flow data older than 33
 * days. For total, page and user statistics in turn, it deletes each period's id and calls the
 * matching computation, timing each step with one StopWatch. An exception stops all remaining
 * steps and is only logged. main prints the week keys for manual checking.
 */
package com.telrevel.doc.x.task;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.StopWatch;

import com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsActionFlowMapper;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 访问统计数据计算
 */
@Component
public class StatisticsTask {
	private static Logger logger = LoggerFactory.getLogger(StatisticsTask.class);
	@Resource
	WikiStatisticsActionFlowMapper statisticsMapper;
	
	/**
	 * 统计用户、页面的数据
	 */
	public void calculateStatistics() {
		// 删除33天前的数据
		int statDt33day = Integer.parseInt(DateTime.now().offset(DateField.DAY_OF_YEAR, -33).toString("yyyyMMdd"));
		// 前一天
		DateTime now = DateTime.now().offset(DateField.DAY_OF_YEAR, -1);
		// Yesterday as a yyyyMMdd integer; it is the day id and the end day for the week and month
		// computations.
		int statDt = Integer.parseInt(now.toString("yyyyMMdd"));
		String dayShow = now.toString("yyyy-MM-dd");
		
		// 前一周
		DateTime weekNow = DateTime.now().offset(DateField.DAY_OF_YEAR, -1).setField(DateField.DAY_OF_WEEK, 2);
		// Yesterday is moved to day-of-week 2 of its week to get the week's start day. The week
		// number is left-padded to three digits, so week 5 becomes "005".
		String weekOfYear = StringUtils.leftPad(String.valueOf(weekNow.weekOfYear()), 3, "0");
		int statWdsWeek = Integer.parseInt(weekNow.toString("yyyyMMdd"));
		String statDtWeekStart = weekNow.toString("yyyy-MM-dd");
		// The display range ends on day-of-week 1 of the same week.
		String statDtWeekEnd = weekNow.setField(DateField.DAY_OF_WEEK, 1).toString("yyyy-MM-dd");
		String weekShow = statDtWeekStart + "~" + statDtWeekEnd;
		// The four-digit year plus the three-digit week gives a seven-digit id. It cannot equal an
		// eight-digit day id or a six-digit month id, so the three periods share the same tables
		// without clashing.
		int statIdWeek = Integer.parseInt(weekNow.toString("yyyy") + weekOfYear);
		
		// 前一月
		DateTime monthNow = DateTime.now().offset(DateField.DAY_OF_YEAR, -1).setField(DateField.DAY_OF_MONTH, 1);
		// The yyyyMM of yesterday is the six-digit month id; the month range starts on day 1 and
		// ends yesterday.
		int monthOfYear = Integer.parseInt(now.toString("yyyyMM"));
		int statWdsMonth = Integer.parseInt(monthNow.toString("yyyyMMdd"));
		String monthShow = now.toString("yyyy年MM月");
		
		// 统计耗时情况
		StopWatch stopWatch = new StopWatch();
		try {
			// Logs every derived key up front, so a wrong period can be traced from the log.
			logger.info("统计访问数据开始：{}，{}，{}，{}，{}，{}", statDt33day, statDt, statWdsWeek, statIdWeek, statWdsMonth, monthOfYear);
			// 清空历史数据
			stopWatch.start("actionFlowDelete");
			// Runs before the aggregations, removing action-flow data dated before the 33-day
			// cutoff.
			statisticsMapper.actionFlowDelete(statDt33day);
			stopWatch.stop();
			logger.info("删除历史数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			
			// 日合计数据
			stopWatch.start("totalDay");
			// For each statistic and period, deletion by the period id precedes the computation
			// for that id.
			statisticsMapper.totalStatisticsDelete(statDt);
			// The arguments are start day, end day, period id and display label; for a day period
			// the first three are all yesterday.
			statisticsMapper.totalStatistics(statDt, statDt, statDt, dayShow);
			stopWatch.stop();
			logger.info("统计日合计数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 周合计数据
			stopWatch.start("totalWeek");
			statisticsMapper.totalStatisticsDelete(statIdWeek);
			// The week is computed from its start day up to yesterday, not to the week's end day.
			statisticsMapper.totalStatistics(statWdsWeek, statDt, statIdWeek, weekShow);
			stopWatch.stop();
			logger.info("统计周合计数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 月合计数据
			stopWatch.start("totalMonth");
			statisticsMapper.totalStatisticsDelete(monthOfYear);
			statisticsMapper.totalStatistics(statWdsMonth, statDt, monthOfYear, monthShow);
			stopWatch.stop();
			logger.info("统计月合计数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			
			// 日页面数据
			stopWatch.start("pageDay");
			statisticsMapper.pageStatisticsDelete(statDt);
			statisticsMapper.pageStatistics(statDt, statDt, statDt, dayShow);
			stopWatch.stop();
			logger.info("统计日页面数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 周页面数据
			stopWatch.start("pageWeek");
			statisticsMapper.pageStatisticsDelete(statIdWeek);
			statisticsMapper.pageStatistics(statWdsWeek, statDt, statIdWeek, weekShow);
			stopWatch.stop();
			logger.info("统计周页面数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 月页面数据
			stopWatch.start("pageMonth");
			statisticsMapper.pageStatisticsDelete(monthOfYear);
			statisticsMapper.pageStatistics(statWdsMonth, statDt, monthOfYear, monthShow);
			stopWatch.stop();
			logger.info("统计月页面数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			
			// 日用户数据
			stopWatch.start("userDay");
			statisticsMapper.userStatisticsDelete(statDt);
			statisticsMapper.userStatistics(statDt, statDt, statDt, dayShow);
			stopWatch.stop();
			logger.info("统计日用户数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 周用户数据
			stopWatch.start("userWeek");
			statisticsMapper.userStatisticsDelete(statIdWeek);
			statisticsMapper.userStatistics(statWdsWeek, statDt, statIdWeek, weekShow);
			stopWatch.stop();
			logger.info("统计周用户数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			// 月用户数据
			stopWatch.start("userMonth");
			statisticsMapper.userStatisticsDelete(monthOfYear);
			statisticsMapper.userStatistics(statWdsMonth, statDt, monthOfYear, monthShow);
			stopWatch.stop();
			logger.info("统计月用户数据耗时：{}ms", stopWatch.getLastTaskTimeMillis());
			
			// The total sums all nine timed tasks recorded on the shared StopWatch.
			logger.info("任务完成，总耗时：{}ms", stopWatch.getTotalTimeMillis());
		} catch (Exception e) {
			logger.error("计算统计数据失败", e);
		}
	}
	
	/**
	 * Repeats the week-key derivation from calculateStatistics and prints the week id, start day
	 * and end day.
	 */
	public static void main(String[] args) {
		// 前一周
		DateTime weekNow = DateTime.now().offset(DateField.DAY_OF_YEAR, -1).setField(DateField.DAY_OF_WEEK, 2);
		String weekOfYear = StringUtils.leftPad(String.valueOf(weekNow.weekOfYear()), 3, "0");
		int statWdsWeek = Integer.parseInt(weekNow.toString("yyyyMMdd"));
		String statDtWeekEnd = weekNow.setField(DateField.DAY_OF_WEEK, 1).toString("yyyy-MM-dd");
		int statIdWeek = Integer.parseInt(weekNow.toString("yyyy") + weekOfYear);
		System.out.println(statIdWeek);
		System.out.println(statWdsWeek);
		System.out.println(statDtWeekEnd);
	}
}
