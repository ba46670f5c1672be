/*
 * Stores and reads one content row per space and page, holding published content, a draft in
 * edit_content, an HTML preview and search tokens derived from the page name and that preview.
 * Reads fetch only the column they need. writePageContent inserts or updates the row; on update it
 * also copies the new preview and tokens to pages of editor type 10 that quote this page.
 * clearPageContent promotes the draft into content. refreshContentCache backfills rows whose
 * search tokens are null, in id-ordered batches of ten.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageContentMapper;
import com.telrevel.doc.release.HtmlPreviewUtil;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.util.SearchTokenizer;
import org.apache.commons.collections4.CollectionUtils;
import com.telrevel.doc.util.NumberHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WikiPageContentServiceImpl extends ServiceImpl<WikiPageContentMapper, WikiPageContent> implements WikiPageContentManager {
    private static final Logger logger = LoggerFactory.getLogger(WikiPageContentServiceImpl.class);

    /**
     * Page service used to find pages quoting a given page and to look up page names for
     * tokenizing.
     */
    @Resource
    WikiPageManager wikiPageService;

    @Override
    public WikiPageContent findPageContent(Long spaceId, Long pageId) {
        LambdaQueryWrapper<WikiPageContent> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiPageContent::getSpaceId, spaceId);
        wrapper.eq(WikiPageContent::getPageId, pageId);
        // Assumes at most one row per space and page; MyBatis-Plus getOne throws when several rows
        // match.
        return this.getOne(wrapper);
    }
    @Override
    public String getContentText(Long spaceId, Long pageId) {
        LambdaQueryWrapper<WikiPageContent> wrapper = new LambdaQueryWrapper<>();
        // Only the content column is fetched, so the other fields of the returned entity are
        // empty.
        wrapper.select(WikiPageContent::getContent);
        wrapper.eq(WikiPageContent::getSpaceId, spaceId);
        wrapper.eq(WikiPageContent::getPageId, pageId);
        WikiPageContent pageContent = this.getOne(wrapper);
        if (pageContent == null) {
            return null;
        }
        return pageContent.getContent();
    }

    @Override
    public String getContentVersionText(Long spaceId, Long pageId, Integer versionType) {
        LambdaQueryWrapper<WikiPageContent> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiPageContent::getSpaceId, spaceId);
        wrapper.eq(WikiPageContent::getPageId, pageId);
        // Version types 3, 7 and 9 read the preview column; any other type reads the raw content,
        // e.g. 7 returns the preview and 1 returns content.
        if (NumberHelper.equalsAny(versionType, 3, 7, 9)) {
            wrapper.select(WikiPageContent::getPreview);
            WikiPageContent pageContent = this.getOne(wrapper);
            if (pageContent == null) {
                return null;
            }
            return pageContent.getPreview();
        } else {
            wrapper.select(WikiPageContent::getContent);
            WikiPageContent pageContent = this.getOne(wrapper);
            if (pageContent == null) {
                return null;
            }
            return pageContent.getContent();
        }
    }

    @Override
    public void clearPageContent(Long spaceId, Long pageId) {
        LambdaUpdateWrapper<WikiPageContent> updateWrapper = new LambdaUpdateWrapper<>();
        // Raw SQL promotes the draft in one statement: content takes edit_content's value and the
        // draft is cleared, so a row with no draft ends with null content.
        updateWrapper.setSql("content = edit_content, edit_content = null");
        updateWrapper.eq(WikiPageContent::getSpaceId, spaceId);
        updateWrapper.eq(WikiPageContent::getPageId, pageId);
        this.update(updateWrapper);
    }

    @Override
    public void writePageContent(String name, WikiPageContent pageContent, boolean isEdit) {
        // In edit mode the incoming text is stored as the draft and content is nulled on the
        // entity before it is written.
        if (isEdit) {
            pageContent.setEditContent(pageContent.getContent());
            pageContent.setContent(null);
        }
        LambdaQueryWrapper<WikiPageContent> contentWrapper = new LambdaQueryWrapper<>();
        contentWrapper.select(WikiPageContent::getId);
        contentWrapper.eq(WikiPageContent::getSpaceId, pageContent.getSpaceId());
        contentWrapper.eq(WikiPageContent::getPageId, pageContent.getPageId());
        // Only the id is fetched, enough to choose between insert and update.
        WikiPageContent dbContent = this.getOne(contentWrapper);
        // The preview is rebuilt first because the next line tokenizes the rebuilt preview, not
        // the caller's raw one.
        pageContent.setPreview(HtmlPreviewUtil.buildPreview(pageContent.getPreview()));
        pageContent.setSearchContent(SearchTokenizer.segmentForSearchTokens(name, pageContent.getPreview()));
        if (null == dbContent) {
            this.save(pageContent);
        } else {
            // Reusing the stored id makes updateById target the existing row instead of inserting
            // a duplicate.
            pageContent.setId(dbContent.getId());
            this.updateById(pageContent);
            // 查询是否有关联的页面
            LambdaQueryWrapper<WikiPage> pageLambdaQuery = new LambdaQueryWrapper<>();
            pageLambdaQuery.eq(WikiPage::getQuotePageId, pageContent.getPageId());
            // Only quoting pages whose editor type is 10 are refreshed; the first save of a page
            // propagates nothing.
            pageLambdaQuery.eq(WikiPage::getEditorType, 10);
            pageLambdaQuery.select(WikiPage::getId);
            List<WikiPage> quotePagesList = wikiPageService.list(pageLambdaQuery);
            if (CollectionUtils.isNotEmpty(quotePagesList)) {
                List<Long> pageIdList = quotePagesList.stream().map(WikiPage::getId).collect(Collectors.toList());
                // 更新引用到的数据
                LambdaUpdateWrapper<WikiPageContent> updateWrapper = new LambdaUpdateWrapper<>();
                // Quoting pages receive this page's preview and search tokens, but not its content
                // or draft.
                updateWrapper.set(WikiPageContent::getPreview, pageContent.getPreview());
                updateWrapper.set(WikiPageContent::getSearchContent, pageContent.getSearchContent());
                updateWrapper.in(WikiPageContent::getPageId, pageIdList);
                this.update(updateWrapper);
            }
        }
    }

    @Override
    public void refreshContentCache() {
        logger.info("start compute search tokens for page content");
        LambdaQueryWrapper<WikiPageContent> countWrapper = new LambdaQueryWrapper<>();
        countWrapper.isNull(WikiPageContent::getSearchContent);
        // The count only sizes the progress log; the loop ends when a batch comes back empty.
        long count = this.count(countWrapper);
        if (count <= 0) {
            return;
        }
        // Keyset cursor: each batch takes rows with id above the last id seen, so a row whose
        // update still leaves its tokens null is not fetched again.
        long currentId = 0L;
        // Rounds up to whole batches of ten, e.g. a count of 25 gives (25 + 9) / 10 = 3.
        long pageCount = (count + 9) / 10;
        // The bound only caps the loop; the normal exit is the empty-batch break.
        for (int i = 0; i < 100000000; i++) {
            LambdaQueryWrapper<WikiPageContent> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.select(WikiPageContent::getId, WikiPageContent::getPageId, WikiPageContent::getPreview);
            queryWrapper.gt(WikiPageContent::getId, currentId);
            queryWrapper.isNull(WikiPageContent::getSearchContent);
            queryWrapper.orderByAsc(WikiPageContent::getId);
            queryWrapper.last("limit 10");
            List<WikiPageContent> contentList = this.list(queryWrapper);
            if (CollectionUtils.isEmpty(contentList)) {
                break;
            }
            // 查询 page name
            List<Long> pageIdList = contentList.stream().map(WikiPageContent::getPageId).distinct().collect(Collectors.toList());
            LambdaQueryWrapper<WikiPage> pageWrapper = new LambdaQueryWrapper<>();
            pageWrapper.select(WikiPage::getId, WikiPage::getName);
            pageWrapper.in(WikiPage::getId, pageIdList);
            // A content row whose page is not found gets a null name passed to the tokenizer.
            Map<Long, String> pageNameMap = wikiPageService.list(pageWrapper).stream()
                    .collect(Collectors.toMap(WikiPage::getId, WikiPage::getName));
            for (WikiPageContent pageContent : contentList) {
                currentId = Math.max(currentId, pageContent.getId());
                String pageName = pageNameMap.get(pageContent.getPageId());
                // The update entity carries only id, preview and search content.
                WikiPageContent updateContent = new WikiPageContent();
                updateContent.setId(pageContent.getId());
                updateContent.setPreview(HtmlPreviewUtil.buildPreview(pageContent.getPreview()));
                updateContent.setSearchContent(SearchTokenizer.segmentForSearchTokens(pageName, pageContent.getPreview()));
                this.updateById(updateContent);
            }
            // Logs batches 0, 10, 20 and so on, shown one-based, so the first line reads "1 /
            // pageCount".
            if (i % 10 == 0) {
                logger.info("compute search tokens for page content, page: {} / {}, id: {}", i + 1, pageCount, currentId);
            }
        }
        logger.info("compute search tokens for page content over");
    }
}
