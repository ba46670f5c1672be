/*
 * Lists and submits webhook configurations under /doc-wiki/webhook-config through
 * WikiWebhookConfigManager. Both handlers return the manager's Result objects directly instead of
 * wrapping them in ApiResult.ok.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiWebhookConfig;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiWebhookConfigManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * WebHook
 */
@Permission
@RestController
@RequestMapping("/doc-wiki/webhook-config")
public class WikiWebhookConfigController {

	@Resource
	WikiWebhookConfigManager wikiWebhookConfigService;

	/**
	 * 列表
	 */
	@PostMapping(value = "/list")
	public Result<List<WikiWebhookConfig>> list(WikiWebhookConfig config) {
		// The bound WikiWebhookConfig is handed unchanged to listWebhookConfigs, which returns the
		// finished Result.
		return wikiWebhookConfigService.listWebhookConfigs(config);
	}

	/**
	 * 新建或编辑
	 */
	@PostMapping(value = "/update")
	public Result<Object> update(WikiWebhookConfig config) {
		// Create-or-edit requests go to testWebhookConfig with the bound config, and its Result is
		// the response.
		return wikiWebhookConfigService.testWebhookConfig(config);
	}


}
