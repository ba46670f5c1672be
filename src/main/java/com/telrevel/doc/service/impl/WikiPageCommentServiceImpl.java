/*
 * Exposes the generic MyBatis-Plus create, read, update, delete and paging methods for page
 * comments as a Spring service. It adds no behavior of its own.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.service.WikiPageCommentManager;
import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageCommentMapper;

import org.springframework.stereotype.Service;

@Service
public class WikiPageCommentServiceImpl extends ServiceImpl<WikiPageCommentMapper, WikiPageComment> implements WikiPageCommentManager {

}
