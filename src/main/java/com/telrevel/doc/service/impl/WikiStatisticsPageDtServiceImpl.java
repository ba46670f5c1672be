/*
 * Reads per-page, per-day statistics of a wiki space, but only after the space is found and
 * canEditData allows access for the space creator. Otherwise it throws
 * NO_VIEW_PERMISSION_FOR_SPACE_STATS. The paged query sums the daily rows in a date range into one
 * row per page, while the list query returns the raw daily rows.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsPageDt;
import com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsPageDtMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiStatisticsPageDtManager;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@SuppressWarnings("Duplicates")
@Service
public class WikiStatisticsPageDtServiceImpl extends ServiceImpl<WikiStatisticsPageDtMapper, WikiStatisticsPageDt> implements WikiStatisticsPageDtManager {
    @Resource
    UserDataAuthService userDataAuthService;
    @Resource
    WikiSpaceManager wikiSpaceService;

    @Override
    public IPage<WikiStatisticsPageDt> pagePageStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        // canEditData gets the space id and the creator's id, and a missing space fails with the
        // same error as a denied user.
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        // The final true makes MyBatis-Plus run a count query, so the page carries a total.
        Page<WikiStatisticsPageDt> page = new Page<>(param.getPageNum(), param.getPageSize(), true);
        QueryWrapper<WikiStatisticsPageDt> wrapper = new QueryWrapper<>();
        wrapper.eq("space_id", param.getSpaceId());
        wrapper.ge("dt", param.getStartDtRes());
        wrapper.le("dt", param.getEndDtRes());
        // The page filter is added only when a page id is given; otherwise every page of the space
        // is grouped.
        wrapper.eq(param.getPageId() != null,"page_id", param.getPageId());
        if (param.isNeedOrderBy()) {
            boolean asc = param.isSortAsc();
            // Each clause is added only when isOrderBy accepts its name, and it sorts by the
            // summed alias from the select below, so these names must match those aliases.
            wrapper.orderBy(param.isOrderBy("visitCount"), asc, "visitCount");
            wrapper.orderBy(param.isOrderBy("commentNum"), asc, "commentNum");
            wrapper.orderBy(param.isOrderBy("zanNum"), asc, "zanNum");
            wrapper.orderBy(param.isOrderBy("favoriteNum"), asc, "favoriteNum");
        }

        // Summing across the dt range merges each page's daily rows, and max(page_name) yields a
        // single name per group.
        wrapper.select("page_id as pageId", "max(page_name) as pageName", "sum(visit_count) as visitCount, sum(comment_num) as commentNum, sum(zan_num) as zanNum, sum(favorite_num) as favoriteNum");
        wrapper.groupBy("page_id");
        // page fills the passed Page object with records and the total, so that object is
        // returned.
        this.page(page, wrapper);
        return page;
    }

    @Override
    public List<WikiStatisticsPageDt> listPageStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        LambdaQueryWrapper<WikiStatisticsPageDt> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiStatisticsPageDt::getSpaceId, param.getSpaceId());
        // Both bounds are inclusive, so rows dated exactly on the start or end day are kept.
        wrapper.ge(WikiStatisticsPageDt::getDt, param.getStartDtRes());
        wrapper.le(WikiStatisticsPageDt::getDt, param.getEndDtRes());
        wrapper.eq(WikiStatisticsPageDt::getPageId, param.getPageId());
        return this.list(wrapper);
    }
}
