/*
 * Reads daily whole-space totals for a wiki space after the space is found and canEditData allows
 * access for its creator, throwing NO_VIEW_PERMISSION_FOR_SPACE_STATS otherwise. The paged query
 * returns the daily rows in a date range, optionally sorted by a metric. The single-row query
 * returns the row dated yesterday.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsTotalDt;
import com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsTotalDtMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiStatisticsTotalDtManager;
import com.telrevel.doc.x.assertion.AssertionException;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class WikiStatisticsTotalDtServiceImpl extends ServiceImpl<WikiStatisticsTotalDtMapper, WikiStatisticsTotalDt> implements WikiStatisticsTotalDtManager {
    @Resource
    UserDataAuthService userDataAuthService;
    @Resource
    WikiSpaceManager wikiSpaceService;

    @Override
    public IPage<WikiStatisticsTotalDt> pageTotalStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        // The check runs before any statistics are read, and a missing space is rejected with the
        // same error as a denied user.
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        // Page size is fixed at 365 whatever the request asks, so one page holds up to a year of
        // daily rows. false skips the count query, so the page's total is not filled from a count.
        Page<WikiStatisticsTotalDt> page = new Page<>(param.getPageNum(), 365, false);
        LambdaQueryWrapper<WikiStatisticsTotalDt> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiStatisticsTotalDt::getSpaceId, param.getSpaceId());
        // ge and le make both bounds inclusive, so a dt equal to the start or the end is kept.
        wrapper.ge(WikiStatisticsTotalDt::getDt, param.getStartDtRes());
        wrapper.le(WikiStatisticsTotalDt::getDt, param.getEndDtRes());
        if (param.isNeedOrderBy()) {
            boolean asc = param.isSortAsc();
            // Each clause is added only when isOrderBy accepts its name, all in the same
            // direction, and if none is accepted no order is applied.
            wrapper.orderBy(param.isOrderBy("totalPageNum"), asc, WikiStatisticsTotalDt::getTotalPageNum);
            wrapper.orderBy(param.isOrderBy("createPageNum"), asc, WikiStatisticsTotalDt::getCreatePageNum);
            wrapper.orderBy(param.isOrderBy("updatePageNum"), asc, WikiStatisticsTotalDt::getUpdatePageNum);
            wrapper.orderBy(param.isOrderBy("visitUserNum"), asc, WikiStatisticsTotalDt::getVisitUserNum);
            wrapper.orderBy(param.isOrderBy("visitCount"), asc, WikiStatisticsTotalDt::getVisitCount);
            wrapper.orderBy(param.isOrderBy("commentNum"), asc, WikiStatisticsTotalDt::getCommentNum);
            wrapper.orderBy(param.isOrderBy("zanNum"), asc, WikiStatisticsTotalDt::getZanNum);
            wrapper.orderBy(param.isOrderBy("favoriteNum"), asc, WikiStatisticsTotalDt::getFavoriteNum);
        }
        this.page(page, wrapper);
        return page;
    }

    @Override
    public WikiStatisticsTotalDt getTotalStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        // The offset moves the full date back one day, so on the first day of a month it gives the
        // last day of the previous month, and today's row is never read here.
        DateTime dateTime = DateTime.now().offset(DateField.DAY_OF_YEAR, -1);
        // Formatted as yyyyMMdd and parsed to an int, so it compares with the dt column the same
        // way the range bounds do.
        Integer dt = Integer.parseInt(dateTime.toString("yyyyMMdd"));

        LambdaQueryWrapper<WikiStatisticsTotalDt> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiStatisticsTotalDt::getSpaceId, param.getSpaceId());
        wrapper.eq(WikiStatisticsTotalDt::getDt, dt);
        // getOne returns null when that space has no row for yesterday.
        return this.getOne(wrapper);
    }
}
