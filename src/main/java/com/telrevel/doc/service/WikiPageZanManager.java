package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageZan;

/**
 * <p>
 * 页面赞表 服务类
 * </p>
 *
 */
public interface WikiPageZanManager extends IService<WikiPageZan> {

    /**
     * 添加点赞数
     * @param wikiPageZan
     */
    void addZan(WikiPageZan wikiPageZan);

    /**
     * 根据页面pageId查询点赞数
     * @param pageId 页面ID
     * @return 点赞数
     */
    Integer countZan(Long pageId);
}
