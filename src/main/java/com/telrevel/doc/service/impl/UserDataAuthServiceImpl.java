/*
 * Manages per-user and per-department grants on wiki spaces and pages, stored as UserDataAuth
 * rows, and answers access questions from them. Grants are written through spaceAuthUpdate or
 * pageAuthUpdate, which upsert one row per target through saveAuth. Reads build the current user's
 * live grants with the same condition each time: own user id, own departments, or parent
 * departments whose grant has includeChildren set, and no expiry or an expiry not yet passed.
 * Page-level checks walk the space's page tree with collectAllowedIds so that a grant on a page
 * can extend to its descendants. Creators of a space and users for whom
 * UserContext.isManagerCanViewAll() is true bypass every stored-grant check.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.commerce.Roles;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.PageActionLog;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.UserDataAuthMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.PageActionLogService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.vo.PageTreeNode;
import com.telrevel.doc.vo.SpacePageAuth;
import com.telrevel.doc.vo.SpaceViewPageAuth;
import com.telrevel.doc.vo.UserDataAuthVo;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * MyBatis-Plus service over the UserDataAuth table; list, count, getOne, save, updateById and
 * removeById act on that table, and the injected services supply spaces, pages, users, departments
 * and action logs.
 */
@Service
public class UserDataAuthServiceImpl extends ServiceImpl<UserDataAuthMapper, UserDataAuth> implements UserDataAuthService {
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	DepartmentService departmentService;
	@Resource
	WikiPageManager wikiPageService;
	@Resource
	PageActionLogService pageActionLogService;

