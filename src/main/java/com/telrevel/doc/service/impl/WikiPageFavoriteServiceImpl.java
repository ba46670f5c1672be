/*
 * Reports whether the current user has favorited a page, returning 1 when that user's favorite row
 * has flag 1 and 0 otherwise.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFavorite;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageFavoriteMapper;
import com.telrevel.doc.service.WikiPageFavoriteManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class WikiPageFavoriteServiceImpl extends ServiceImpl<WikiPageFavoriteMapper, WikiPageFavorite> implements WikiPageFavoriteManager {
    @Override
    public Integer countFavorites(Long pageId) {
        // The query is scoped to the user in the request's user context, so other users' favorites
        // never count.
        DocUserDetails user = UserContext.getCurrentUser();
        LambdaQueryWrapper<WikiPageFavorite> lambdaQuery = new LambdaQueryWrapper<>();
        lambdaQuery.eq(WikiPageFavorite::getPageId, pageId);
        lambdaQuery.eq(WikiPageFavorite::getUserId, user.getUserId());
        lambdaQuery.select(WikiPageFavorite::getFavorite);
        // Expects at most one row per page and user; a missing row or any flag other than 1 yields
        // 0.
        WikiPageFavorite favorite = this.getOne(lambdaQuery);
        // 是否自己收藏的
        return favorite != null && Objects.equals(favorite.getFavorite(), 1) ? 1 : 0;
    }
}
