/*
 * Serves page visit statistics under /doc-wiki/statistics-page. Both endpoints take the same
 * WikiStatisticsPageParam, call different queries on WikiStatisticsPageDtManager, and wrap the
 * returned list in an ok Result.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsPageDt;
import com.telrevel.doc.service.WikiStatisticsPageDtManager;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面访问统计
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/statistics-page")
public class WikiStatisticsPageController {

    @Resource
    WikiStatisticsPageDtManager wikiStatisticsPageDtService;

    /**
     * 页面统计列表
     */
    @PostMapping("/list")
    public Result<List<WikiStatisticsPageDt>> list(WikiStatisticsPageParam param) {
        // Backed by pagePageStatistics, while listTrend below takes the same param type but calls
        // listPageStatistics.
        return ApiResult.ok(wikiStatisticsPageDtService.pagePageStatistics(param));
    }

    /**
     * 页面访问趋势
     */
    @PostMapping("/listTrend")
    public Result<List<WikiStatisticsPageDt>> listTrend(WikiStatisticsPageParam param) {
        // The manager's list is wrapped unchanged, with no checks on the param in this method.
        return ApiResult.ok(wikiStatisticsPageDtService.listPageStatistics(param));
    }

}
