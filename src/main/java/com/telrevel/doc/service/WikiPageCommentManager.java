package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;

/**
 * <p>
 * 页面评论表 服务类
 * </p>
 *
 */
public interface WikiPageCommentManager extends IService<WikiPageComment> {

}
