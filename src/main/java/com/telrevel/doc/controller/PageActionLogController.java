/*
 * Serves the paged list of page action log records behind the Permission check. Filter fields are
 * bound from request parameters onto a PageActionLog and passed with the page request to the log
 * service.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.PageActionLog;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.PageActionLogService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面操作日志CONTROLLER
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page-action-log")
public class PageActionLogController {

	@Resource
	PageActionLogService pageActionLogService;

	/**
	 * 获取页面操作日志列表
	 *
	 * @param pageViewLog 查询条件
	 * @param pageRequest 分页数据
	 * @return 分页列表
	 */
	@PostMapping("/list")
	public Result<List<PageActionLog>> viewList(PageActionLog pageViewLog, PageRequest<PageActionLog> pageRequest) {
		// Both bound objects reach the service unchanged, and its Result, holding the page of
		// records, is returned as is.
		return pageActionLogService.pageActionLogs(pageViewLog, pageRequest);
	}
}
