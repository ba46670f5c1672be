/*
 * Exposes template endpoints under /doc-wiki/page/template that call WikiPageTemplateManager and
 * wrap its plain return values in ApiResult.ok. As a result, success is reported whenever the
 * manager returns without throwing.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPageTemplate;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.param.PageIdParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiPageTemplateManager;
import com.telrevel.doc.vo.WikiPageTemplateVo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面模板管理
 *
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page/template")
public class WikiPageTemplateController {

    @Resource
    WikiPageTemplateManager wikiPageTemplateService;

    @PostMapping("/list")
    public Result<List<WikiPageTemplateVo>> list(WikiPageTemplate query) {
        List<WikiPageTemplateVo> list = wikiPageTemplateService.listTemplateOptions(query);
        return ApiResult.ok(list);
    }

	@PostMapping("/delete")
	public Result<Object> delete(IdParam param) {
        // Any return value from deleteTemplate is discarded, so the response carries no payload.
        wikiPageTemplateService.deleteTemplate(param.getId());
        return ApiResult.ok();
    }

    @PostMapping("/update")
    public Result<Object> update(WikiPageTemplate wikiPageTemplate) {
        // Whatever updateTemplate returns becomes the response payload.
        return ApiResult.ok(wikiPageTemplateService.updateTemplate(wikiPageTemplate));
    }

    @PostMapping("/detail")
    public Result<Object> detail(PageIdParam param) {
        // Looks a template up by pageId from PageIdParam, not by the id field that delete uses.
        return ApiResult.ok(wikiPageTemplateService.getTemplateDetail(param.getPageId()));
    }
}
