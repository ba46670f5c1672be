/*
 * Manages tag trees of three kinds chosen by tagType: 1 platform-wide, 2 bound to a space, 3 owned
 * by one user. Writes pass a permission check first, then copy only chosen columns into a fresh
 * entity. Trees are stored flat by parentId with 0 as root. getRemoveTagId walks them with one
 * query per level, while getTagSearchView loads one filtered list and nests it in memory through
 * buildTagTree.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import com.telrevel.doc.data.repository.manage.mapper.WikiTagsMapper;
import com.telrevel.doc.data.repository.manage.param.NodeMoveParam;
import com.telrevel.doc.data.repository.manage.vo.WikiTagsSearchVo;
import com.telrevel.doc.data.repository.manage.vo.WikiTagsVo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiPageTagsManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.service.WikiTagsManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WikiTagsServiceImpl extends ServiceImpl<WikiTagsMapper, WikiTags> implements WikiTagsManager {

	@Resource
	WikiTagsMapper wikiTagsMapper;
	@Resource
	WikiPageTagsManager wikiPageTagsService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserDataAuthService userDataAuthService;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WikiTags addTag(WikiTags entity) {
		// Throws before any write. For an existing id the stored tag's type decides, not the type
		// sent in.
		checkTagWritePermission(entity);
		DocUserDetails curUser = UserContext.getCurrentUser();
		Long parentId = Optional.ofNullable(entity.getParentId()).orElse(0L);
		WikiTags dbTag = new WikiTags();
		dbTag.setId(entity.getId());
		dbTag.setTagName(entity.getTagName());
		dbTag.setTagColor(entity.getTagColor());
		dbTag.setTagIcon(entity.getTagIcon());
		dbTag.setTagType(entity.getTagType());
		dbTag.setSpaceId(entity.getSpaceId());
		dbTag.setSeqNo(entity.getSeqNo());
		dbTag.setParentId(parentId);
		// New tags go after their siblings. getLastSeq looks only at the parent id and a null
		// counts as 0, so siblings up to seq 4 give 5 and a first child gets 1. On update the
		// seqNo that was sent is kept.
		if (dbTag.getId() == null) {
			dbTag.setYn(1);
			dbTag.setCreated(new Date());
			dbTag.setCreateUserId(curUser.getUserId());
			dbTag.setCreateUser(curUser.getUsername());
			Integer seqNo = wikiTagsMapper.getLastSeq(parentId);
			seqNo = Optional.ofNullable(seqNo).orElse(0);
			dbTag.setSeqNo(seqNo + 1);
		} else {
			dbTag.setModified(new Date());
			dbTag.setModifyUserId(curUser.getUserId());
			dbTag.setModifyUser(curUser.getUsername());
		}
		// saveOrUpdate inserts when the id is null and fills in the generated id. Only that id is
		// copied back to the caller's object, not the computed seqNo or the audit fields.
		this.saveOrUpdate(dbTag);
		entity.setId(dbTag.getId());
		return entity;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void removeTagsBySpace(Long id) {
		checkTagPermission(id);
		Set<Long> removeTagIds = new HashSet<>();
		removeTagIds.add(id);
		// The set holds the tag plus every descendant, so the batch delete removes the whole
		// subtree. If any tag in it is in use, the removal is refused before anything is deleted.
		this.getRemoveTagId(removeTagIds, id);
		boolean isTagInUsed = wikiPageTagsService.checkTagsUsed(removeTagIds);
		if (isTagInUsed) {
			throw new AssertionException(ErrorMessage.TAG_IN_USED);
		}
		removeBatchByIds(removeTagIds);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void moveTagNode(NodeMoveParam param) {
		checkTagPermission(param.getId());
		// A null target means the root, id 0, and the target's permission is checked only for a
		// real id above 0.
		Long targetId = Optional.ofNullable(param.getTargetId()).orElse(0L);
		if (targetId > 0) {
			checkTagPermission(targetId);
		}
		WikiTags updateEntity = new WikiTags();
		updateEntity.setId(param.getId());
		WikiTags targetNode = this.getById(targetId);
		// Type 1 makes the node the target's first child at seq 0. Types 2 and 3 put it under the
		// target's parent at the target's seq or one after, once updateAfterSeq has run from that
		// seq, so a target at seq 3 gives 3 or 4. Any other value sets only the id.
		if (Objects.equals(param.getTargetType(), 1)) {
			// 目标节点的子节点
			updateEntity.setSeqNo(0);
			updateEntity.setParentId(targetId);
		} else {
			// 拖到兄弟节点
			if (Objects.equals(param.getTargetType(), 2)) {
				// 前节点
				Integer oldSeq = targetNode.getSeqNo();
				wikiTagsMapper.updateAfterSeq(targetNode.getParentId(), oldSeq);
				updateEntity.setSeqNo(oldSeq);
				updateEntity.setParentId(targetNode.getParentId());
			} else if (Objects.equals(param.getTargetType(), 3)) {
				// 后节点
				Integer oldSeq = targetNode.getSeqNo();
				wikiTagsMapper.updateAfterSeq(targetNode.getParentId(), oldSeq + 1);
				updateEntity.setSeqNo(oldSeq + 1);
				updateEntity.setParentId(targetNode.getParentId());
			}
		}
		this.updateById(updateEntity);
	}

	@Override
	public WikiTagsSearchVo getTagSearchView(Long spaceId) {
		WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
		boolean canAccessManagerSpaceTags = userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType());
		DocUserDetails curUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<WikiTags> queryWrapper = new LambdaQueryWrapper<>();
		// Platform tags are always included. Space tags come only for this space and only when
		// canAccessManagerSpaceTags is true, because otherwise the conditional or is not added.
		// User tags come only for the current user.
		queryWrapper.and(wrapper -> wrapper.eq(WikiTags::getTagType, 1)
				.or(canAccessManagerSpaceTags, it -> it.eq(WikiTags::getTagType, 2).eq(WikiTags::getSpaceId, spaceId))
				.or(it -> it.eq(WikiTags::getTagType, 3).eq(WikiTags::getCreateUserId, curUser.getUserId())));
		List<WikiTags> tags = this.list(queryWrapper);
		// Collectors.groupingBy throws on a null key, so null parents become 0 first, which also
		// makes them roots.
		tags.forEach(it -> it.setParentId(Optional.ofNullable(it.getParentId()).orElse(0L)));
		Map<Integer, List<WikiTags>> typeTagsMap = tags.stream().collect(Collectors.groupingBy(WikiTags::getTagType));
		List<WikiTags> systemTags = typeTagsMap.getOrDefault(1, Collections.emptyList());
		List<WikiTags> spaceTags = typeTagsMap.getOrDefault(2, Collections.emptyList());
		List<WikiTags> userTags = typeTagsMap.getOrDefault(3, Collections.emptyList());

		Map<Long, List<WikiTags>> systemParentMap = systemTags.stream().collect(Collectors.groupingBy(WikiTags::getParentId));
		Map<Long, List<WikiTags>> spaceParentMap = spaceTags.stream().collect(Collectors.groupingBy(WikiTags::getParentId));
		Map<Long, List<WikiTags>> userParentMap = userTags.stream().collect(Collectors.groupingBy(WikiTags::getParentId));
		WikiTagsSearchVo wikiTagsSearchVo = new WikiTagsSearchVo();
		// Each tree starts from its kind's parent-0 group, so a tag whose parent was not loaded is
		// never reached.
		wikiTagsSearchVo.setPlatformTags(this.buildTagTree(systemParentMap.get(0L), systemParentMap));
		wikiTagsSearchVo.setSpaceTags(this.buildTagTree(spaceParentMap.get(0L), spaceParentMap));
		wikiTagsSearchVo.setUserTags(this.buildTagTree(userParentMap.get(0L), userParentMap));
		return wikiTagsSearchVo;
	}

	@Override
	public List<Long> listChildTagIds(Long spaceId) {
		DocUserDetails curUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<WikiTags> queryWrapper = new LambdaQueryWrapper<>();
		// Uses the same filter as getTagSearchView, but space tags are not gated by data
		// permission and only ids are selected.
		queryWrapper.and(wrapper -> wrapper.eq(WikiTags::getTagType, 1)
						.or(it -> it.eq(WikiTags::getTagType, 2).eq(WikiTags::getSpaceId, spaceId))
						.or(it -> it.eq(WikiTags::getTagType, 3).eq(WikiTags::getCreateUserId, curUser.getUserId())));
		queryWrapper.select(WikiTags::getId);
		return this.list(queryWrapper).stream().map(WikiTags::getId).collect(Collectors.toList());
	}

	@Override
	public void updateTag(WikiTags entity) {
		// Not transactional, and only the name, color, icon and modifier columns are set. Type,
		// space, parent and order stay as stored, and null fields are skipped under MyBatis-Plus's
		// default update strategy.
		checkTagWritePermission(entity);
		DocUserDetails curUser = UserContext.getCurrentUser();
		WikiTags dbTag = new WikiTags();
		dbTag.setId(entity.getId());
		dbTag.setTagName(entity.getTagName());
		dbTag.setTagColor(entity.getTagColor());
		dbTag.setTagIcon(entity.getTagIcon());
		dbTag.setModified(new Date());
		dbTag.setModifyUserId(curUser.getUserId());
		dbTag.setModifyUser(curUser.getUsername());
		this.updateById(dbTag);
	}

	/**
	 * Works depth first with one query per tag: children are recursed into before their ids are
	 * added, and a leaf adds nothing.
	 */
	public void getRemoveTagId(Set<Long> removeTagIds, Long id) {
		LambdaQueryWrapper<WikiTags> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiTags::getParentId, id);
		List<WikiTags> wikiTags = this.list(queryWrapper);
		if (!CollectionUtils.isEmpty(wikiTags)) {
			for (WikiTags tag : wikiTags) {
				this.getRemoveTagId(removeTagIds, tag.getId());
			}
			removeTagIds.addAll(wikiTags.stream().map(WikiTags::getId).collect(Collectors.toSet()));
		}
	}

	/**
	 * Sorts each sibling list in place by seqNo, then builds each tag's children from the list
	 * keyed by its id. A null or empty list returns empty, which ends the recursion at the leaves.
	 */
	private List<WikiTagsVo> buildTagTree(List<WikiTags> tagList, Map<Long, List<WikiTags>> parentIdTagMap) {
		if (CollectionUtils.isEmpty(tagList)) {
			return Collections.emptyList();
		}
		List<WikiTagsVo> wikiTags = new LinkedList<>();
		tagList.sort(Comparator.comparingInt(WikiTags::getSeqNo));
		for (WikiTags tag : tagList) {
			List<WikiTags> children = parentIdTagMap.get(tag.getId());
			List<WikiTagsVo> normalWikiTagsVo = this.buildTagTree(children, parentIdTagMap);
			WikiTagsVo wikiTagsVo = new WikiTagsVo();
			wikiTagsVo.setId(tag.getId());
			wikiTagsVo.setParentId(tag.getParentId());
			wikiTagsVo.setTagName(tag.getTagName());
			wikiTagsVo.setTagType(tag.getTagType());
			wikiTagsVo.setTagColor(tag.getTagColor());
			wikiTagsVo.setTagIcon(tag.getTagIcon());
			wikiTagsVo.setSeqNo(tag.getSeqNo());
			wikiTagsVo.setChildren(normalWikiTagsVo);
			wikiTags.add(wikiTagsVo);
		}
		return wikiTags;
	}

	/**
	 * Type 1 needs system management, type 2 needs view rights on the tag's space, and type 3
	 * needs the creator. canAccess starts false, so any other type is denied.
	 */
	private void checkTagPermission(Long tagId) {
		DocUserDetails curUser = UserContext.getCurrentUser();
		WikiTags checkTag = this.getById(tagId);
		if (checkTag == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		boolean canAccess = false;
		// 平台标签需要系统接入管理权限
		if (Objects.equals(checkTag.getTagType(), 1)) {
			canAccess =  UserContext.isSystemManage();
		} else if (Objects.equals(checkTag.getTagType(), 2)) {
			// 空间标签需要空间接入管理权限
			WikiSpace wikiSpace = wikiSpaceService.getById(checkTag.getSpaceId());
			canAccess = userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId());
		} else if (Objects.equals(checkTag.getTagType(), 3)) {
			// 我的标签仅自己可操作
			canAccess =  (Objects.equals(curUser.getUserId(), checkTag.getCreateUserId()));
		}
		if (!canAccess) {
			throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_OPERATE_RECORD);
		}
	}

	/**
	 * With an id, the stored tag decides. For a new tag the type that was sent is checked, and
	 * since canAccess starts true, type 3 and unknown types pass.
	 */
	private void checkTagWritePermission(WikiTags checkTag) {
		if (checkTag.getId() != null) {
			checkTagPermission(checkTag.getId());
		} else {
			boolean canAccess = true;
			// 平台标签需要系统接入管理权限
			if (Objects.equals(checkTag.getTagType(), 1)) {
				canAccess =  UserContext.isSystemManage();
			} else if (Objects.equals(checkTag.getTagType(), 2)) {
				// 空间标签需要空间接入管理权限
				WikiSpace wikiSpace = wikiSpaceService.getById(checkTag.getSpaceId());
				canAccess = userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId());
			}
			if (!canAccess) {
				throw new AssertionException(ErrorMessage.NO_PERMISSION_TO_OPERATE_RECORD);
			}
		}
	}

}
