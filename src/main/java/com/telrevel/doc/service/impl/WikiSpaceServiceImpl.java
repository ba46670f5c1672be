/*
 * Read-only queries over wiki spaces; every method excludes deleted rows (delFlag 0). Several
 * methods restrict results to spaces with AI sync enabled and a non-null AI knowledge base id, and
 * return that id. listSpacesByKeys consults the license service and, when the upgrade has expired,
 * narrows its keys to ids from listSpaceIdsByStatus. buildSpacePath returns a knowledge base id
 * only once the sync service reports the given key done.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceMapper;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 知识库表 服务实现类
 * </p>
 *
 */
@Service
public class WikiSpaceServiceImpl extends ServiceImpl<WikiSpaceMapper, WikiSpace> implements com.telrevel.doc.service.WikiSpaceManager {

	@Resource
	com.telrevel.doc.service.UserDataAuthService userDataAuthService;
	@Resource
	com.telrevel.doc.service.AiThirdPartySyncService aiThirdPartySyncService;
	@Resource
	com.telrevel.doc.license.LicenseService systemAuthService;

	@Override
	public Set<Long> listSpaceIds() {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		Map<Long, Integer> spaceMapCount = userDataAuthService.mapDataAuthCounts();

		LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(WikiSpace::getDelFlag, 0);
		wrapper.and(w -> w.eq(WikiSpace::getType, 1).or()
			.eq(WikiSpace::getCreateUserId, currentUser.getUserId()).or()
			.in(MapUtils.isNotEmpty(spaceMapCount), WikiSpace::getId, spaceMapCount.keySet()));
		wrapper.select(WikiSpace::getGroupId);

		return this.list(wrapper).stream().map(WikiSpace::getGroupId).collect(Collectors.toSet());
	}

	@Override
	public Set<Long> listSpaceIdsByStatus(boolean openDoc) {
		// Page 1 with size 1 and no count query, so at most one id is returned: the lowest
		// matching one.
		IPage<WikiSpace> page = Page.of(1, 1, false);
		this.page(page, new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.eq(openDoc, WikiSpace::getOpenDoc, 1)
			.select(WikiSpace::getId)
			.orderByAsc(WikiSpace::getId));
		if (CollectionUtils.isEmpty(page.getRecords())) {
			return Collections.emptySet();
		}
		return page.getRecords().stream().map(WikiSpace::getId).collect(Collectors.toSet());
	}

	@Override
	public WikiSpace findSpaceByKey(String spaceKey, boolean openDoc) {
		if (StringUtils.isBlank(spaceKey)) {
			return null;
		}
		return this.getOne(new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getUuid, spaceKey)
			.eq(WikiSpace::getDelFlag, 0)
			.eq(openDoc, WikiSpace::getOpenDoc, 1));
	}

	@Override
	public List<WikiSpace> listSpacesByKeys(List<String> keyList, boolean openDoc) {
		if (CollectionUtils.isEmpty(keyList)) {
			return Collections.emptyList();
		}
		LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.in(WikiSpace::getUuid, keyList);
		// The id narrowing applies only when openDoc is requested and the license upgrade has
		// expired. If listSpaceIdsByStatus finds nothing, no space is returned.
		if (openDoc && systemAuthService.isUpgradeExpired()) {
			Set<Long> spaceIds = listSpaceIdsByStatus(true);
			if (CollectionUtils.isEmpty(spaceIds)) {
				return Collections.emptyList();
			}
			wrapper.in(WikiSpace::getId, spaceIds);
		}
		return this.list(wrapper);
	}

	@Override
	public boolean existsSpaces(List<String> spaceKeyList) {
		if (CollectionUtils.isEmpty(spaceKeyList)) {
			return false;
		}
		long count = count(new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.eq(WikiSpace::getAiSyncEnable, 1)
			.isNotNull(WikiSpace::getAiKbId)
			.in(WikiSpace::getUuid, spaceKeyList));
		// True when at least one key names a non-deleted, AI-synced space with a knowledge base
		// id.
		return count > 0;
	}

	@Override
	public List<String> listSpaceNames(String space) {
		if (StringUtils.isBlank(space)) {
			return Collections.emptyList();
		}

		// Comma-separated ids such as "3,7" become ["3","7"] and are matched against the id column
		// as strings.
		String[] split = space.split(",");
		List<WikiSpace> spaces = list(new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.eq(WikiSpace::getAiSyncEnable, 1)
			.in(WikiSpace::getId, Arrays.asList(split))
			.isNotNull(WikiSpace::getAiKbId)
			.select(WikiSpace::getAiKbId));

		if (CollectionUtils.isEmpty(spaces)) {
			return Collections.emptyList();
		}
		// Blank knowledge base ids are dropped even though nulls were already excluded in the
		// query.
		return spaces.stream().map(WikiSpace::getAiKbId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
	}

	@Override
	public WikiSpace findSpaceDetail(Long spaceId) {
		// Only five columns are selected, so other fields on the returned entity stay null.
		return getOne(new LambdaQueryWrapper<WikiSpace>()
			.select(WikiSpace::getId, WikiSpace::getUuid, WikiSpace::getType, WikiSpace::getName, WikiSpace::getCreateUserId)
			.eq(WikiSpace::getDelFlag, 0)
			.eq(WikiSpace::getId, spaceId));
	}

	@Override
	public Map<Long, WikiSpace> mapSpacesById(List<Long> wikiSpaceIdList) {
		if (CollectionUtils.isEmpty(wikiSpaceIdList)) {
			return Collections.emptyMap();
		}

		List<WikiSpace> spaces = list(new LambdaQueryWrapper<WikiSpace>()
			.select(WikiSpace::getId, WikiSpace::getType, WikiSpace::getName, WikiSpace::getCreateUserId)
			.eq(WikiSpace::getDelFlag, 0)
			.in(WikiSpace::getId, wikiSpaceIdList));

		if (CollectionUtils.isEmpty(spaces)) {
			return Collections.emptyMap();
		}
		return spaces.stream().collect(Collectors.toMap(WikiSpace::getId, Function.identity()));
	}

	@Override
	public String buildSpacePath(String spaceId, String parentSyncKey) {
		// Returns null when either argument is blank, before any query runs.
		if (StringUtils.isAnyBlank(spaceId, parentSyncKey)) {
			return null;
		}
		WikiSpace wikiSpace = getOne(new LambdaQueryWrapper<WikiSpace>()
			.eq(WikiSpace::getDelFlag, 0)
			.eq(WikiSpace::getAiSyncEnable, 1)
			.eq(WikiSpace::getId, spaceId)
			.isNotNull(WikiSpace::getAiKbId)
			.select(WikiSpace::getId, WikiSpace::getAiKbId));
		if (wikiSpace == null) {
			return null;
		}
		// Returns the knowledge base id only when the sync service reports parentSyncKey done for
		// this space; otherwise null, the same as for a missing space.
		if (aiThirdPartySyncService.isSyncDone(wikiSpace.getId(), parentSyncKey)) {
			return wikiSpace.getAiKbId();
		}
		return null;
	}

}
