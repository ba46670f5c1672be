/*
 * Reads per-user, per-day statistics of a wiki space once the space is found and canEditData
 * allows access for its creator; otherwise it throws NO_VIEW_PERMISSION_FOR_SPACE_STATS. The paged
 * query sums each user's daily rows in a date range into one row per user, covering both the plain
 * and the received counters. It then relabels the row for user id 0 with the OPEN_DOC_ACCESS
 * message. The list query returns the raw daily rows filtered by user id.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsUserDt;
import com.telrevel.doc.data.repository.manage.mapper.WikiStatisticsUserDtMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiStatisticsUserDtManager;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@SuppressWarnings("Duplicates")
@Service
public class WikiStatisticsUserDtServiceImpl extends ServiceImpl<WikiStatisticsUserDtMapper, WikiStatisticsUserDt> implements WikiStatisticsUserDtManager {
    @Resource
    UserDataAuthService userDataAuthService;
    @Resource
    WikiSpaceManager wikiSpaceService;

    @Override
    public IPage<WikiStatisticsUserDt> pageUserStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        // A missing space is rejected with the same error as a denied user, before any statistics
        // are read.
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        // true requests a count query, so the page reports how many grouped users matched.
        IPage<WikiStatisticsUserDt> page = new Page<>(param.getPageNum(), param.getPageSize(), true);
        QueryWrapper<WikiStatisticsUserDt> wrapper = new QueryWrapper<>();
        wrapper.eq("space_id", param.getSpaceId());
        wrapper.ge("dt", param.getStartDtRes());
        // ge and le make both date bounds inclusive.
        wrapper.le("dt", param.getEndDtRes());
        if (param.isNeedOrderBy()) {
            boolean asc = param.isSortAsc();
            // Sort keys are the aliases produced by the select below. Each clause is added only
            // when isOrderBy accepts its name, all in the same direction.
            wrapper.orderBy(param.isOrderBy("createPageNum"), asc, "createPageNum");
            wrapper.orderBy(param.isOrderBy("updatePageNum"), asc, "updatePageNum");
            wrapper.orderBy(param.isOrderBy("visitCount"), asc, "visitCount");
            wrapper.orderBy(param.isOrderBy("zanNum"), asc, "zanNum");
            wrapper.orderBy(param.isOrderBy("favoriteNum"), asc, "favoriteNum");
            wrapper.orderBy(param.isOrderBy("commentNum"), asc, "commentNum");
            wrapper.orderBy(param.isOrderBy("receivedVisitCount"), asc, "receivedVisitCount");
            wrapper.orderBy(param.isOrderBy("receivedZanNum"), asc, "receivedZanNum");
            wrapper.orderBy(param.isOrderBy("receivedFavoriteNum"), asc, "receivedFavoriteNum");
            wrapper.orderBy(param.isOrderBy("receivedCommentNum"), asc, "receivedCommentNum");
        }
        // Each sum adds one counter over every day in the range for a user. max(user_name) gives a
        // single name per group because user_name is not in the group by.
        wrapper.select("user_id as userId", "max(user_name) as userName", "sum(create_page_num) as createPageNum, sum(update_page_num) as updatePageNum, sum(visit_count) as visitCount, sum(zan_num) as zanNum, sum(favorite_num) as favoriteNum, sum(comment_num) as commentNum, sum(received_visit_count) as receivedVisitCount, sum(received_zan_num) as receivedZanNum, sum(received_favorite_num) as receivedFavoriteNum, sum(received_comment_num) as receivedCommentNum");
        wrapper.groupBy("user_id");
        this.page(page, wrapper);
        // The message lookup is skipped when the page has no records, since nothing would use it.
        if (CollectionUtils.isNotEmpty(page.getRecords())) {
            String openDoc = MessageUtil.getMessage(ErrorMessage.OPEN_DOC_ACCESS);
            page.getRecords().forEach(dt -> {
                // The row for user id 0 is shown under the OPEN_DOC_ACCESS message instead of its
                // stored name. Objects.equals also copes with a null userId without throwing.
                if (Objects.equals(dt.getUserId(), 0L)) {
                    dt.setUserName(openDoc);
                }
            });
        }
        return page;
    }

    @Override
    public List<WikiStatisticsUserDt> listUserStatistics(WikiStatisticsPageParam param) {
        WikiSpace wikiSpace = wikiSpaceService.getById(param.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canEditData(param.getSpaceId(), wikiSpace.getCreateUserId())) {
            // 只有space的所有者能够查看统计信息
            throw new AssertionException(ErrorMessage.NO_VIEW_PERMISSION_FOR_SPACE_STATS);
        }
        LambdaQueryWrapper<WikiStatisticsUserDt> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiStatisticsUserDt::getSpaceId, param.getSpaceId());
        // Both bounds are inclusive, so a dt equal to either one is kept.
        wrapper.ge(WikiStatisticsUserDt::getDt, param.getStartDtRes());
        wrapper.le(WikiStatisticsUserDt::getDt, param.getEndDtRes());
        wrapper.eq(WikiStatisticsUserDt::getUserId, param.getUserId());
        return this.list(wrapper);
    }
}
