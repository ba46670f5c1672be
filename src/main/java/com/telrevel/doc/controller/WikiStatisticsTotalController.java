/*
 * Serves statistics totals under /doc-wiki/statistics-total from WikiStatisticsTotalDtManager.
 * Both endpoints bind the same WikiStatisticsPageParam. One returns a single WikiStatisticsTotalDt
 * and the other a list, each wrapped in ApiResult.ok.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsTotalDt;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiStatisticsTotalDtManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/statistics-total")
public class WikiStatisticsTotalController {

    @Resource
    WikiStatisticsTotalDtManager wikiStatisticsTotalDtService;

    /**
     * 统计汇总
     */
    @PostMapping(value = "/yesterday")
    public Result<WikiStatisticsTotalDt> yesterday(WikiStatisticsPageParam param) {
        // The handler sets no date itself; which day's totals come back depends entirely on how
        // getTotalStatistics reads param.
        return ApiResult.ok(wikiStatisticsTotalDtService.getTotalStatistics(param));
    }

    /**
     * 统计列表
     */
    @PostMapping(value = "/list")
    public Result<List<WikiStatisticsTotalDt>> list(WikiStatisticsPageParam param) {
        // No separate PageRequest is bound here, so any paging values must travel inside
        // WikiStatisticsPageParam.
        return ApiResult.ok(wikiStatisticsTotalDtService.pageTotalStatistics(param));
    }

}
