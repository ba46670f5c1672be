/*
 * Inherits BaseMapper CRUD for WikiPageFavorite entities and adds no custom statements.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFavorite;

public interface WikiPageFavoriteMapper extends BaseMapper<WikiPageFavorite> {
}
