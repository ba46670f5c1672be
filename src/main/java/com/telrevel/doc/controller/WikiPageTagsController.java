/*
 * Provides one endpoint that creates page tags from the bound CreatePageTagParam and answers with
 * an empty success result.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.param.CreatePageTagParam;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiPageTagsManager;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面标签管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/wiki-page-tags")
public class WikiPageTagsController {

    @Resource
    WikiPageTagsManager wikiPageTagsService;

    @PostMapping("/update")
    public Result<Object> update(CreatePageTagParam param) {
        // ApiResult.ok() is reached only if createPageTags returns normally. An exception from it
        // propagates out of the handler instead.
        wikiPageTagsService.createPageTags(param);
        return ApiResult.ok();
    }

}
