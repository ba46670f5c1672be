package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceFavorite;

/**
 * <p>
 * 空间收藏表 服务类
 * </p>
 *
 */
public interface WikiSpaceFavoriteManager extends IService<WikiSpaceFavorite> {

}
