package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFavorite;

/**
 * <p>
 * 页面收藏表 服务类
 * </p>
 *
 */
public interface WikiPageFavoriteManager extends IService<WikiPageFavorite> {

    /**
     * 根据页面ID查询收藏数
     */
    Integer countFavorites(Long pageId);
}
