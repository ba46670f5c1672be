/*
 * Manages version settings for wiki spaces and version records under /doc-wiki/version-control,
 * split over two injected services. Space-level configuration (getVersionControl,
 * updateVersionControl) goes to WikiVersionControlWebService. Listing, creating and updating
 * WikiVersionControl rows goes to WikiVersionControlManager. The write handlers drop the service
 * result and return an empty success.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.SpaceVersionControlParam;
import com.telrevel.doc.openapi.param.VersionListParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiVersionControlManager;
import com.telrevel.doc.upload.WikiVersionControlWebService;
import com.telrevel.doc.api.vo.SpaceVersionControlVo;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/version-control")
public class WikiVersionControlController {

	private static Logger logger = LoggerFactory.getLogger(WikiVersionControlController.class);

	/**
	 * This manager handles individual WikiVersionControl records: list, create and update.
	 */
	@Resource
	WikiVersionControlManager wikiVersionControlService;
	/**
	 * This service handles the per-space version configuration carried by
	 * SpaceVersionControlParam.
	 */
	@Resource
	WikiVersionControlWebService wikiVersionControlWebService;

	/**
	 * 获取版本配置
	 */
	@PostMapping(value = "/getVersionControl")
	public Result<SpaceVersionControlVo> getVersionControl(SpaceVersionControlParam param) {
		// The configuration is read through the web service and returned as a
		// SpaceVersionControlVo.
		return ApiResult.ok(wikiVersionControlWebService.getVersionControl(param));
	}

	/**
	 * 更新版本配置
	 */
	@PostMapping(value = "/updateVersionControl")
	public Result<WikiSpace> updateVersionControl(SpaceVersionControlParam param) {
		wikiVersionControlWebService.updateVersionControl(param);
		// The reply body is empty even though the method is declared with a WikiSpace result type.
		return ApiResult.ok();
	}

	/**
	 * 列表
	 */
	@PostMapping(value = "/list")
	public Result<List<WikiVersionControl>> list(VersionListParam param) {
		// Filtering comes from VersionListParam alone; no separate PageRequest is bound.
		return ApiResult.ok(wikiVersionControlService.listVersionsByQuery(param));
	}

	/**
	 * 创建
	 */
	@PostMapping(value = "/create")
	public Result<Object> create(WikiVersionControl wikiVersionControl) {
		// addVersionControl's outcome is not passed back, so the client learns nothing of the
		// stored record.
		wikiVersionControlService.addVersionControl(wikiVersionControl);
		return ApiResult.ok();
	}

	/**
	 * 更新
	 */
	@PostMapping(value = "/update")
	public Result<Object> update(WikiVersionControl wikiVersionControl) {
		// Record updates go to the manager's updateVersionControl, a separate method from the web
		// service's updateVersionControl used for space configuration above.
		wikiVersionControlService.updateVersionControl(wikiVersionControl);
		return ApiResult.ok();
	}

}
