/*
 * Exposes share-comment endpoints under /doc-wiki/share/comment that delegate to
 * WikiShareCommentManager to hide one comment, list comments with paging, and count them. list and
 * count both bind a WikiShareComment from the request and pass it as their query entity.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiShareCommentManager;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.ShareCommentVo;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分享评论管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/share/comment")
public class WikiShareCommentController {

    private static Logger logger = LoggerFactory.getLogger(WikiShareCommentController.class);

    @Resource
    WikiShareCommentManager wikiShareCommentService;

    @PostMapping("/processed")
    public Result<Object> processed(Long id) {
        // id is a plain Long with no annotation, so Spring binds it from an optional request
        // parameter named id and passes null when that parameter is absent.
        wikiShareCommentService.hideShareComment(id);
        return ApiResult.ok();
    }

    @PostMapping("/list")
    public Result<List<ShareCommentVo>> list(WikiShareComment wikiShareComment, PageRequest<WikiShareComment> pageRequest) {
        // The query entity and the PageRequest are filled from the same request parameters.
        return wikiShareCommentService.listShareComments(wikiShareComment, pageRequest);
    }

    @PostMapping("/count")
    public Result<Long> count(WikiShareComment wikiShareComment) {
        // Uses the same kind of bound entity as list, but the result is a count with no paging.
        return wikiShareCommentService.countShareComments(wikiShareComment);
    }

}
