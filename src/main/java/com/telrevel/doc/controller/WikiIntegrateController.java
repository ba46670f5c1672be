/*
 * Management endpoints for integration records under /doc-wiki/wiki-integrate, guarded by a
 * class-level Permission annotation naming SYSTEM_MANAGE and INTEGRATE_MANAGE. Each method binds
 * the request to a WikiIntegrate entity or to list and paging parameters, then hands it to the
 * injected WikiIntegrateManager. The two write endpoints do not pass on any outcome from the
 * manager and answer with a bare ok result.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.IntegrateListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.vo.WikiIntegrateVo;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库集成管理接口
 *
 */
@RestController
@RequestMapping("/doc-wiki/wiki-integrate")
@Permission(value = {"SYSTEM_MANAGE", "INTEGRATE_MANAGE"})
public class WikiIntegrateController {
    @Resource
    WikiIntegrateManager wikiIntegrateService;

    @PostMapping("/update")
    public Result<Object> update(WikiIntegrate wikiIntegrate) {
        // The /update route calls addIntegrate, not updateIntegrate; updateIntegrate is reached
        // only through /updateFlag below.
        wikiIntegrateService.addIntegrate(wikiIntegrate);
        return ApiResult.ok();
    }

    @PostMapping("/updateFlag")
    public Result<Object> updateFlag(WikiIntegrate wikiIntegrate) {
        wikiIntegrateService.updateIntegrate(wikiIntegrate);
        return ApiResult.ok();
    }

    @PostMapping("/list")
    public Result<List<WikiIntegrate>> list(IntegrateListParam param, PageRequest<WikiIntegrate> pageRequest) {
        return wikiIntegrateService.listIntegrations(param, pageRequest);
    }

    @PostMapping("/detail")
    public Result<WikiIntegrateVo> detail(WikiIntegrate wikiIntegrate) {
        // The view from toIntegrateView is wrapped in an ok result, which is then stamped with the
        // current server time before it is returned.
        ApiResult ok = ApiResult.ok(wikiIntegrateService.toIntegrateView(wikiIntegrate));
        ok.setServerTime(new Date());
        return ok;
    }
}
