/*
 * Lists and saves third-party sync records under /doc-wiki/ai-third-party-sync through
 * AiThirdPartySyncService. It has the same layout as the third-party config controller: list
 * results are wrapped in ApiResult.ok, while update and delete return the service's own Result
 * objects unchanged.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.AiThirdPartySync;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiThirdPartySyncService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The annotation carries no authority names.
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/ai-third-party-sync")
public class AiThirdPartySyncController {

    @Resource
    AiThirdPartySyncService aiThirdPartySyncService;

    /**
     * 列表
     */
    @PostMapping(value = "/list")
    public Result<List<AiThirdPartySync>> list(AiThirdPartySync param) {
        // The whole bound AiThirdPartySync serves as the criteria for listSyncRecords.
        return ApiResult.ok(aiThirdPartySyncService.listSyncRecords(param));
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/update")
    public Result<AiThirdPartySync> update(AiThirdPartySync config) {
        // saveSyncRecord returns a ready Result, so the service alone decides success or error for
        // the reply.
        return aiThirdPartySyncService.saveSyncRecord(config);
    }

    /**
     * 删除
     */
    @PostMapping(value = "/delete")
    public Result<AiThirdPartySync> delete(AiThirdPartySync config) {
        // Only the id of the bound record is used, passed to loadSyncRecord, and the resulting
        // Result is returned unchanged.
        return aiThirdPartySyncService.loadSyncRecord(config.getId());
    }

}
