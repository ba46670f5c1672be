/*
 * Exposes three POST endpoints under /doc-wiki/page/comment that list, delete and update page
 * comments. Each one hands its bound form parameters straight to the injected
 * PageCommentWebService and returns that service's Result unchanged. The class-level Permission
 * annotation covers every endpoint here.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPageComment;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.upload.PageCommentWebService;
import com.telrevel.doc.api.vo.PageCommentVo;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面评论相关接口
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page/comment")
public class PageCommentController {
	private static Logger logger = LoggerFactory.getLogger(PageCommentController.class);
	@Resource
	PageCommentWebService wikiPageCommentWebService;

	@PostMapping("/list")
	public Result<List<PageCommentVo>> list(WikiPageComment pageComment) {
		return wikiPageCommentWebService.list(pageComment);
	}

	@PostMapping("/delete")
	public Result<Object> delete(IdParam entityParam) {
		// Only the id is taken from the bound IdParam; nothing else in the request reaches the
		// delete.
		return wikiPageCommentWebService.delete(entityParam.getId());
	}

	@PostMapping("/update")
	public Result<Object> update(WikiPageComment pageComment) {
		return wikiPageCommentWebService.update(pageComment);
	}
}
