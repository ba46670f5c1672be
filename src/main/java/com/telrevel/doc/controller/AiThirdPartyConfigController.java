/*
 * Lists and saves third-party AI configuration records under /doc-wiki/ai-third-party-config by
 * passing bound AiThirdPartyConfig objects to AiThirdPartyConfigService. The list handler wraps
 * its result in ApiResult.ok, while update and delete return the service's Result unchanged, so
 * their status and payload are set by the service.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiThirdPartyConfigService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/ai-third-party-config")
public class AiThirdPartyConfigController {

    @Resource
    AiThirdPartyConfigService aiThirdPartyConfigService;

    /**
     * 列表
     */
    @PostMapping(value = "/list")
    public Result<List<AiThirdPartyConfig>> list(AiThirdPartyConfig param) {
        // The bound AiThirdPartyConfig is passed whole to listThirdPartyConfigs as the list
        // criteria.
        return ApiResult.ok(aiThirdPartyConfigService.listThirdPartyConfigs(param));
    }

    /**
     * 编辑
     */
    @PostMapping(value = "/update")
    public Result<AiThirdPartyConfig> update(AiThirdPartyConfig config) {
        // The service builds the Result itself, so any failure status it sets reaches the client
        // unchanged.
        return aiThirdPartyConfigService.saveThirdPartyConfig(config);
    }

    /**
     * 删除
     */
    @PostMapping(value = "/delete")
    public Result<AiThirdPartyConfig> delete(AiThirdPartyConfig config) {
        // Only the id of the bound config is forwarded to loadThirdPartyConfig, and its Result is
        // returned as is.
        return aiThirdPartyConfigService.loadThirdPartyConfig(config.getId());
    }

}
