/*
 * Manages webhook configurations that belong to a wiki space. Listing and saving both first load
 * the space and ask UserDataAuthService whether the current user may view it, passing the space id
 * and its creator. They return a warn result rather than throwing when access is refused. Saving
 * stamps audit fields from UserContext and sets a scope type from whether a page id is present.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookConfig;
import com.telrevel.doc.data.repository.manage.mapper.WikiWebhookConfigMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiWebhookConfigManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Webhook配置 服务实现类
 * </p>
 *
 */
@Service
public class WikiWebhookConfigServiceImpl extends ServiceImpl<WikiWebhookConfigMapper, WikiWebhookConfig> implements WikiWebhookConfigManager {

	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserDataAuthService userDataAuthService;

	@Override
	public Result<List<WikiWebhookConfig>> listWebhookConfigs(WikiWebhookConfig vo) {
		// The space's creator id feeds the permission check. A refusal returns
		// NO_EDIT_PERMISSION_FOR_SPACE as a result, not an exception.
		WikiSpace wikiSpace = wikiSpaceService.getById(vo.getSpaceId());
		boolean editPermission = userDataAuthService.canViewData(vo.getSpaceId(), wikiSpace.getCreateUserId());
		if (!editPermission) {
			return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
		}
		// Returns rows with yn equal to 1 for the requested space only, newest id first.
		LambdaQueryWrapper<WikiWebhookConfig> queryWrapper = new LambdaQueryWrapper<WikiWebhookConfig>();
		queryWrapper.eq(WikiWebhookConfig::getYn, 1);
		queryWrapper.eq(WikiWebhookConfig::getSpaceId, vo.getSpaceId());
		queryWrapper.orderByDesc(WikiWebhookConfig::getId);
		return ApiResult.ok(this.list(queryWrapper));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> testWebhookConfig(WikiWebhookConfig webhookConfig) {
		// For an existing id, the space comes from the stored row, so a spaceId supplied by the
		// caller cannot move the permission check to another space.
		if (webhookConfig.getId() != null) {
			WikiWebhookConfig webhookConfig1 = this.getById(webhookConfig.getId());
			if (webhookConfig1 == null) {
				return ApiResult.warn(ErrorMessage.RECORD_NOT_FOUND);
			}
			webhookConfig.setSpaceId(webhookConfig1.getSpaceId());
		}
		WikiSpace wikiSpace = wikiSpaceService.getById(webhookConfig.getSpaceId());
		boolean editPermission = userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId());
		if (!editPermission) {
			return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		webhookConfig.setModified(new Date());
		webhookConfig.setModifyUser(currentUser.getUsername());
		webhookConfig.setModifyUserId(currentUser.getUserId());
		// A null id selects insert, which sets yn, the create fields and the scope type; otherwise
		// the row is updated by id.
		if (webhookConfig.getId() == null) {
			webhookConfig.setYn(1);
			webhookConfig.setCreated(new Date());
			webhookConfig.setCreateUser(currentUser.getUsername());
			webhookConfig.setCreateUserId(currentUser.getUserId());
			// Scope type 0 means the whole space (no page id); 1 means a single page.
			webhookConfig.setScopeType(webhookConfig.getPageId() == null ? 0 : 1);
			this.save(webhookConfig);
		} else {
			// Clearing these keeps an update from changing the stored space and page, since null
			// fields are skipped by updateById under the default field strategy.
			webhookConfig.setSpaceId(null);
			webhookConfig.setPageId(null);
			this.updateById(webhookConfig);
		}
		return ApiResult.ok();
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteWebhookConfig(Long id) {
		// An unknown id raises RECORD_NOT_FOUND before the removal.
		WikiWebhookConfig webhookConfig = this.getById(id);
		if (webhookConfig == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}
}
