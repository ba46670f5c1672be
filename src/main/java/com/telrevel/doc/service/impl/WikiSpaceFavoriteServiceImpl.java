package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceFavorite;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceFavoriteMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 知识库收藏表 服务实现类
 * </p>
 *
 */
@Service
public class WikiSpaceFavoriteServiceImpl extends ServiceImpl<WikiSpaceFavoriteMapper, WikiSpaceFavorite> implements com.telrevel.doc.service.WikiSpaceFavoriteManager {

}
