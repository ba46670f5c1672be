/*
 * Manages the wiki's custom components, restricted to the SYSTEM_MANAGE module through Permission.
 * Each endpoint binds a WikiCustomComponent from request parameters and delegates to
 * WikiCustomComponentManager. Where that manager returns a plain value instead of a Result, the
 * value is wrapped in ApiResult.ok.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiCustomComponent;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiCustomComponentManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Permission(module = "SYSTEM_MANAGE")
@RequestMapping("/doc-wiki/wiki-custom-component")
public class WikiCustomComponentController {
	
	@Resource
	WikiCustomComponentManager wikiCustomComponentService;
	
	@PostMapping("/update")
	public Result<Object> update(WikiCustomComponent component) {
		// The value addComponent returns becomes the data of the ok result.
		return ApiResult.ok(wikiCustomComponentService.addComponent(component));
	}
	
	@PostMapping("/delete")
	public Result<Object> delete(WikiCustomComponent component) {
		// Only the id is read from the bound component, and every other submitted field is
		// ignored.
		wikiCustomComponentService.deleteComponent(component.getId());
		return ApiResult.ok();
	}
	
	@PostMapping("/list")
	public Result<List<WikiCustomComponent>> list(WikiCustomComponent component, PageRequest<WikiCustomComponent> pageRequest) {
		// The bound component serves as the query filter, and listComponents supplies the Result
		// itself.
		return wikiCustomComponentService.listComponents(component, pageRequest);
	}
	
	@PostMapping("/detail")
	public Result<WikiCustomComponent> detail(WikiCustomComponent component) {
		return ApiResult.ok(wikiCustomComponentService.updateComponent(component));
	}
}
