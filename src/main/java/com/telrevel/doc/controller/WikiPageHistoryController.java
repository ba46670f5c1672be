/*
 * Exposes page-history endpoints under /doc-wiki/page/history and returns
 * WikiPageHistoryWebService's Result unchanged. Each handler unwraps its parameter object and
 * passes the values on. The list call pages through history by page id and page number, while
 * detail, delete and rollback each act on a single id taken from IdParam.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.param.UpdateHistoryDescParam;
import com.telrevel.doc.param.PageHistoryListParam;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.api.vo.PageHistoryVo;
import com.telrevel.doc.core.web.WikiPageHistoryWebService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面历史版本
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/page/history")
public class WikiPageHistoryController {

	private static Logger logger = LoggerFactory.getLogger(WikiPageHistoryController.class);

	@Resource
	WikiPageHistoryWebService wikiPageHistoryWebService;

	@PostMapping("/list")
	public Result<List<PageHistoryVo>> list(PageHistoryListParam param) {
		// pageNum goes through as sent, because the controller applies no default or range check.
		return wikiPageHistoryWebService.listHistory(param.getPageId(), param.getPageNum());
	}

	@PostMapping("/detail")
	public Result<Object> detail(IdParam param) {
		return wikiPageHistoryWebService.getHistoryDetail(param.getId());
	}

	@PostMapping("/delete")
	public Result<Object> delete(IdParam param) {
		return wikiPageHistoryWebService.deleteHistory(param.getId());
	}

	@PostMapping("/rollback")
	public Result<Object> rollback(IdParam param) {
		return wikiPageHistoryWebService.rollback(param.getId());
	}

	@PostMapping("/updateDesc")
	public Result<Object> updateDesc(UpdateHistoryDescParam param) {
		// Unlike the id-based handlers, this one forwards the whole parameter object.
		return wikiPageHistoryWebService.updateDesc(param);
	}

}
