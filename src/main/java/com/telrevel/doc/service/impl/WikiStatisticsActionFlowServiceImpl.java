/*
 * Adds to one statistics column of today's action-flow row for a space, page and user. The
 * increment is delegated to the mapper's addNum, which receives the chosen column name and a
 * yyyyMMdd date key.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsActionFlow;
import com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsActionFlowMapper;
import com.telrevel.doc.enums.PageStatColumn;
import com.telrevel.doc.service.WikiStatisticsActionFlowManager;

import org.springframework.stereotype.Service;

@Service
public class WikiStatisticsActionFlowServiceImpl extends ServiceImpl<WikiStatisticsActionFlowMapper, WikiStatisticsActionFlow> implements WikiStatisticsActionFlowManager {
    /**
     * 按当天日期累加指定统计列
     */
    @Override
    public void recordActionFlow(PageStatColumn pageStatColumn, Long spaceId, Long pageId, Long fromUserId) {
        DateTime dateTime = DateTime.now();
        // The date is formatted as yyyyMMdd and parsed to an int, so every call on the same day
        // passes the same numeric key, and keys sort in date order.
        int dt = Integer.parseInt(dateTime.toString("yyyyMMdd"));
        baseMapper.addNum(pageStatColumn.getColumn(), dt, spaceId, pageId, fromUserId);
    }
}
