/*
 * Exposes POST endpoints under /doc-wiki/ai-app-function that bind request parameters into an
 * AiAppFunction or IdParam and pass them to the injected AiAppFunctionManager. Each handler wraps
 * the manager's return value in ApiResult.ok, except update, which drops it and returns an empty
 * success result. The class holds no state of its own beyond the injected manager.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.AiAppFunction;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.apiquery.PythonExecuteResult;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiAppFunctionManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler in this class carries the SYSTEM_MANAGE and AI_APP_MANAGE authority names through
 * this annotation.
 */
@Permission(authNames = {"SYSTEM_MANAGE", "AI_APP_MANAGE"})
@RestController
@RequestMapping("/doc-wiki/ai-app-function")
public class AiAppFunctionController {

    @Resource
    AiAppFunctionManager aiAppFunctionService;

    /**
     * 编辑
     */
    @PostMapping(value = "/update")
    public Result<Object> update(AiAppFunction aiApp) {
        // Whatever addAppFunction returns is not passed back, so the reply carries no saved data.
        aiAppFunctionService.addAppFunction(aiApp);
        return ApiResult.ok();
    }

    /**
     * 列表
     */
    @PostMapping(value = "/list")
    public Result<List<AiAppFunction>> list(AiAppFunction param, PageRequest<AiAppFunction> pageRequest) {
        // Spring binds param and pageRequest from the same request parameters, so one request
        // supplies filter fields and paging fields together.
        return ApiResult.ok(aiAppFunctionService.pageAppFunctions(param, pageRequest));
    }

    /**
     * 详情
     */
    @PostMapping(value = "/detail")
    public Result<AiAppFunction> detail(IdParam param) {
        // The id is forwarded unchecked, and findAppFunction decides what a missing id means.
        return ApiResult.ok(aiAppFunctionService.findAppFunction(param.getId()));
    }

    /**
     * 执行函数
     */
    @PostMapping(value = "/debug")
    public Result<PythonExecuteResult> debug(AiAppFunction param) {
        // Debug runs the whole bound function through buildFunctionRequest and returns its
        // PythonExecuteResult inside the success wrapper.
        return ApiResult.ok(aiAppFunctionService.buildFunctionRequest(param));
    }

    /**
     * 安装依赖
     */
    @PostMapping(value = "/installRequired")
    public Result<PythonExecuteResult> installRequired(AiAppFunction param) {
        // Dependency installation also takes the whole bound AiAppFunction, here through
        // buildFunctionResponse, and returns its PythonExecuteResult.
        return ApiResult.ok(aiAppFunctionService.buildFunctionResponse(param));
    }

}
