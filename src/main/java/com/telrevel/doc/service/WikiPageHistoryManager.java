package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiPageHistory;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * 页面历史表 服务类
 * </p>
 *
 */
public interface WikiPageHistoryManager extends IService<WikiPageHistory> {

    /**
     * 分页查询页面历史
     */
    IPage<WikiPageHistory> pageHistories(WikiPageHistory record, PageRequest<WikiPageHistory> pageRequest);

    /**
     * 新增页面历史
     */
    WikiPageHistory addHistory(WikiPageHistory record);

    /**
     * 创建页面历史记录
     * @param pageVerId 版本ID
     * @param wikiPage WikiPage
     * @param content 历史内容数据
     * @return WikiPageHistory
     */
    WikiPageHistory createHistorySnapshot(Long pageVerId, WikiPage wikiPage, WikiPageContent content);

    /**
     * 删除页面历史
     */
    void deleteHistory(Long id);
}