	/**
	 * A dataType of 1 lists grants on a space and 2 lists grants on a page; any other value is
	 * rejected. No permission check is made on the caller here, unlike listDataAuthItemsByRole.
	 */
	@Override
	public Result<List<UserDataAuthVo>> listDataAuthItems(Long dataId, Integer authTarget, Integer dataType, Long spaceId) {
		List<Integer> dataTypes;
		if (Objects.equals(dataType, 1)) {
			dataTypes = Roles.Role2.spaceAccess;
			WikiSpace wikiSpace = wikiSpaceService.getById(dataId);
			if (wikiSpace == null) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_MEMBERS);
			}
			// The space's own id replaces whatever spaceId the caller passed, so the query is
			// scoped to the space that was found.
			spaceId = wikiSpace.getId();
		} else if (Objects.equals(dataType, 2)) {
			dataTypes = Roles.Role2.pageEdit;
			// When no page id is given, the caller's spaceId is kept and the query lists page
			// grants across that whole space.
			if (dataId != null) {
				WikiPage page = wikiPageService.getById(dataId);
				spaceId = page.getSpaceId();
			}
		} else {
			return ApiResult.warn(ErrorMessage.MODULE_TYPE_ERROR);
		}
		return listAuthItems(dataId, authTarget, dataType, dataTypes, spaceId);
	}

	/**
	 * Same selection as listDataAuthItems, plus a check on the caller: space listings need
	 * canViewData, page listings need canAccessDataScoped with requireChildren set, so a page
	 * grant must cover descendants to pass.
	 */
	@Override
	public Result<List<UserDataAuthVo>> listDataAuthItemsByRole(Long dataId, Integer authTarget, Integer dataType, Long spaceId) {
		List<Integer> dataTypes;
		if (Objects.equals(dataType, 1)) {
			dataTypes = Roles.Role2.spaceAccess;
			WikiSpace wikiSpace = wikiSpaceService.getById(dataId);
			if (wikiSpace == null || !this.canViewData(dataId, wikiSpace.getCreateUserId())) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE_MEMBERS);
			}
			spaceId = wikiSpace.getId();
		} else if (Objects.equals(dataType, 2)) {
			dataTypes = Roles.Role2.pageEdit;
			if (dataId != null) {
				WikiPage page = wikiPageService.getById(dataId);
				spaceId = page.getSpaceId();
			}
			// spaceId here comes from the page when dataId is set, otherwise from the argument; a
			// null spaceId leads to no space being found and a warning.
			WikiSpace wikiSpace = this.wikiSpaceService.getById(spaceId);
			if (wikiSpace == null || !this.canAccessDataScoped(spaceId, dataId, wikiSpace.getCreateUserId(), true)) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_DIRECTORY_COLLABORATORS);
			}
		} else {
			return ApiResult.warn(ErrorMessage.MODULE_TYPE_ERROR);
		}
		return listAuthItems(dataId, authTarget, dataType, dataTypes, spaceId);
	}

	/**
	 * Shared query and mapping step: fetches live grant rows of the given module types, then
	 * resolves user names, department names and, for pages, page names in one batch lookup each
	 * before building the view objects.
	 */
	private ApiResult<List<UserDataAuthVo>> listAuthItems(
			Long dataId, Integer authTarget, Integer dataType, List<Integer> dataTypes, Long spaceId) {
		// The dataId and spaceId conditions are only added when their value is non-null, so a null
		// dataId lists grants on every module of the requested types in the space.
		LambdaQueryWrapper<UserDataAuth> lambdaQueryWrapper = new QueryWrapper<UserDataAuth>()
				.lambda()
				.eq(UserDataAuth::getDelFlag, 0)
				.in(UserDataAuth::getSysModuleType, dataTypes)
				.eq(dataId != null, UserDataAuth::getSysModuleId, dataId)
				.eq(spaceId != null, UserDataAuth::getSpaceId, spaceId);
		// authTarget only narrows space listings: 1 keeps rows with a positive userId (user
		// grants), 2 keeps rows with a positive departmentId (department grants); page listings
		// return both kinds.
		if (Objects.equals(dataType, 1)) {
			if (Objects.equals(authTarget, 1)) {
				lambdaQueryWrapper.gt(UserDataAuth::getUserId, 0);
			} else if (Objects.equals(authTarget, 2)) {
				lambdaQueryWrapper.gt(UserDataAuth::getDepartmentId, 0);
			}
		}
		List<UserDataAuth> authList = this.list(lambdaQueryWrapper);
		if (CollectionUtils.isEmpty(authList)) {
			return ApiResult.ok();
		}
		Map<Long, String> userMap = new HashMap<>(0);
		// Each grant row carries either a user id or a department id, so nulls are filtered before
		// the batch lookups.
		List<Long> userIds = authList.stream().map(UserDataAuth::getUserId).filter(Objects::nonNull).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(userIds)) {
			// Blank user names become "-", which also keeps Collectors.toMap from receiving a null
			// value, which it rejects.
			userMap.putAll(userInfoService.listByIds(userIds).stream()
					.collect(Collectors.toMap(UserInfo::getId, r -> StringUtils.defaultIfBlank(r.getUserName(), "-"))));
		}
		Map<Long, String> departmentMap = new HashMap<>(0);
		List<Long> departmentIds = authList.stream().map(UserDataAuth::getDepartmentId).filter(Objects::nonNull).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(departmentIds)) {
			departmentMap.putAll(departmentService.listByIds(departmentIds).stream().collect(Collectors.toMap(Department::getId, Department::getDepartmentName)));
		}
		Map<Long, String> pageMap = new HashMap<>(0);
		// Page names are only needed for page grants, where sysModuleId is a page id; for space
		// grants it is a space id.
		if (Objects.equals(dataType, 2)) {
			List<Long> pageIds = authList.stream().map(UserDataAuth::getSysModuleId).filter(Objects::nonNull).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(pageIds)) {
				pageMap.putAll(wikiPageService.listByIds(pageIds).stream().collect(Collectors.toMap(WikiPage::getId, WikiPage::getName)));
			}
		}
		List<UserDataAuthVo> authVos = authList.stream().map(auth -> new UserDataAuthVo(auth, userMap, departmentMap, pageMap)).collect(Collectors.toList());
		return ApiResult.ok(authVos);
	}

	/**
	 * Returns the space's SPACE_MANAGE holders whose grant is unexpired, with the space creator
	 * appended when not already present, so the creator always shows as a manager.
	 */
	@Override
	public Result<List<UserDataAuthVo>> listDataAuthItemsByUser(Long spaceId) {
		LambdaQueryWrapper<UserDataAuth> lambdaQueryWrapper = new QueryWrapper<UserDataAuth>().lambda();
		List<UserDataAuth> authList = this.list(lambdaQueryWrapper.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getSysModuleType, Roles.Role2.SPACE_MANAGE.getCode())
				.eq(UserDataAuth::getSysModuleId, spaceId)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		// Starts as an empty mutable list so the creator entry can still be added when the space
		// has no stored managers.
		List<UserDataAuthVo> authVos = new LinkedList<>();
		if (CollectionUtils.isNotEmpty(authList)) {
			Map<Long, String> userMap = new HashMap<>(0);
			List<Long> userIds = authList.stream().map(UserDataAuth::getUserId).filter(Objects::nonNull).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(userIds)) {
				userMap.putAll(userInfoService.listByIds(userIds).stream().collect(Collectors.toMap(UserInfo::getId, UserInfo::getUserName)));
			}
			Map<Long, String> departmentMap = new HashMap<>(0);
			List<Long> departmentIds = authList.stream().map(UserDataAuth::getDepartmentId).filter(Objects::nonNull).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(departmentIds)) {
				departmentMap.putAll(departmentService.listByIds(departmentIds).stream().collect(Collectors.toMap(Department::getId, Department::getDepartmentName)));
			}
			authVos = authList.stream().map(auth -> new UserDataAuthVo(auth, userMap, departmentMap, Collections.emptyMap())).collect(Collectors.toList());
		}
		// 加上创建者
		WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
		// Each entry's getDataId is compared with the creator's user id to decide whether the
		// creator is already listed.
		boolean hasMine = authVos.stream().anyMatch(e -> Objects.equals(e.getDataId(), wikiSpace.getCreateUserId()));
		if (!hasMine) {
			authVos.add(new UserDataAuthVo(wikiSpace.getCreateUserId(), wikiSpace.getCreateUserName()));
		}
		return ApiResult.ok(authVos);
	}

	/**
	 * Grants space access only when the caller passes canViewData on the target space (creator,
	 * manager-view-all, or an unexpired SPACE_MANAGE grant); sysModuleId is taken as the space id.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> checkDataAuth(UserDataAuthParam authParam) {
		// 判断空间权限
		WikiSpace wikiSpace = this.wikiSpaceService.getById(authParam.getSysModuleId());
		if (wikiSpace == null || !this.canViewData(authParam.getSysModuleId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
		}
		// The verified space id is written back into the parameter so saveAuth stores it as the
		// row's spaceId.
		authParam.setSpaceId(wikiSpace.getId());

		return this.spaceAuthUpdate(authParam);
	}

	/**
	 * Like checkDataAuth but checks only that the space exists, then writes the same space-access
	 * grants.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> grantDataAuth(UserDataAuthParam authParam) {
		// 修改空间权限
		WikiSpace wikiSpace = this.wikiSpaceService.getById(authParam.getSysModuleId());
		if (wikiSpace == null) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
		}
		authParam.setSpaceId(wikiSpace.getId());

		return spaceAuthUpdate(authParam);
	}

	/**
	 * Accepts comma-separated id strings, for example userIds "5,abc,,7": NumberUtils.toLong gives
	 * 5, 0, 0, 7, the non-positive values are skipped, and grants are written for users 5 and 7.
	 * Each target gets at most one upsert through findUserAuth or findDeptAuth and saveAuth.
	 */
	private Result<Object> spaceAuthUpdate(UserDataAuthParam authParam) {
		// 授权用户
		if (StringUtils.isNotBlank(authParam.getUserIds())) {
			for (String userIdStr : authParam.getUserIds().split(",")) {
				Long userId = NumberUtils.toLong(userIdStr);
				if (userId > 0) {
					// Looks up an existing live space-access row for this user and space so it is
					// updated in place rather than duplicated.
					UserDataAuth auth = this.findUserAuth(userId, authParam.getSysModuleId(), Roles.Role2.spaceAccess);
					this.saveUserAuth(authParam, auth, userId);
				}
			}
		}
		// 授权部门
		if (StringUtils.isNotBlank(authParam.getDepartmentIds())) {
			for (String userIdStr : authParam.getDepartmentIds().split(",")) {
				Long userId = NumberUtils.toLong(userIdStr);
				if (userId > 0) {
					// The same upsert for departments; the loop variable holds a department id
					// despite its name.
					UserDataAuth auth = this.findDeptAuth(userId, authParam.getSysModuleId(), Roles.Role2.spaceAccess);
					this.saveDeptAuth(authParam, auth, userId);
				}
			}
		}
		return ApiResult.ok();
	}

	/**
	 * dataId is the id of a grant row; its sysModuleId is read as a space id, and the caller must
	 * pass canViewData on that space before the row is removed.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> revokeDataAuth(Long dataId) {
		// 判断空间权限
		UserDataAuth auth = this.getById(dataId);
		if (auth == null) {
			return ApiResult.warn(ErrorMessage.AUTH_RECORD_NOT_FOUND);
		}
		WikiSpace wikiSpace = this.wikiSpaceService.getById(auth.getSysModuleId());
		if (wikiSpace == null || !this.canViewData(auth.getSysModuleId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
		}

		this.removeById(dataId);
		return ApiResult.ok();
	}

	/**
	 * Page grants: the caller must pass canAccessDataScoped on the page with requireChildren set,
	 * meaning edit rights that reach the page through a grant covering descendants, or full space
	 * rights.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> modifyDataAuth(UserDataAuthParam authParam) {
		// 判断空间权限
		WikiPage wikiPage = wikiPageService.getById(authParam.getSysModuleId());
		WikiSpace wikiSpace = this.wikiSpaceService.getById(wikiPage.getSpaceId());
		if (wikiSpace == null || !this.canAccessDataScoped(wikiPage.getSpaceId(), wikiPage.getId(), wikiSpace.getCreateUserId(), true)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_DIRECTORY_COLLABORATORS);
		}
		// The page's space id is stored on each grant so space-scoped queries such as
		// loadUserDataPermission find it.
		authParam.setSpaceId(wikiPage.getSpaceId());

		return pageAuthUpdate(authParam);
	}

	/**
	 * Writes page grants after only checking that the page exists; the grant path is the same
	 * pageAuthUpdate used by modifyDataAuth.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> dropDataAuth(UserDataAuthParam authParam) {
		// 判断空间权限
		WikiPage wikiPage = wikiPageService.getById(authParam.getSysModuleId());
		if (wikiPage == null) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_DIRECTORY_COLLABORATORS);
		}
		authParam.setSpaceId(wikiPage.getSpaceId());

		return pageAuthUpdate(authParam);
	}

	/**
	 * Upserts page grants for listed users and departments and logs each one. Ids with no matching
	 * user or department record are skipped, so nothing is saved or logged for them.
	 */
	private Result<Object> pageAuthUpdate(UserDataAuthParam authParam) {
		// 授权用户
		if (StringUtils.isNotBlank(authParam.getUserIds())) {
			// Blank pieces are dropped and unparseable ones become 0, which then finds no user in
			// the lookup map.
			Long[] userIdList = Stream.of(authParam.getUserIds().split(","))
					.filter(e -> StringUtils.isNotBlank(e))
					.map(e -> NumberUtils.toLong(e))
					.toArray(Long[]::new);
			// One batch lookup resolves all user names instead of a query per id.
			Map<Long, UserInfo> userInfoMap = userInfoService.mapUsersById(userIdList);
			for (Long userId : userIdList) {
				UserInfo userInfo = userInfoMap.get(userId);
				if (userInfo == null) {
					continue;
				}
				UserDataAuth auth = this.findUserAuth(userId, authParam.getSysModuleId(), Roles.Role2.pageEdit);
				this.saveUserAuth(authParam, auth, userId);
				PageActionLog actionLog = PageActionLog.ofUser(userId, userInfo.getUserName());
				// auth is the row as it was before saveUserAuth ran (null for a new grant), since
				// saveAuth writes a new object; the logger receives the prior state next to the
				// request.
				pageActionLogService.checkActionAuth(authParam, auth, actionLog);
			}
		}
		// 授权部门
		if (StringUtils.isNotBlank(authParam.getDepartmentIds())) {
			// Department ids are not blank-filtered; a blank or bad piece becomes 0, which is
			// skipped unless a department with id 0 exists.
			List<Long> departIdList = Stream.of(authParam.getDepartmentIds().split(","))
					.map(e -> NumberUtils.toLong(e))
					.collect(Collectors.toList());
			Map<Long, Department> departmentMap = this.departmentService.mapDepartmentsById(departIdList);
			for (Long departId : departIdList) {
				Department department = departmentMap.get(departId);
				if (department == null) {
					continue;
				}
				UserDataAuth auth = this.findDeptAuth(departId, authParam.getSysModuleId(), Roles.Role2.pageEdit);
				this.saveDeptAuth(authParam, auth, departId);
				PageActionLog actionLog = PageActionLog.ofDept(departId, department.getDepartmentName());
				pageActionLogService.checkActionAuth(authParam, auth, actionLog);
			}
		}
		return ApiResult.ok();
	}

	/**
	 * Convenience wrapper: a user grant has a null departmentId.
	 */
	public void saveUserAuth(UserDataAuthParam authParam, UserDataAuth auth, Long userId) {
		this.saveAuth(authParam, auth, userId, null);
	}

	/**
	 * Convenience wrapper: a department grant has a null userId.
	 */
	public void saveDeptAuth(UserDataAuthParam authParam, UserDataAuth auth, Long departId) {
		this.saveAuth(authParam, auth, null, departId);
	}

	/**
	 * Upsert: copies every grant field from the request into a fresh entity. With an existing row
	 * its id is reused and updateById runs, keeping the original creation fields; otherwise
	 * creation time and creator are set and a new row is inserted. A current user must be present
	 * in UserContext.
	 */
	public void saveAuth(UserDataAuthParam authParam, UserDataAuth auth, Long userId, Long departId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		UserDataAuth userDataAuth = new UserDataAuth();
		userDataAuth.setDelFlag(0);
		userDataAuth.setUserId(userId);
		userDataAuth.setDepartmentId(departId);
		userDataAuth.setSpaceId(authParam.getSpaceId());
		userDataAuth.setSysModuleType(authParam.getSysModuleType());
		userDataAuth.setSysModuleId(authParam.getSysModuleId());
		userDataAuth.setIncludeChildren(authParam.getIncludeChildren());
		userDataAuth.setIncludeChildrenPage(authParam.getIncludeChildrenPage());
		userDataAuth.setExpirationTime(authParam.getExpirationTime());
		userDataAuth.setUpdateUid(currentUser.getUserId());
		userDataAuth.setUpdateTime(new Date());
		if (auth != null) {
			userDataAuth.setId(auth.getId());
			this.updateById(userDataAuth);
			return;
		}
		userDataAuth.setCreationTime(new Date());
		userDataAuth.setCreateUid(currentUser.getUserId());
		this.save(userDataAuth);
	}

	/**
	 * Removes one page grant by row id and logs the removal; rows whose module type is not in
	 * pageEdit are reported as not found. The caller must pass the same descendant-covering page
	 * check as modifyDataAuth.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<Object> clearDataAuthCache(Long dataId) {
		// 判断空间权限
		UserDataAuth auth = this.getById(dataId);
		if (!Roles.Role2.pageEdit.contains(auth.getSysModuleType())) {
			return ApiResult.warn(ErrorMessage.AUTH_RECORD_NOT_FOUND);
		}
		WikiPage page = wikiPageService.getById(auth.getSysModuleId());
		WikiSpace wikiSpace = this.wikiSpaceService.getById(page.getSpaceId());
		if (!this.canAccessDataScoped(page.getSpaceId(), page.getId(), wikiSpace.getCreateUserId(), true)) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
		}

		this.removeById(dataId);
		// The row read before removal is passed to the log, so the log keeps what was deleted.
		pageActionLogService.saveActionAuth(auth);
		return ApiResult.ok();
	}

	/**
	 * For each space the current user holds any grant in, keeps the single module type that comes
	 * first in Roles.Role2.allAccess. Example: two grants in space 9 whose types sit at index 2
	 * and then 0 of allAccess leave the type at index 0; a type missing from allAccess gets index
	 * -1 and would win.
	 */
	@Override
	public Map<Long, Integer> mapDataAuthCounts() {
		List<UserDataAuth> allAuthList = this.listCurrentUserAuths();
		Map<Long, Integer> dataAuthMap = new HashMap<>();
		allAuthList.forEach(auth -> {
			if (!dataAuthMap.containsKey(auth.getSpaceId())) {
				dataAuthMap.put(auth.getSpaceId(), auth.getSysModuleType());
			} else {
				Integer lastType = dataAuthMap.get(auth.getSpaceId());
				int lastIndex = Roles.Role2.allAccess.indexOf(lastType);
				int currentIndex = Roles.Role2.allAccess.indexOf(auth.getSysModuleType());
				if (currentIndex < lastIndex) {
					dataAuthMap.put(auth.getSpaceId(), auth.getSysModuleType());
				}
			}
		});
		return dataAuthMap;
	}

	/**
	 * Builds one SpacePageAuth per space from the current user's live grants: page grants keyed by
	 * page id, and the space-level types found in spaceAccess. A space whose grants match neither
	 * list is flagged noAuth.
	 */
	@Override
	public Map<Long, SpacePageAuth> mapUserDataPermissions() {
		List<UserDataAuth> allAuthList = this.listCurrentUserAuths();
		Map<Long, SpacePageAuth> permissionMap = new HashMap<>();
		allAuthList.stream().collect(Collectors.groupingBy(UserDataAuth::getSpaceId)).forEach((spaceId, authList) -> {
			// Several grants can target one page, for example a user grant and a department grant;
			// the merge keeps one of them.
			Map<Long, UserDataAuth> pageAuthMap = authList.stream()
					.filter(auth -> Roles.Role2.pageEdit.contains(auth.getSysModuleType()))
					.collect(Collectors.toMap(UserDataAuth::getSysModuleId, Function.identity(), (auth1, auth2) -> {
						// 如果重复，取较大的子级继承权限
						int includeChildrenPage = Math.max(auth1.getIncludeChildrenPage(), auth2.getIncludeChildrenPage());
						auth1.setIncludeChildrenPage(includeChildrenPage);
						auth2.setIncludeChildrenPage(includeChildrenPage);
						int lastIndex = Roles.Role2.allAccess.indexOf(auth1.getSysModuleType());
						int currentIndex = Roles.Role2.allAccess.indexOf(auth2.getSysModuleType());
						return lastIndex < currentIndex ? auth1 : auth2;
					}));
			List<Integer> spaceAuthList = authList.stream()
					.map(UserDataAuth::getSysModuleType)
					.filter(Roles.Role2.spaceAccess::contains)
					.collect(Collectors.toList());
			SpacePageAuth tempPermission = new SpacePageAuth();
			tempPermission.setPageAuthMap(pageAuthMap);
			tempPermission.setSpaceAuthList(spaceAuthList);
			if (pageAuthMap.isEmpty() && spaceAuthList.isEmpty()) {
				tempPermission.setNoAuth(true);
			}
			permissionMap.put(spaceId, tempPermission);
		});
		return permissionMap;
	}

	/**
	 * Returns every unexpired, non-deleted grant the current user holds directly, through a
	 * department, or through a parent department whose grant has includeChildren set to 1. The
	 * department conditions are only added when the user has departments or parent departments.
	 */
	public List<UserDataAuth> listCurrentUserAuths() {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		return this.list(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
	}

	/**
	 * Despite its name, userId is compared with the current user as the space creator; the creator
	 * and manager-view-all users get haveAllAuth without a query.
	 */
	@Override
	public SpacePageAuth loadUserDataPermission(Long spaceId, Long userId) {
		SpacePageAuth permission = new SpacePageAuth();
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(userId, currentUser.getUserId()) || UserContext.isManagerCanViewAll()) {
			permission.setHaveAllAuth(true);
			return permission;
		}
		// 当前用户权限
		List<UserDataAuth> dataAuths = this.list(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getSpaceId, spaceId)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		// No grants in this space at all yields noAuth.
		if (CollectionUtils.isEmpty(dataAuths)) {
			permission.setNoAuth(true);
			return permission;
		}
		// 检查空间权限
		boolean haveSpaceAuth = dataAuths.stream().anyMatch(e -> Roles.Role2.spaceEdit.contains(e.getSysModuleType()));
		if (haveSpaceAuth) {
			permission.setHaveAllAuth(true);
			return permission;
		}
		Map<Long, UserDataAuth> pageAuthMap = dataAuths.stream().filter(auth -> Roles.Role2.pageEdit.contains(auth.getSysModuleType()))
				.collect(Collectors.toMap(UserDataAuth::getSysModuleId, Function.identity(), (auth1, auth2) -> {
					// 如果重复，取较大的子级继承权限
					int includeChildrenPage = Math.max(auth1.getIncludeChildrenPage(), auth2.getIncludeChildrenPage());
					auth1.setIncludeChildrenPage(includeChildrenPage);
					auth2.setIncludeChildrenPage(includeChildrenPage);
					int lastIndex = Roles.Role2.allAccess.indexOf(auth1.getSysModuleType());
					int currentIndex = Roles.Role2.allAccess.indexOf(auth2.getSysModuleType());
					return lastIndex < currentIndex ? auth1 : auth2;
				}));
		List<Integer> spaceAuthList = dataAuths.stream()
				.map(UserDataAuth::getSysModuleType)
				.filter(Roles.Role2.spaceAccess::contains)
				.collect(Collectors.toList());
		permission.setPageAuthMap(pageAuthMap);
		permission.setSpaceAuthList(spaceAuthList);
		// Reached when grants exist but none are page or space-access types; the result is noAuth
		// like the empty case.
		if (pageAuthMap.isEmpty() && spaceAuthList.isEmpty()) {
			permission.setNoAuth(true);
			return permission;
		}
		return permission;
	}

	/**
	 * Contract used by canAccessDataScoped: an empty map means full edit rights (creator,
	 * manager-view-all, or a space-edit grant); otherwise the map holds PAGE_EDITOR grants keyed
	 * by page id. With no edit-type grant at all an AssertionException is thrown instead.
	 */
	@Override
	public Map<Long, UserDataAuth> mapDataAuthsByUser(Long spaceId, Long userId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(userId, currentUser.getUserId()) || UserContext.isManagerCanViewAll()) {
			return Collections.emptyMap();
		}
		// 当前用户权限
		List<UserDataAuth> dataAuths = this.list(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getSpaceId, spaceId)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.in(UserDataAuth::getSysModuleType, Roles.Role2.spaceAndPageEdit)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		if (CollectionUtils.isEmpty(dataAuths)) {
			throw new AssertionException(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
		}
		// 检查空间权限
		boolean haveSpaceAuth = dataAuths.stream().anyMatch(e -> Roles.Role2.spaceEdit.contains(e.getSysModuleType()));
		if (haveSpaceAuth) {
			return Collections.emptyMap();
		}
		// Only PAGE_EDITOR rows are kept here, even though the query also accepted other types in
		// spaceAndPageEdit.
		Map<Long, UserDataAuth> pageAuthMap = dataAuths.stream().filter(auth -> Objects.equals(Roles.Role2.PAGE_EDITOR.getCode(), auth.getSysModuleType()))
				.collect(Collectors.toMap(UserDataAuth::getSysModuleId, Function.identity(), (auth1, auth2) -> {
					// 如果重复，取较大的子级继承权限
					int includeChildrenPage = Math.max(auth1.getIncludeChildrenPage(), auth2.getIncludeChildrenPage());
					auth1.setIncludeChildrenPage(includeChildrenPage);
					auth2.setIncludeChildrenPage(includeChildrenPage);
					int lastIndex = Roles.Role2.allAccess.indexOf(auth1.getSysModuleType());
					int currentIndex = Roles.Role2.allAccess.indexOf(auth2.getSysModuleType());
					return lastIndex < currentIndex ? auth1 : auth2;
				}));
		// Edit-type grants that are neither space-edit nor PAGE_EDITOR still count as no edit
		// permission.
		if (pageAuthMap.isEmpty()) {
			throw new AssertionException(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
		}
		return pageAuthMap;
	}

	/**
	 * True for the space creator, manager-view-all users, or a current user holding an unexpired
	 * SPACE_MANAGE grant on this space directly or through a department.
	 */
	@Override
	public boolean canViewData(Long spaceId, Long creatorId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(creatorId, currentUser.getUserId()) || UserContext.isManagerCanViewAll()) {
			return true;
		}
		// 如果是管理员，则允许编辑
		long count = this.count(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getSpaceId, spaceId)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.eq(UserDataAuth::getSysModuleType, Roles.Role2.SPACE_MANAGE.getCode())
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		return count >= 1;
	}

	/**
	 * Same shape as canViewData but accepts any type in spaceEdit instead of only SPACE_MANAGE.
	 */
	@Override
	public boolean canEditData(Long spaceId, Long creatorId) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(creatorId, currentUser.getUserId()) || UserContext.isManagerCanViewAll()) {
			return true;
		}
		// 是否有空间编辑权限
		long count = this.count(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.eq(UserDataAuth::getSpaceId, spaceId)
				.in(UserDataAuth::getSysModuleType, Roles.Role2.spaceEdit)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		return count >= 1;
	}

	/**
	 * Page edit check where any page grant on the page or an ancestor chain counts, without
	 * requiring descendant coverage.
	 */
	@Override
	public boolean canAccessData(Long spaceId, Long pageId, Long creatorId) {
		return this.canAccessDataScoped(spaceId, pageId, creatorId, false);
	}

	/**
	 * The exception from mapDataAuthsByUser means no edit grants and becomes false; an empty map
	 * means full rights and becomes true. A direct grant on the page passes unless requireChildren
	 * demands includeChildrenPage equal to 1.
	 */
	@Override
	public boolean canAccessDataScoped(Long spaceId, Long pageId, Long creatorId, boolean requireChildren) {
		Map<Long, UserDataAuth> pageAuths;
		try {
			pageAuths = this.mapDataAuthsByUser(spaceId, creatorId);
		} catch (Exception e) {
			return false;
		}
		if (pageAuths.isEmpty()) {
			return true;
		}
		UserDataAuth auth = pageAuths.get(pageId);
		if (auth != null && (!requireChildren || Objects.equals(auth.getIncludeChildrenPage(), 1))) {
			return true;
		}
		// Otherwise the page may inherit from an ancestor, so the space tree is walked with the
		// page as the stop id.
		List<PageTreeNode> treeNodes = wikiPageService.listPageTreeNodes(spaceId);
		if (CollectionUtils.isEmpty(treeNodes)) {
			return false;
		}
		Set<Long> allowedIds = this.collectAllowedIds(treeNodes, pageAuths, pageId, requireChildren, false);
		return allowedIds.contains(pageId);
	}

	/**
	 * A dataType of 1 is always allowed; for pages, access comes from all-auth, a space-access
	 * type, a direct page grant, or a grant inherited through the tree.
	 */
	@Override
	public boolean canAccessDataByType(Long spaceId, Long dataId, Integer dataType, Long creatorId) {
		if (Objects.equals(dataType, 1)) {
			return true;
		}
		SpacePageAuth permission = this.loadUserDataPermission(spaceId, creatorId);
		if (permission.isNoAuth()) {
			return false;
		}
		boolean havePageAuth = permission.getPageAuthMap() != null && permission.getPageAuthMap().containsKey(dataId);
		boolean haveSpaceAuth = CollectionUtils.isNotEmpty(permission.getSpaceAuthList())
				? permission.getSpaceAuthList().stream().anyMatch(Roles.Role2.spaceAccess::contains)
				: false;
		if (!permission.isHaveAllAuth() && !haveSpaceAuth && !havePageAuth) {
			// 构建空间树
			List<PageTreeNode> treeNodes = wikiPageService.listPageTreeNodes(spaceId);
			if (CollectionUtils.isEmpty(treeNodes)) {
				return false;
			}
			// 有权限的文档id
			Set<Long> allowedIds = this.collectAllowedIds(treeNodes, permission.getPageAuthMap(), dataId, false, false);
			return allowedIds.contains(dataId);
		}
		return true;
	}

	/**
	 * Returns all-auth, no-auth, or the explicit list of visible page ids, computed from the whole
	 * tree because the stop id is null.
	 */
	@Override
	public SpaceViewPageAuth resolveDataAuthResult(Long spaceId, Integer dataType, Long creatorId) {
		if (Objects.equals(dataType, 1)) {
			return SpaceViewPageAuth.allAuth();
		}
		SpacePageAuth permission = this.loadUserDataPermission(spaceId, creatorId);
		if (permission.isNoAuth()) {
			return SpaceViewPageAuth.noAuth();
		}
		boolean haveSpaceAuth = CollectionUtils.isNotEmpty(permission.getSpaceAuthList())
				? permission.getSpaceAuthList().stream().anyMatch(Roles.Role2.spaceAccess::contains)
				: false;
		if (!permission.isHaveAllAuth() && !haveSpaceAuth) {
			// 构建空间树
			List<PageTreeNode> treeNodes = wikiPageService.listPageTreeNodes(spaceId);
			if (CollectionUtils.isEmpty(treeNodes)) {
				return SpaceViewPageAuth.noAuth();
			}
			// 有权限的文档id
			Set<Long> allowedIds = this.collectAllowedIds(treeNodes, permission.getPageAuthMap(), null, false, false);
			return SpaceViewPageAuth.auth(new ArrayList<>(allowedIds));
		}
		return SpaceViewPageAuth.allAuth();
	}

	/**
	 * 收集有权限的文档id
	 */
	@Override
	public Set<Long> collectAllowedIds(List<PageTreeNode> pageTreeNodes, Map<Long, UserDataAuth> enableIdMap, Long maxId, boolean checkIncludes, boolean ableParent) {
		Set<Long> allowedPageIds = new HashSet<>();
		if (CollectionUtils.isEmpty(pageTreeNodes)) {
			return allowedPageIds;
		}
		for (PageTreeNode treeNode : pageTreeNodes) {
			// Example: pages 10 → 11 → 12, a grant on 10 with includeChildrenPage 1 and maxId 12:
			// 10 is added, 11 and 12 are added by inheritance, and 12 is found. With
			// includeChildrenPage 0 and checkIncludes false, 10 is added but 11 and 12 are not.
			if (ableParent) {
				allowedPageIds.add(treeNode.getId());
				// Returning on maxId only ends the current sibling loop; callers only need to know
				// whether maxId is in the set, so later siblings at this level are skipped.
				if (Objects.equals(treeNode.getId(), maxId)) {
					return allowedPageIds;
				}
				// 处理子级
				allowedPageIds.addAll(this.collectAllowedIds(treeNode.getChildren(), enableIdMap, maxId, checkIncludes, true));
				continue;
			}
			final UserDataAuth auth = enableIdMap.get(treeNode.getId());
			if (auth != null && (!checkIncludes || Objects.equals(auth.getIncludeChildrenPage(), 1))) {
				allowedPageIds.add(treeNode.getId());
				if (Objects.equals(treeNode.getId(), maxId)) {
					return allowedPageIds;
				}
				// 处理子级
				boolean includeChild = Objects.equals(auth.getIncludeChildrenPage(), 1);
				allowedPageIds.addAll(this.collectAllowedIds(treeNode.getChildren(), enableIdMap, maxId, checkIncludes, includeChild));
				continue;
			} else {
				// 父级没有权限时，子级仍可能单独设置了权限
				allowedPageIds.addAll(this.collectAllowedIds(treeNode.getChildren(), enableIdMap, maxId, checkIncludes, false));
			}
		}
		return allowedPageIds;
	}

	/**
	 * True for dataType 1, the creator, manager-view-all users, or any unexpired grant of any type
	 * on this space.
	 */
	@Override
	public boolean hasDataAuthOfKind(Long spaceId, Long userId, Integer dataType) {
		if (Objects.equals(dataType, 1)) {
			return true;
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (Objects.equals(userId, currentUser.getUserId()) || UserContext.isManagerCanViewAll()) {
			return true;
		}
		// 是否有该空间的任意权限
		long count = this.count(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getSpaceId, spaceId)
				.and(qw -> qw.eq(UserDataAuth::getUserId, currentUser.getUserId())
						.or().in(CollectionUtils.isNotEmpty(currentUser.getDepartmentIds()), UserDataAuth::getDepartmentId, currentUser.getDepartmentIds())
						.or(currentUser.haveParentDepartment(), qw1 -> qw1
								.eq(UserDataAuth::getIncludeChildren, 1)
								.in(UserDataAuth::getDepartmentId, currentUser.getParentDepartmentIds())
						)
				)
				.and(qw -> qw.isNull(UserDataAuth::getExpirationTime)
						.or().ge(UserDataAuth::getExpirationTime, new Date())
				)
		);
		return count >= 1;
	}

	/**
	 * Removes every page-type grant row attached to this page id, regardless of who holds it.
	 */
	@Override
	public void initDataAuth(Long pageId) {
		// 删除该页面的页面权限记录
		this.remove(new LambdaUpdateWrapper<UserDataAuth>().eq(UserDataAuth::getSysModuleId, pageId)
				.in(UserDataAuth::getSysModuleType, Roles.Role2.pageEdit));
	}

	/**
	 * Finds the live row for this user, module and type set that the upserts update. MyBatis-Plus
	 * getOne with a wrapper throws when more than one row matches, so the upserts rely on there
	 * being at most one such row.
	 */
	private UserDataAuth findUserAuth(Long userId, Long moduleId, List<Integer> types) {
		return this.getOne(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getUserId, userId)
				.in(UserDataAuth::getSysModuleType, types)
				.eq(UserDataAuth::getSysModuleId, moduleId)
		);
	}

	/**
	 * Department counterpart of findUserAuth, matched on departmentId.
	 */
	private UserDataAuth findDeptAuth(Long departId, Long moduleId, List<Integer> types) {
		return this.getOne(new LambdaQueryWrapper<UserDataAuth>()
				.eq(UserDataAuth::getDelFlag, 0)
				.eq(UserDataAuth::getDepartmentId, departId)
				.in(UserDataAuth::getSysModuleType, types)
				.eq(UserDataAuth::getSysModuleId, moduleId)
		);
	}

}
