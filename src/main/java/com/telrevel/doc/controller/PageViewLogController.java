/*
 * Provides two paged views of page visit logs behind the Permission check. viewList and
 * userViewList take the same PageViewLogListParam filter and PageRequest, and differ only in which
 * service query they call. Both return PageViewLogVo rows rather than raw PageViewLog entities.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.PageViewLog;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageViewLogListParam;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.PageViewLogService;
import com.telrevel.doc.vo.PageViewLogVo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 访问日志CONTROLLER
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page-view-log")
public class PageViewLogController {
    
	@Resource
	PageViewLogService pageViewLogService;
	
	/**
	 * 获取访问日志列表
	 */
	@PostMapping("/list")
	public Result<List<PageViewLogVo>> viewList(PageViewLogListParam param, PageRequest<PageViewLog> pageRequest) {
		// The PageRequest is typed on the PageViewLog entity, while the rows come back as view
		// objects built by the service.
		return pageViewLogService.pageViewLogs(param, pageRequest);
	}
	
	/**
	 * 获取用户访问日志列表
	 */
	@PostMapping("/userViewList")
	public Result<List<PageViewLogVo>> userViewList(PageViewLogListParam param, PageRequest<PageViewLog> pageRequest) {
		return pageViewLogService.userViewList(param, pageRequest);
	}
}
