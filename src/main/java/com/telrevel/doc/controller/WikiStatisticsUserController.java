/*
 * Serves per-user statistics under /doc-wiki/statistics-user from WikiStatisticsUserDtManager.
 * Both endpoints take WikiStatisticsPageParam and return WikiStatisticsUserDt lists wrapped in
 * ApiResult.ok, one from the paged query and one from the trend query.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsUserDt;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiStatisticsUserDtManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/statistics-user")
public class WikiStatisticsUserController {

    @Resource
    WikiStatisticsUserDtManager wikiStatisticsUserDtService;

    /**
     * 统计列表
     */
    @PostMapping(value = "/list")
    public Result<List<WikiStatisticsUserDt>> list(WikiStatisticsPageParam param) {
        // Paging values, if any, come from WikiStatisticsPageParam, since no PageRequest is bound
        // alongside it.
        return ApiResult.ok(wikiStatisticsUserDtService.pageUserStatistics(param));
    }

    /**
     * 趋势列表
     */
    @PostMapping(value = "/listTrend")
    public Result<List<WikiStatisticsUserDt>> listTrend(WikiStatisticsPageParam param) {
        // The trend list uses listUserStatistics with the same parameter type, so one request
        // shape serves both endpoints.
        return ApiResult.ok(wikiStatisticsUserDtService.listUserStatistics(param));
    }

}
