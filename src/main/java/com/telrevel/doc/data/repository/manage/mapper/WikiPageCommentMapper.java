/*
 * MyBatis-Plus mapper for WikiPageComment; BaseMapper supplies every method, and none are added
 * here.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;

public interface WikiPageCommentMapper extends BaseMapper<WikiPageComment> {
}
