package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;

/**
 * <p>
 * 页面内容表 服务类
 * </p>
 *
 */
public interface WikiPageContentManager extends IService<WikiPageContent> {

    /**
     * 获取页面草稿内容
     * @param id
     * @param userId
     * @return
     */
    WikiPageContent findPageContent(Long id, Long userId);

    /**
     * 获取内容文件信息
     * @param pageId
     * @param verId
     * @return
     */
    String getContentText(Long pageId, Long verId);

    /**
     * 获取版本内容文件信息
     * @param pageId
     * @param verId
     * @param versionId
     * @return
     */
    String getContentVersionText(Long pageId, Long verId, Integer versionId);

    /**
     * 清除草稿记录
     * @param pageId
     * @param userId
     */
    void clearPageContent(Long pageId, Long userId);

    /**
     * 保存内容文件信息
     * @param fileName
     * @param pageContent
     * @param draft
     */ 
    void writePageContent(String fileName, WikiPageContent pageContent, boolean draft);

    /**
     * 更新本地内容缓存
     */
    void refreshContentCache();
}
