/*
 * Manages tags under /doc-wiki/wiki-tags by forwarding bound WikiTags objects, a bare id, a
 * NodeMoveParam or a space id to WikiTagsManager. Add echoes the submitted object back and list
 * returns the manager's view, while update, delete and changeParent return an empty success
 * result.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import com.telrevel.doc.data.repository.manage.param.NodeMoveParam;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.SpaceIdParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiTagsManager;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 标签
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/wiki-tags")
public class WikiTagsController {

	@Resource
	WikiTagsManager wikiTagsService;

	/**
	 * 新建
	 */
	@PostMapping(value = "/add")
	public Result<Object> add(WikiTags wikiTags) {
		// addTag receives the same instance that is returned next, so any fields it sets on the
		// object appear in the reply.
		wikiTagsService.addTag(wikiTags);
		return ApiResult.ok(wikiTags);
	}

	/**
	 * 更新
	 */
	@PostMapping(value = "/update")
	public Result<Object> update(WikiTags wikiTags) {
		wikiTagsService.updateTag(wikiTags);
		return ApiResult.ok();
	}

	/**
	 * 删除
	 */
	@PostMapping(value = "/delete")
	public Result<Object> delete(Long id) {
		// The id is bound as a bare request parameter; when it is absent it is null and is passed
		// to removeTagsBySpace as null.
		wikiTagsService.removeTagsBySpace(id);
		return ApiResult.ok();
	}

	/**
	 * 更新父节点
	 */
	@PostMapping(value = "/changeParent")
	public Result<Object> changeParent(NodeMoveParam param) {
		// The whole NodeMoveParam is handed to moveTagNode, and the client gets no updated tree
		// back.
		wikiTagsService.moveTagNode(param);
		return ApiResult.ok();
	}

	/**
	 * 列表
	 */
	@PostMapping(value = "/list")
	public Result<Object> list(SpaceIdParam param) {
		// Only spaceId is read from the request, and getTagSearchView's result is returned typed
		// as Object.
		return ApiResult.ok(wikiTagsService.getTagSearchView(param.getSpaceId()));
	}

}
