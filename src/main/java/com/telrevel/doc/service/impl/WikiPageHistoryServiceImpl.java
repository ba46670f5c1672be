/*
 * Keeps history snapshots of wiki pages. pageHistories pages through matching records newest
 * first. createHistorySnapshot copies a page's name and gzip-compressed content and preview into a
 * new record and saves it through addHistory, which inserts when the id is null, stamping the
 * current user as creator, and otherwise updates. deleteHistory removes a record by id and fails
 * if it does not exist.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.util.ZipUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiPageHistory;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageHistoryMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiPageHistoryManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.assertion.AssertionException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiPageHistoryServiceImpl extends ServiceImpl<WikiPageHistoryMapper, WikiPageHistory> implements WikiPageHistoryManager {
    private static Logger logger = LoggerFactory.getLogger(WikiPageHistoryServiceImpl.class);
    @Override
    public IPage<WikiPageHistory> pageHistories(WikiPageHistory wikiPageHistory, PageRequest<WikiPageHistory> pageParam) {
        // The record's non-null fields (e.g. pageId, delFlag) are the query conditions.
        QueryWrapper<WikiPageHistory> queryWrapper = new QueryWrapper<>(wikiPageHistory);
        LambdaQueryWrapper<WikiPageHistory> lambdaQuery = queryWrapper.lambda();
        // Newest records first, by descending id.
        lambdaQuery.orderByDesc(WikiPageHistory::getId);
        return this.page(pageParam.toPage(), lambdaQuery);
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiPageHistory addHistory(WikiPageHistory wikiPageHistory) {
        DocUserDetails user = UserContext.getCurrentUser();
        // A null id means insert, stamped with the current user; otherwise it is a plain update
        // and the creator fields are left as given.
        if (wikiPageHistory.getId() == null) {
            wikiPageHistory.setCreateUserId(user.getUserId());
            wikiPageHistory.setCreateUserName(user.getUsername());
            this.save(wikiPageHistory);
        } else {
            this.updateById(wikiPageHistory);
        }
        return wikiPageHistory;
    }
    @Override
    @Transactional(rollbackFor = Exception.class)
    public WikiPageHistory createHistorySnapshot(Long userId, WikiPage wikiPage, WikiPageContent pageContent) {
        WikiPageHistory wikiPageHistory = new WikiPageHistory();
        wikiPageHistory.setName(wikiPage.getName());
        wikiPageHistory.setPageId(wikiPage.getId());
        wikiPageHistory.setCreateTime(new Date());
        wikiPageHistory.setDelFlag(0);
        // Content and preview are stored gzip-compressed from their UTF-8 bytes; blank values stay
        // unset.
        if (StringUtils.isNotBlank(pageContent.getContent())) {
            wikiPageHistory.setContent(ZipUtil.gzip(pageContent.getContent(), StandardCharsets.UTF_8.name()));
        }
        if (StringUtils.isNotBlank(pageContent.getPreview())) {
            wikiPageHistory.setPreview(ZipUtil.gzip(pageContent.getPreview(), StandardCharsets.UTF_8.name()));
        }
        // Creator fields are set inside addHistory from the current user, and the call runs within
        // this method's transaction.
        this.addHistory(wikiPageHistory);
        return wikiPageHistory;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteHistory(Long id) {
        WikiPageHistory history = this.getById(id);
        // A missing id raises AssertionException with RECORD_NOT_FOUND instead of doing nothing.
        if (history == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        this.removeById(id);
    }
}
