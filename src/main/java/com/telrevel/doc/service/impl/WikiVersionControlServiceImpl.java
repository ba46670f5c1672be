/*
 * Stores named versions for two kinds of source: sourceType 1 is a space, and any other value is
 * looked up as an integration. Type 3 rows are per-space links whose targetVersionId points at a
 * type 2 version. resolveSourceUuid doubles as the write permission check and returns the space
 * uuid, or the integration's comma-separated space uuids. Adding a type 2 version also creates its
 * links, and deactivating one deactivates its links and archives it.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.data.repository.manage.mapper.WikiVersionControlMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.VersionListParam;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiVersionControlManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiVersionControlServiceImpl extends ServiceImpl<WikiVersionControlMapper, WikiVersionControl> implements WikiVersionControlManager {

	@Resource
	WikiPageManager wikiPageService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	WikiIntegrateManager wikiIntegrateService;
	@Resource
	WikiPageVersionManager wikiPageVersionService;
	@Resource
	UserDataAuthService userDataAuthService;

	@Override
	public List<WikiVersionControl> listVersionsByQuery(VersionListParam param) {
		// This entity carries only the source id and type, so checkViewPermission can be reused
		// for a query.
		WikiVersionControl wikiVersionControl = new WikiVersionControl();
		wikiVersionControl.setSourceId(param.getSourceId());
		wikiVersionControl.setSourceType(param.getSourceType());
		this.checkViewPermission(wikiVersionControl);
		LambdaQueryWrapper<WikiVersionControl> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiVersionControl::getYn, 1);
		queryWrapper.eq(WikiVersionControl::getSourceId, param.getSourceId());
		// When a space list asks for targets, its own versions and the type 3 links come back
		// together, newest id first, with only the selected columns filled.
		boolean getUnitAndVersion = Objects.equals(param.getSourceType(), 1)
				&& Objects.equals(param.getNeedTarget(), 1);
		if (getUnitAndVersion) {
			queryWrapper.in(WikiVersionControl::getSourceType, 1, 3);
		} else {
			queryWrapper.eq(WikiVersionControl::getSourceType, param.getSourceType());
		}
		queryWrapper.orderByDesc(WikiVersionControl::getId);
		queryWrapper.select(WikiVersionControl::getId, WikiVersionControl::getVersionName, WikiVersionControl::getCreated,
				WikiVersionControl::getCreateUser, WikiVersionControl::getSourceType, WikiVersionControl::getTargetVersionId);

		List<WikiVersionControl> versionControls = this.list(queryWrapper);
		if (getUnitAndVersion) {
			for (WikiVersionControl versionControl : versionControls) {
				// 关联的空间版本以其目标版本ID返回
				if (Objects.equals(versionControl.getSourceType(), 3)) {
					// Links are returned under the version they point to: a row with id 57 and
					// targetVersionId 12 comes back with id 12. Only the in-memory object changes.
					versionControl.setId(versionControl.getTargetVersionId());
				}
			}
		}
		return versionControls;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WikiVersionControl addVersionControl(WikiVersionControl entity) {
		if (StringUtils.isBlank(entity.getVersionName())) {
			throw new AssertionException(ErrorMessage.VERSION_NAME_EMPTY);
		}
		// Checks write permission. With true, it also copies the integration's logo, title, home
		// page, menu, statistics key and space uuid onto the new version.
		String uuid = this.resolveSourceUuid(entity, true);
		String versionName = StringUtils.trim(entity.getVersionName());
		entity.setVersionName(versionName);
		// Inserted first so its generated id exists for the link rows and the cleanup call.
		this.insertVersion(entity);
		if (!StringUtils.isBlank(uuid)) {
			List<String> uuids = Arrays.asList(uuid.split(","));
			List<WikiSpace> spaces = wikiSpaceService.listSpacesByKeys(uuids, false);
			// If no space matches, this throws after the insert, and rollbackFor Exception rolls
			// that insert back. Links are made only for spaces that were found.
			if (CollectionUtils.isEmpty(spaces)) {
				throw new AssertionException(ErrorMessage.SPACE_NOT_FOUND);
			}
			if (Objects.equals(entity.getSourceType(), 2)) {
				// 为每个关联空间创建指向该版本的记录
				for (WikiSpace space : spaces) {
					WikiVersionControl unitVersion = new WikiVersionControl();
					unitVersion.setSourceId(space.getId());
					unitVersion.setSourceType(3);
					unitVersion.setVersionName(versionName);
					unitVersion.setTargetVersionId(entity.getId());
					this.insertVersion(unitVersion);
				}
			}
			wikiPageVersionService.cleanVersionsForSpaces(spaces, entity.getId());
		}
		return entity;
	}

	/**
	 * Fills both creator and modifier columns from the current user, sets both times to now and
	 * marks the row active with yn 1.
	 */
	private void insertVersion(WikiVersionControl unitVersion) {
		DocUserDetails curUser = UserContext.getCurrentUser();
		unitVersion.setModified(new Date());
		unitVersion.setModifyUser(curUser.getUsername());
		unitVersion.setModifyUserId(curUser.getUserId());
		unitVersion.setYn(1);
		unitVersion.setCreated(new Date());
		unitVersion.setCreateUser(curUser.getUsername());
		unitVersion.setCreateUserId(curUser.getUserId());
		this.save(unitVersion);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteVersionControl(Long id) {
		WikiVersionControl dbEntity = this.getById(id);
		if (dbEntity == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		// Called only for its permission check on the stored row's source, and the uuid is
		// ignored. Only this row is removed.
		this.resolveSourceUuid(dbEntity, false);
		this.removeById(id);
	}

	@Override
	public void updateVersionControl(WikiVersionControl entityWithChanges) {
		// The stored row, not the caller's input, decides which source the permission check uses.
		WikiVersionControl entity = this.getById(entityWithChanges.getId());
		if (entity == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.resolveSourceUuid(entity, false);
		DocUserDetails curUser = UserContext.getCurrentUser();
		// Only the name, the active flag and the modifier columns are written, so source and type
		// never change here.
		WikiVersionControl dbEntity = new WikiVersionControl();
		dbEntity.setId(entityWithChanges.getId());
		dbEntity.setVersionName(entityWithChanges.getVersionName());
		dbEntity.setYn(entityWithChanges.getYn());
		dbEntity.setModified(new Date());
		dbEntity.setModifyUser(curUser.getUsername());
		dbEntity.setModifyUserId(curUser.getUserId());
		this.updateById(dbEntity);
		// Setting yn to 0 also deactivates a type 2 version's links, then archives the version for
		// any source type. Other yn values do neither.
		if (Objects.equals(entityWithChanges.getYn(), 0)) {
			if (Objects.equals(entity.getSourceType(), 2)) {
				LambdaUpdateWrapper<WikiVersionControl> updateWrapper = new LambdaUpdateWrapper<>();
				updateWrapper.eq(WikiVersionControl::getSourceType, 3);
				updateWrapper.eq(WikiVersionControl::getTargetVersionId, entity.getId());
				updateWrapper.set(WikiVersionControl::getYn, 0);
				this.update(updateWrapper);
			}
			wikiPageVersionService.archiveVersion(entity.getId());
		}
	}

	@Override
	public List<WikiVersionControl> listVersionsByPage(Integer sourceType, Long sourceId) {
		// Returns the active versions of one exact source and type, newest first, with only id and
		// name.
		LambdaQueryWrapper<WikiVersionControl> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiVersionControl::getYn, 1);
		queryWrapper.eq(WikiVersionControl::getSourceId, sourceId);
		queryWrapper.eq(WikiVersionControl::getSourceType, sourceType);
		queryWrapper.orderByDesc(WikiVersionControl::getId);
		queryWrapper.select(WikiVersionControl::getId, WikiVersionControl::getVersionName);
		return this.list(queryWrapper);
	}

	@Override
	public WikiVersionControl findVersionControl(Integer sourceType, Long sourceId, Long versionControlId) {
		// Returns null unless the id is active and belongs to the given source and type. Matching
		// on id means getOne sees at most one row.
		LambdaQueryWrapper<WikiVersionControl> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiVersionControl::getYn, 1);
		queryWrapper.eq(WikiVersionControl::getId, versionControlId);
		queryWrapper.eq(WikiVersionControl::getSourceId, sourceId);
		queryWrapper.eq(WikiVersionControl::getSourceType, sourceType);
		return this.getOne(queryWrapper);
	}

	@Override
	public void publishVersionControl(WikiVersionControl entity) {
		entity.setVersionName(StringUtils.trim(entity.getVersionName()));
		if (StringUtils.isBlank(entity.getVersionName())) {
			throw new AssertionException(ErrorMessage.VERSION_NAME_EMPTY);
		}
		// Only spaces can publish; any other type throws, and a space with versionControl 0
		// rejects it. Unlike insertVersion, no user columns are filled, so whatever the caller
		// sent is saved.
		if (Objects.equals(entity.getSourceType(), 1)) {
			WikiSpace space = wikiSpaceService.getById(entity.getSourceId());
			if (Objects.equals(space.getVersionControl(), 0)) {
				throw new AssertionException(ErrorMessage.SPACE_NOT_SUPPORT_VERSION);
			}
			entity.setYn(1);
			entity.setModified(new Date());
			entity.setCreated(new Date());
			this.save(entity);
		} else {
			throw new AssertionException(ErrorMessage.UNSUPPORTED_METHOD);
		}
	}

	/**
	 * Viewing a space's versions needs data rights of the space's kind. For other types only the
	 * integration's existence is checked.
	 */
	public void checkViewPermission(WikiVersionControl wikiVersionControl) {
		if (Objects.equals(wikiVersionControl.getSourceType(), 1)) {
			WikiSpace wikiSpace = wikiSpaceService.getById(wikiVersionControl.getSourceId());
			if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_VIEW_RECORD);
			}
		} else {
			WikiIntegrate integrate = wikiIntegrateService.getById(wikiVersionControl.getSourceId());
			if (integrate == null) {
				throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
			}
		}
	}

	/**
	 * Spaces need view rights for the current user. For other types the integration must exist and
	 * be charged to the current user, and this is checked before anything is copied.
	 */
	public String resolveSourceUuid(WikiVersionControl entity, boolean isSetResource) {
		String uuid;
		if (Objects.equals(entity.getSourceType(), 1)) {
			WikiSpace space = wikiSpaceService.getById(entity.getSourceId());
			if (!userDataAuthService.canViewData(space.getId(), space.getCreateUserId())) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_VIEW_RECORD);
			}
			uuid = space.getUuid();
		} else {
			WikiIntegrate integrate = wikiIntegrateService.getById(entity.getSourceId());
			DocUserDetails curUser = UserContext.getCurrentUser();
			if (integrate == null || !Objects.equals(integrate.getChargeUserId(), curUser.getUserId())) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_VIEW_RECORD);
			}
			if (isSetResource) {
				entity.setLogoUrl(integrate.getLogoUrl());
				entity.setIntegrateTitle(integrate.getIntegrateTitle());
				entity.setHomePageContent(integrate.getHomePageContent());
				entity.setMenuContent(integrate.getMenuContent());
				entity.setShowHomePage(integrate.getShowHomePage());
				entity.setStatisticsKey(integrate.getStatisticsKey());
				entity.setSpaceUuid(integrate.getSpaceUuid());
			}
			uuid = integrate.getSpaceUuid();
		}
		return uuid;
	}
}
