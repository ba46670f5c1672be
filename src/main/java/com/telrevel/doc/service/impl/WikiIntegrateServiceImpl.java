/*
 * Manages integration records: filtered paging, create and edit, status and yn changes, and two
 * read views. A record counts as live when yn = 1, and integrateStatus 2 counts as published.
 * spaceUuid holds a comma-separated list of space keys, which are used for permission checks, the
 * AI-share flag and knowledge-base ids. Editing, status changes, deletion and the owner view need
 * a system manager or the record's charge user. The public view and listIntegrateKeys let anyone
 * read published records, but only the charge user can read unpublished ones. Every add or edit
 * also writes the visit-domain mapping through the domain mapping service.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SpaceTheme;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.assertion.Assertions;
import com.telrevel.doc.openapi.param.IntegrateListParam;
import com.telrevel.doc.openapi.param.OpenIntegrateParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.WikiDomainMappingManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiVersionControlManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.vo.WikiIntegrateVo;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.data.repository.manage.mapper.WikiIntegrateMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiIntegrateServiceImpl extends ServiceImpl<WikiIntegrateMapper, WikiIntegrate> implements WikiIntegrateManager {
	/**
	 * Space lookups serve three uses: the permission check when saving, the AI-share flag and the
	 * knowledge-base id query.
	 */
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserDataAuthService userDataAuthService;
	/**
	 * Holds the link between an integration and its visit domain. Both addIntegrate and the yn = 0
	 * path in updateIntegrate write it.
	 */
	@Resource
	WikiDomainMappingManager wikiDomainMappingService;
	@Resource
	WikiVersionControlManager wikiVersionControlService;
	@Resource
	UserInfoService userInfoService;

	@Override
	public Result<List<WikiIntegrate>> listIntegrations(IntegrateListParam condition, PageRequest<WikiIntegrate> pageRequest) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<WikiIntegrate> query = new LambdaQueryWrapper<>();
		query.eq(WikiIntegrate::getYn, 1);
		// The keyword is matched against the name or the description inside one nested group. This
		// keeps the OR from escaping the yn, status and owner conditions. A blank keyword skips
		// the group entirely.
		query.and(StringUtils.isNotBlank(condition.getIntegrateName()), q -> q.like(WikiIntegrate::getIntegrateName,
				condition.getIntegrateName()).or().like(WikiIntegrate::getIntegrateDesc, condition.getIntegrateName()));
		query.eq(condition.getIntegrateStatus() != null, WikiIntegrate::getIntegrateStatus, condition.getIntegrateStatus());
		// The owner filter applies only when myCharge is set. It then compares chargeUserId with
		// the current user.
		query.eq(condition.isMyCharge(), WikiIntegrate::getChargeUserId, currentUser.getUserId());
		query.orderByDesc(WikiIntegrate::getId);

		Page<WikiIntegrate> page = pageRequest.toPage();

		// page() fills this Page object in place with the records and the total. That populated
		// object is what gets returned.
		page(page, query);
		return ApiResult.ok(page);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WikiIntegrate addIntegrate(WikiIntegrate integrate) {
		String integrateName = integrate.getIntegrateName();
		if (StringUtils.isBlank(integrateName)) {
			throw new AssertionException(ErrorMessage.COLLECTION_NAME_EMPTY);
		}
		String spaceUuid = integrate.getSpaceUuid();
		if (StringUtils.isNotBlank(spaceUuid)) {
			// For example, "a,b" gives the keys ["a","b"]. Every space found for these keys must
			// be viewable by the current user. The first space that fails aborts the whole save,
			// and its name goes into the error.
			String[] keys = spaceUuid.split(",");
			List<WikiSpace> spaces = wikiSpaceService.listSpacesByKeys(Arrays.asList(keys), false);
			for (WikiSpace space : spaces) {
				if (!userDataAuthService.canViewData(space.getId(), space.getCreateUserId())) {
					throw new AssertionException(ErrorMessage.NO_ADMIN_PERMISSION_FOR_SPACE, space.getName());
				}
			}
		}

		// For inserts, wikiUuid starts as the caller's uuid. The edit branch replaces it with the
		// stored uuid, so the domain mapping always receives the persisted key.
		String wikiUuid = integrate.getUuid();
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The modified fields are stamped before the branch, so inserts and edits both get them.
		integrate.setModified(new Date());
		integrate.setModifyUser(currentUser.getUsername());
		integrate.setModifyUserId(currentUser.getUserId());

		if (integrate.getId() == null) {
			// 新增
			if (StringUtils.isBlank(integrate.getUuid())) {
				throw new AssertionException(ErrorMessage.COLLECTION_CODE_EMPTY);
			}
			// This query has no yn filter, so rows with yn = 0 also block reuse of a code. That is
			// why updateIntegrate renames the uuid when it sets yn to 0.
			WikiIntegrate selectOne = getOne(new LambdaQueryWrapper<WikiIntegrate>()
					.eq(WikiIntegrate::getUuid, wikiUuid));
			if (selectOne != null) {
				throw new AssertionException(ErrorMessage.COLLECTION_CODE_EXISTS);
			}
			// A new record starts live, and its creator becomes its charge user.
			integrate.setYn(1);
			integrate.setCreated(new Date());
			integrate.setCreateUser(currentUser.getUsername());
			integrate.setCreateUserId(currentUser.getUserId());
			integrate.setChargeUserName(currentUser.getUsername());
			integrate.setChargeUserId(currentUser.getUserId());
			save(integrate);
		} else {// 编辑
			WikiIntegrate dbIntegrate = getById(integrate.getId());
			Assertions.requireNonNull(dbIntegrate, ErrorMessage.RECORD_NOT_FOUND);
			// Only a system manager or the stored charge user can edit. The check uses the
			// database row, not the incoming one.
			Assertions.requireTrue(UserContext.isSystemManage() || Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId()),
					ErrorMessage.NOT_COLLECTION_OWNER);
			// 编辑的时候，uuid是不能修改的
			wikiUuid = dbIntegrate.getUuid();
			// The caller's uuid is dropped from the entity before the update. wikiUuid keeps the
			// stored value for the mapping step below.
			integrate.setUuid(null);
			// A supplied charge user id refreshes the display name from user info. If that id is
			// unknown, the name the caller sent is kept as it is.
			if (integrate.getChargeUserId() != null) {
				UserInfo chargeUserInfo = userInfoService.getById(integrate.getChargeUserId());
				if (chargeUserInfo != null) {
					integrate.setChargeUserName(chargeUserInfo.getUserName());
				}
			}
			updateById(integrate);
		}
		// This runs after save, where the new record's id is expected on the entity. It also runs
		// on edits, always with the stored uuid.
		wikiDomainMappingService.createMapping(SpaceTheme.INTEGRATE, integrate.getVisitDomain(), integrate.getId(), wikiUuid);
		return integrate;
	}

	@Override
	public void updateIntegrate(WikiIntegrate integrateParam) {
		WikiIntegrate dbIntegrate = getById(integrateParam.getId());
		if (dbIntegrate == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		Assertions.requireTrue(UserContext.isSystemManage() || Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId()),
				ErrorMessage.NOT_COLLECTION_OWNER);
		// The publish checks read the stored title, menu and home page, not the incoming values.
		// The home page content is required only when showHomePage is 1.
		boolean isPublished = Objects.equals(integrateParam.getIntegrateStatus(), 2);
		if (isPublished) {
			if (StringUtils.isBlank(dbIntegrate.getIntegrateTitle())) {
				throw new AssertionException(ErrorMessage.COMPLETE_COLLECTION_TITLE_BEFORE_PUBLISH);
			}
			if (StringUtils.isBlank(dbIntegrate.getMenuContent())) {
				throw new AssertionException(ErrorMessage.COMPLETE_COLLECTION_MENU_BEFORE_PUBLISH);
			}
			if (Objects.equals(dbIntegrate.getShowHomePage(), 1) && StringUtils.isBlank(dbIntegrate.getHomePageContent())) {
				throw new AssertionException(ErrorMessage.COMPLETE_COLLECTION_HOME_DOC_BEFORE_PUBLISH);
			}
		}
		// A fresh entity is built instead of reusing the parameter. Only id, yn, status, the
		// modify fields and, for yn = 0, the renamed uuid are set on it.
		WikiIntegrate updateIntegrate = new WikiIntegrate();
		if (Objects.equals(integrateParam.getYn(), 0)) {// 删除了，uuid加上后缀
			// Setting yn to 0 renames the uuid, for example "guide" becomes "guide_" plus a
			// generated id. This frees the original code for addIntegrate's existence check. The
			// domain mapping is reset by passing a null domain and a null key.
			updateIntegrate.setUuid(dbIntegrate.getUuid() + "_" + IdGenerator.nextId());
			wikiDomainMappingService.createMapping(SpaceTheme.INTEGRATE, null, integrateParam.getId(), null);
		}
		// 这里只允许更新这些字段
		updateIntegrate.setId(dbIntegrate.getId());
		updateIntegrate.setYn(integrateParam.getYn());
		updateIntegrate.setIntegrateStatus(integrateParam.getIntegrateStatus());
		updateIntegrate.setModified(new Date());
		updateIntegrate.setModifyUser(currentUser.getUsername());
		updateIntegrate.setModifyUserId(currentUser.getUserId());
		updateById(updateIntegrate);
	}

	@Override
	public Map<String, WikiIntegrate> mapIntegratesByKey() {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<WikiIntegrate> query = new LambdaQueryWrapper<>();
		query.eq(WikiIntegrate::getYn, 1);
		query.eq(WikiIntegrate::getChargeUserId, currentUser.getUserId());
		// The result covers live records where the current user is the charge user, keyed by uuid.
		// Collectors.toMap throws IllegalStateException if two of these rows share a uuid.
		return list(query).stream().collect(Collectors.toMap(WikiIntegrate::getUuid, Function.identity()));
	}

	@Override
	public boolean existsIntegrate(String spaceKey) {
		LambdaQueryWrapper<WikiIntegrate> query = new LambdaQueryWrapper<>();
		query.eq(WikiIntegrate::getYn, 1);
		query.eq(WikiIntegrate::getIntegrateStatus, 2);
		// like wraps the key in wildcards and matches it anywhere in the comma list. For example,
		// "ab" also matches a list that holds "xab". Only live, published records count.
		query.like(WikiIntegrate::getSpaceUuid, spaceKey);
		return count(query) > 0;
	}

	@Override
	public WikiIntegrate findIntegrateByPage(Long id) {
		LambdaQueryWrapper<WikiIntegrate> query = new LambdaQueryWrapper<>();
		// Only four columns are loaded, so every other field of the returned entity is null. The
		// result is null when no live row has this id.
		query.select(WikiIntegrate::getId, WikiIntegrate::getUuid, WikiIntegrate::getIntegrateName, WikiIntegrate::getChargeUserId);
		query.eq(WikiIntegrate::getYn, 1);
		query.eq(WikiIntegrate::getId, id);
		return getOne(query);
	}

	@Override
	public WikiIntegrateVo toIntegrateView(WikiIntegrate integrate) {
		String wikiUuid = integrate.getUuid();
		// The record is re-read by the given uuid, restricted to live rows. The incoming object
		// supplies nothing but the key.
		WikiIntegrate dbIntegrate = findIntegrateByKey(wikiUuid);
		if (dbIntegrate == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		Assertions.requireTrue(UserContext.isSystemManage() || Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId()),
				ErrorMessage.NOT_COLLECTION_OWNER);
		// 查找集成应用跟前台域名的绑定关系
		WikiDomainMapping wikiDomainMapping = wikiDomainMappingService.findMapping(SpaceTheme.INTEGRATE, dbIntegrate.getId());
		// The visit domain is not a stored column of this row. It is filled in from the mapping
		// when one exists.
		if (wikiDomainMapping != null) {
			dbIntegrate.setVisitDomain(wikiDomainMapping.getVisitDomain());
		}
		WikiIntegrateVo integrateVo = new WikiIntegrateVo(dbIntegrate);
		integrateVo.setAiShareEnable(resolveAiShareEnable(dbIntegrate.getSpaceUuid()));
		return integrateVo;
	}

	@Override
	public WikiIntegrateVo buildIntegrateView(OpenIntegrateParam param) {
		WikiIntegrate dbIntegrate = findIntegrateByKey(param.getIntegrate());
		if (dbIntegrate == null) {
			throw new AssertionException(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		// Unpublished records are visible only to their charge user. Anonymous callers and system
		// managers without ownership get DOCUMENT_NOT_PUBLISHED.
		boolean isPublished = Objects.equals(dbIntegrate.getIntegrateStatus(), 2);
		if (!isPublished) {// 没发布的
			DocUserDetails currentUser = UserContext.getCurrentUser();
			if (currentUser == null || !Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId())) {
				throw new AssertionException(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
			}
		}
		WikiIntegrateVo integrateVo = new WikiIntegrateVo();
		integrateVo.setId(dbIntegrate.getId());
		integrateVo.setUuid(dbIntegrate.getUuid());
		integrateVo.setIntegrateName(dbIntegrate.getIntegrateName());
		integrateVo.setIntegrateDesc(dbIntegrate.getIntegrateDesc());
		integrateVo.setVersionControl(dbIntegrate.getVersionControl());
		integrateVo.setAdEnable(dbIntegrate.getAdEnable());
		integrateVo.setAdList(dbIntegrate.getAdList());
		integrateVo.setDisplaySetting(dbIntegrate.getDisplaySetting());
		// 需要启用版本控制并且传了特定版本
		if (Objects.equals(dbIntegrate.getVersionControl(), 1) && param.getVersion() != null) {
			WikiVersionControl versionControl =
					wikiVersionControlService.findVersionControl(2, dbIntegrate.getId(), param.getVersion());
			if (versionControl != null) {
				integrateVo.setLogoUrl(versionControl.getLogoUrl());
				integrateVo.setIntegrateTitle(versionControl.getIntegrateTitle());
				integrateVo.setHomePageContent(versionControl.getHomePageContent());
				integrateVo.setMenuContent(versionControl.getMenuContent());
				integrateVo.setShowHomePage(versionControl.getShowHomePage());
				integrateVo.setStatisticsKey(versionControl.getStatisticsKey());
			}
		} else {
			integrateVo.setIntegrateName(dbIntegrate.getIntegrateName());
			integrateVo.setIntegrateDesc(dbIntegrate.getIntegrateDesc());
			integrateVo.setLogoUrl(dbIntegrate.getLogoUrl());
			integrateVo.setIntegrateTitle(dbIntegrate.getIntegrateTitle());
			integrateVo.setHomePageContent(dbIntegrate.getHomePageContent());
			integrateVo.setMenuContent(dbIntegrate.getMenuContent());
			integrateVo.setShowHomePage(dbIntegrate.getShowHomePage());
			integrateVo.setIntegrateStatus(dbIntegrate.getIntegrateStatus());
			integrateVo.setStatisticsKey(dbIntegrate.getStatisticsKey());
		}
		// Protected-content processing runs after the branch, so content from a stored version and
		// content from the live row both pass through it.
		integrateVo.setHomePageContent(ProtectedContentUtils.progressProtected(integrateVo.getHomePageContent(), 2));
		integrateVo.setMenuContent(ProtectedContentUtils.progressIntegrateProtected(integrateVo.getMenuContent()));
		integrateVo.setAiShareEnable(resolveAiShareEnable(dbIntegrate.getSpaceUuid()));
		return integrateVo;
	}

	// 关联空间满足条件时返回1，否则返回0
	private Integer resolveAiShareEnable(String spaceUuid) {
		// A blank or null list returns 0 without querying. Otherwise the result is 1 exactly when
		// existsSpaces reports true for the split keys.
		boolean hasSpace = false;
		if (StringUtils.isNotBlank(spaceUuid)) {
			hasSpace = wikiSpaceService.existsSpaces(Arrays.asList(spaceUuid.split(",")));
		}
		return hasSpace ? 1 : 0;
	}

	@Override
	public List<String> listIntegrateKeys(String integrateKey) {
		// 查询集成应用，校验访问权限
		WikiIntegrate dbIntegrate = findIntegrateByKey(integrateKey);
		if (dbIntegrate == null) {
			throw new AssertionException(ErrorMessage.DOCUMENT_NOT_FOUND);
		}
		boolean isPublished = Objects.equals(dbIntegrate.getIntegrateStatus(), 2);
		if (!isPublished) {// 没发布的，集成应用文档只有应用负责人才可以查看
			DocUserDetails currentUser = UserContext.getCurrentUser();
			if (currentUser == null || !Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId())) {
				throw new AssertionException(ErrorMessage.DOCUMENT_NOT_PUBLISHED);
			}
		}

		// An integration with no linked spaces yields an empty list, not an error.
		String spaceUuid = dbIntegrate.getSpaceUuid();
		if (StringUtils.isBlank(spaceUuid)) {
			return Collections.emptyList();
		}
		String[] spaceKeys = spaceUuid.split(",");
		// Only spaces that are not deleted, have AI sync enabled and have a non-null
		// knowledge-base id match the filter. Only that id column is loaded. Keys with no
		// qualifying space drop out silently.
		List<WikiSpace> spaceList = wikiSpaceService.list(new LambdaQueryWrapper<WikiSpace>()
				.eq(WikiSpace::getDelFlag, 0)
				.eq(WikiSpace::getAiSyncEnable, 1)
				.in(WikiSpace::getUuid, Arrays.asList(spaceKeys))
				.isNotNull(WikiSpace::getAiKbId)
				.select(WikiSpace::getAiKbId));
		if(CollectionUtils.isEmpty(spaceList)){
			return Collections.emptyList();
		}
		// Blank ids are removed as well, so the list may be shorter than the number of spaces
		// found.
		return spaceList.stream().map(WikiSpace::getAiKbId)
				.filter(StringUtils::isNotBlank).collect(Collectors.toList());
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteIntegrate(Long id) {
		WikiIntegrate dbIntegrate = getById(id);
		if (dbIntegrate == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Deletion uses the same ownership rule as editing. It goes through removeById, without
		// the uuid rename or mapping reset that updateIntegrate does for yn = 0.
		Assertions.requireTrue(UserContext.isSystemManage() || Objects.equals(dbIntegrate.getChargeUserId(), currentUser.getUserId()),
				ErrorMessage.NOT_COLLECTION_OWNER);
		removeById(id);
	}

	@Override
	public WikiIntegrate findIntegrateByKey(String wikiUuid) {
		LambdaQueryWrapper<WikiIntegrate> query = new LambdaQueryWrapper<>();
		query.eq(WikiIntegrate::getYn, 1);
		query.eq(WikiIntegrate::getUuid, wikiUuid);
		// getOne expects at most one live row per uuid. It returns null when none matches.
		return getOne(query);
	}
}
