/*
 * Keeps an AI knowledge base in step with wiki spaces and their pages, through the localAiSearch
 * backend. A whole-space sync starts in syncWholeSpace, where syncWholeSpaceValidate claims the
 * space with a cache entry holding an AiSyncStatus. syncWholeSpaceSync then deletes the old
 * knowledge base, creates a new one and stores its id on the space. Next it converts each eligible
 * page to bytes and uploads it, and counts progress on that same status object. The cache entry is
 * removed when the run ends. Single pages go through uploadFile. Each step returns early when the
 * backend is inactive, and most failures are logged instead of thrown.
 */
package com.telrevel.doc.ai.chat;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.ai.chat2.AiSyncStatus;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.vo.UploadOriginFileVo;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.MarkdownConverter;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.parser.FileTextExtractor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AiSyncService {
    private static Logger logger = LoggerFactory.getLogger(AiSyncService.class);
    @Resource
    WikiPageMapper wikiPageMapper;
    @Resource
    WikiSpaceManager wikiSpaceService;
    @Resource
    WikiPageContentManager wikiPageContentService;
    /**
     * Backend for knowledge base and file operations; the entry points check isActive or
     * isNotActive on it before doing any work.
     */
    @Resource
    AiChatService2 localAiSearch;

    /**
     * Creates a knowledge base for the space and records its id on the space row; returns null
     * when the backend is inactive or when creation or the update fails, which syncWholeSpaceSync
     * takes as the signal to stop.
     */
    private String createSpaceSync(Long spaceId) {
        String aiKbId = null;
        if (localAiSearch.isActive()) {
            try {
                aiKbId = localAiSearch.createSpace(spaceId);
                // A fresh entity with only id and aiKbId set, so with MyBatis-Plus's default
                // strategy of skipping null fields the update writes just the knowledge base id.
                WikiSpace wikiSpace = new WikiSpace();
                wikiSpace.setId(spaceId);
                wikiSpace.setAiKbId(aiKbId);
                wikiSpaceService.updateById(wikiSpace);
            } catch (Exception e) {
                logger.error("AI知识库创建失败：{}", e.getMessage());
                return null;
            }
        }
        return aiKbId;
    }

    /**
     * Does nothing for a blank id or an inactive backend; a failed delete is logged and not
     * rethrown, so callers carry on.
     */
    public void deleteSpace(String aiKbId) {
        if (localAiSearch.isActive() && StringUtils.isNotBlank(aiKbId)) {
            try {
                localAiSearch.deleteSpace(aiKbId);
            } catch (Exception e) {
                logger.error("AI知识库删除失败：{}", e.getMessage());
            }
        }
    }

    /**
     * Runs on Spring's async executor when called through the bean proxy, so the caller does not
     * wait; the work itself is in uploadFileSync, which the whole-space loop also calls directly.
     */
    @Async
    public void uploadFile(Long pageId, String aiKbId, Integer editorType, String name, String fileExtension, byte[] bytes) {
        if (localAiSearch.isNotActive()) {
            return;
        }
        uploadFileSync(pageId, aiKbId, editorType, name, fileExtension, bytes);
    }

    private void uploadFileSync(Long pageId, String aiKbId, Integer editorType, String name, String fileExtension, byte[] bytes) {
        if (localAiSearch.isNotActive()) {
            return;
        }
        // Empty bytes are what pageOriginContentToBytes returns for blank content, unsupported
        // file types or failed downloads, so such pages are skipped here without an upload.
        if (StringUtils.isBlank(aiKbId) || ArrayUtils.isEmpty(bytes)) {
            return;
        }
        try {
            String fileName = getFileName(editorType, name, fileExtension);
            String aiPageId = localAiSearch.uploadFile(aiKbId, fileName, pageId, bytes);
            // The backend's page id is saved on the page row by a partial update; a null id leaves
            // the row untouched.
            if (aiPageId != null) {
                WikiPage wikiPageParam = new WikiPage();
                wikiPageParam.setId(pageId);
                wikiPageParam.setAiPageId(aiPageId);
                wikiPageMapper.updateById(wikiPageParam);
            }
        } catch (Exception e) {
            logger.error("AI内容推送失败：{}", e.getMessage());
        }
    }

    /**
     * Builds the upload file name from the page name and an extension chosen by editorType, e.g.
     * name "Plan" with type 3 gives "Plan.csv". Type 5 keeps its stored extension: "report.pdf"
     * with "pdf" stays as is, "report" becomes "report.pdf". Any type not listed gives null. The
     * listed types are the same ones the page query in syncWholeSpaceSync filters on.
     */
    private String getFileName(Integer editorType, String name, String fileExtension) {
        String fileName = null;
        if (Objects.equals(editorType, 1)) {
            fileName = name + ".md";
        } else if (Objects.equals(editorType, 2)) {
            fileName = name + ".md";
        } else if (Objects.equals(editorType, 3)) {
            fileName = name + ".csv";
        } else if (Objects.equals(editorType, 5)) {
            fileName = name;
            if (!name.endsWith("." + fileExtension)) {
                fileName = name + "." + fileExtension;
            }
        } else if (Objects.equals(editorType, 6)) {
            fileName = name + ".txt";
        } else if (Objects.equals(editorType, 7)) {
            fileName = name + ".md";
        } else if (Objects.equals(editorType, 9)) {
            fileName = name + ".txt";
        }
        return fileName;
    }

    /**
     * While a sync holds the space, this returns the cached status object that the running sync is
     * updating, so callers see live progress. Otherwise it returns a fresh status with
     * synchronizing false and the space's current aiKbId. A null spaceId yields that fresh status
     * without a lookup.
     */
    public AiSyncStatus syncWholeSpaceStatus(Long spaceId) {
        AiSyncStatus aiSyncStatus = new AiSyncStatus();
        aiSyncStatus.setSynchronizing(false);
        if (spaceId == null) {
            return aiSyncStatus;
        }
        AiSyncStatus aiSyncStatusCache = CacheHelper.get("AI_SPACE_SYNC_STATUS_" + spaceId, AiSyncStatus.class);
        if (aiSyncStatusCache != null) {
            return aiSyncStatusCache;
        }
        WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
        if (wikiSpace != null) {
            aiSyncStatus.setAiKbId(wikiSpace.getAiKbId());
        }
        return aiSyncStatus;
    }

    /**
     * synchronized on this service instance so the check and the put of the cache entry cannot
     * interleave, which makes the entry act as a per-space lock. With isWriteCache true a success
     * claims the space and hands back the status object that will track progress; with false it
     * only checks.
     */
    public synchronized ApiResult<AiSyncStatus> syncWholeSpaceValidate(Long spaceId, boolean isWriteCache) {
        if (localAiSearch.isNotActive()) {
            return ApiResult.warn(ErrorMessage.AI_SERVICE_NOT_ENABLED);
        }
        AiSyncStatus aiSyncStatusCache = CacheHelper.get("AI_SPACE_SYNC_STATUS_" + spaceId, AiSyncStatus.class);
        if (aiSyncStatusCache != null) {
            logger.error("当前空间正在同步，请等待~");
            return ApiResult.warn(ErrorMessage.SPACE_SYNC_IN_PROGRESS);
        }
        if (isWriteCache) {
            AiSyncStatus aiSyncStatus = new AiSyncStatus();
            CacheHelper.put("AI_SPACE_SYNC_STATUS_" + spaceId, aiSyncStatus);
            return ApiResult.ok(aiSyncStatus);
        }
        return ApiResult.ok();
    }

    @Async
    public void syncWholeSpace(Long spaceId, String domainUri) {
        // When the backend is off or another sync holds the space, this returns without touching
        // the cache entry it does not own.
        ApiResult<AiSyncStatus> validateResult = syncWholeSpaceValidate(spaceId, true);
        if (!validateResult.isOk()) {
            return;
        }
        // Exceptions from the sync are caught here so that the remove below runs and frees the
        // space for the next sync.
        try {
            syncWholeSpaceSync(spaceId, domainUri, validateResult.getData());
        } catch (Exception e) {
            logger.error("AI同步知识库失败：{}", e.getMessage());
        }
        CacheHelper.remove("AI_SPACE_SYNC_STATUS_" + spaceId);
    }

    /**
     * Blank content gives an empty array; type 1 content is converted from HTML to Markdown first,
     * and every other type is encoded as UTF-8 unchanged.
     */
    public byte[] pageContentToBytes(Integer editorType, String pageContent) {
        if (StringUtils.isBlank(pageContent)) {
            return new byte[0];
        }
        if (Objects.equals(editorType, 1)) {
            pageContent = MarkdownConverter.htmlToMarkdown(pageContent);
        }
        return pageContent.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Like pageContentToBytes, except that type 5 content is JSON describing an uploaded file. Its
     * URL is resolved against domainUri and the file is downloaded. An extension outside
     * allowedExtNameSet or a failed download returns an empty array, which uploadFileSync then
     * skips.
     */
    public byte[] pageOriginContentToBytes(Integer editorType, String pageContent, String domainUri) {
        if (StringUtils.isBlank(pageContent)) {
            return new byte[0];
        }
        byte[] bytes;
        if (Objects.equals(editorType, 1)) {
            pageContent = MarkdownConverter.htmlToMarkdown(pageContent);
            bytes = pageContent.getBytes(StandardCharsets.UTF_8);
        } else if (Objects.equals(editorType, 5)) {
            UploadOriginFileVo uploadOriginFileVo = JSON.parseObject(pageContent, UploadOriginFileVo.class);
            if (!AiChatService2.allowedExtNameSet.contains(uploadOriginFileVo.getFileType())) {
                return new byte[0];
            }
            try {
                String url = ProtectedContentUtils.getFullUrl(uploadOriginFileVo.getUrl(), domainUri);
                bytes = HttpUtil.downloadBytes(url);
                // Text file types with a recorded charset are decoded with that charset and
                // re-encoded as UTF-8, so the upload is always UTF-8 text; other file types keep
                // their downloaded bytes.
                if (StringUtils.equalsAnyIgnoreCase(uploadOriginFileVo.getFileType(), FileTextExtractor.textFileSuffixs)
                        && uploadOriginFileVo.getCharset() != null) {
                    String utf8Str = new String(bytes, uploadOriginFileVo.getCharset());
                    bytes = utf8Str.getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                logger.error("下载文件失败：{}", e.getMessage());
                return new byte[0];
            }
        } else {
            bytes = pageContent.getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    /**
     * Rebuilds the space's knowledge base from scratch. A failed delete of the old one is
     * tolerated, but if creating the new one fails nothing is uploaded.
     */
    private void syncWholeSpaceSync(Long spaceId, String domainUri, AiSyncStatus aiSyncStatus) {
        if (localAiSearch.isNotActive()) {
            return;
        }
        WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
        if (StringUtils.isNotBlank(wikiSpace.getAiKbId())) {
            try {
                localAiSearch.deleteSpace(wikiSpace.getAiKbId());
            } catch (Exception e) {
                logger.error("AI知识库删除失败：{}", e.getMessage());
            }
        }
        String aiKbId = createSpaceSync(spaceId);
        if (aiKbId == null) {
            return;
        }
        // Fetches the space's pages that are not deleted and have a supported editor type,
        // selecting only the columns needed for naming and content lookup.
        LambdaQueryWrapper<WikiPage> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WikiPage::getDelFlag, 0);
        queryWrapper.eq(WikiPage::getSpaceId, spaceId);
        queryWrapper.in(WikiPage::getEditorType, 1, 2, 3, 5, 6, 7, 9);
        queryWrapper.select(WikiPage::getId, WikiPage::getSpaceId, WikiPage::getEditorType, WikiPage::getFileExtension, WikiPage::getUuid, WikiPage::getName);
        List<WikiPage> wikiPages = wikiPageMapper.selectList(queryWrapper);
        // The total is set before the loop so status readers can show progress as pageNum grows
        // toward it.
        aiSyncStatus.setPageNum(wikiPages.size());
        for (WikiPage wikiPage : wikiPages) {
            // Each page has its own try, so one failing page does not stop the rest of the space.
            try {
                String pageContent = wikiPageContentService.getContentVersionText(wikiPage.getSpaceId(), wikiPage.getId(), wikiPage.getEditorType());
                if (StringUtils.isNotBlank(pageContent)) {
                    byte[] bytes = pageOriginContentToBytes(wikiPage.getEditorType(), pageContent, domainUri);
                    uploadFileSync(wikiPage.getId(), aiKbId, wikiPage.getEditorType(), wikiPage.getName(), wikiPage.getFileExtension(), bytes);
                }
            } catch (Exception e) {
                logger.error("AI内容推送异常：{}", e.getMessage());
            }
            // Counted for every page, including skipped and failed ones, so the count reaches the
            // total when the loop ends.
            aiSyncStatus.addNum();
        }
    }
}
