/*
 * Manages the department tree stored in the Department table and launches the syncing of
 * departments from external directories. Departments are soft-deleted through the yn flag and
 * ordered among siblings by seqNo, and a missing parent id is read as 0, meaning top level.
 * listDepartmentVos rebuilds the nested tree from that flat table through buildDepartmentTree, and
 * deleteDepartment gathers descendants through collectChildDepartmentIds. importDepartments
 * encrypts and stores the sync settings, then passes them to exportDepartments, which decrypts the
 * secrets and starts the sync that matches syncSource, refusing while a sync status sits in the
 * cache. User membership changes go through UserDepartmentService.
 */
package com.telrevel.doc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.mapper.DepartmentMapper;
import com.telrevel.doc.data.repository.manage.vo.DepartmentVo;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SystemConfigKey;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.sync.DingTalkDeptSync;
import com.telrevel.doc.sync.FeishuDeptSync;
import com.telrevel.doc.sync.LdapUserSync;
import com.telrevel.doc.sync.WxDepartmentSync;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SyncExternalDeptStatus;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 部门信息 服务实现类
 * </p>
 *
 */
@Service
public class DepartmentServiceImpl extends ServiceImpl<DepartmentMapper, Department> implements DepartmentService {
	@Resource
	DepartmentMapper departmentMapper;
	@Resource
	LicenseService systemAuthService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	DingTalkDeptSync dingTalkDeptSync;
	@Resource
	FeishuDeptSync feishuDeptSync;
	@Resource
	WxDepartmentSync wxDeptSync;
	@Resource
	LdapUserSync ldapDeptSync;
	@Resource
	UserDepartmentService userDepartmentService;
	@Resource
	SystemConfigService systemConfigService;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Department saveDepartment(Department department) {
		// A blank name is rejected before anything is written, for both inserts and updates.
		if (StringUtils.isBlank(department.getDepartmentName())) {
			throw new AssertionException(ErrorMessage.DEPT_NAME_EMPTY);
		}
		DocUserDetails userInfo = UserContext.getCurrentUser();
		// A null parent means top level and is stored as 0, which is also the key
		// listDepartmentVos builds the tree from.
		Long parentId = Optional.ofNullable(department.getParentId()).orElse(0L);
		department.setParentId(parentId);
		// A null id means a new department: it is marked active and placed after its last sibling,
		// so siblings up to seq 3 give seq 4, and no siblings (null from getLastSeq) give seq 1.
		if (department.getId() == null) {
			department.setYn(1);
			department.setCreateTime(new Date());
			department.setCreateUserId(userInfo.getUserId());
			department.setCreateUserName(userInfo.getUsername());
			int lastSeq = Optional.ofNullable(departmentMapper.getLastSeq(parentId)).orElse(0);
			department.setSeqNo(lastSeq + 1);
		} else {
			// On update the creation fields are cleared so that, with MyBatis-Plus's default of
			// skipping null fields in updates, the stored creator and creation time are kept
			// rather than replaced by values from the request.
			department.setCreateTime(null);
			department.setCreateUserId(null);
			department.setCreateUserName(null);
		}
		this.saveOrUpdate(department);
		return department;
	}

	@Override
	public void deleteDepartment(Long deptId) {
		Set<Long> departmentIds = new HashSet<>();
		departmentIds.add(deptId);
		this.collectChildDepartmentIds(departmentIds, deptId);
		Department department = new Department();
		department.setYn(0);
		QueryWrapper<Department> queryWrapper = new QueryWrapper<>();
		queryWrapper.in("id", departmentIds);
		this.update(department, queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void moveDepartment(Long deptId, Long moveToDept, Integer moveType) {
		Long moveInDept = Optional.ofNullable(moveToDept).orElse(0L);
		Department department = new Department();
		department.setId(deptId);
		Department dept = this.getById(moveInDept);
		if (Objects.equals(moveType, 1)) {
			department.setSeqNo(0);
			department.setParentId(moveInDept);
		} else if (Objects.equals(moveType, 2)) {
			int seqNo = dept.getSeqNo();
			departmentMapper.updateAfterSeq(dept.getParentId(), seqNo);
			department.setSeqNo(seqNo);
			department.setParentId(dept.getParentId());
		} else if (Objects.equals(moveType, 3)) {
			int seqNo = dept.getSeqNo();
			departmentMapper.updateAfterSeq(dept.getParentId(), seqNo + 1);
			department.setSeqNo(seqNo + 1);
			department.setParentId(dept.getParentId());
		}
		// The update carries only id, parent and seq, so other columns stay as stored; afterwards
		// disableDepartment re-binds the department's users.
		this.updateById(department);
		this.disableDepartment(department.getId());
	}

	@Override
	public List<DepartmentVo> listDepartmentVos() {
		QueryWrapper<Department> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("yn", 1);
		List<Department> deptList = this.list(queryWrapper);
		// Null parent ids are rewritten to 0 on the entities before grouping, since groupingBy
		// rejects null keys.
		Map<Long, List<Department>> deptMap = deptList.stream()
				.peek(e -> e.setParentId(Optional.ofNullable(e.getParentId()).orElse(0L)))
				.collect(Collectors.groupingBy(Department::getParentId));
		List<DepartmentVo> children = buildDepartmentTree(deptMap.get(0L), deptMap);
		DepartmentVo root = new DepartmentVo();
		root.setChildren(children);
		root.setNodeName(systemAuthService.getCompanyName());
		root.setNodeId(0L);
		List<DepartmentVo> rootList = new LinkedList<>();
		rootList.add(root);
		return rootList;
	}

	@Override
	public List<Long> listChildDepartmentIds(Long id) {
		List<Long> list = new LinkedList<>();
		Department parent = this.getOne(new LambdaQueryWrapper<Department>()
				.select(Department::getParentId).eq(Department::getId, id));
		while (parent != null && parent.getParentId() != null && parent.getParentId() > 0) {
			list.add(parent.getParentId());
			parent = this.getOne(new LambdaQueryWrapper<Department>()
					.select(Department::getParentId).eq(Department::getId, parent.getParentId()));
		}
		return list;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void assignDepartments(List<Long> userIds, Long deptId) {
		LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(UserInfo::getDelFlag, 0);
		queryWrapper.in(UserInfo::getId, userIds);
		queryWrapper.select(UserInfo::getId);
		List<UserInfo> userInfoList = userInfoService.list(queryWrapper);
		for (UserInfo userInfo : userInfoList) {
			userDepartmentService.bindUserDepartment(userInfo.getId(), deptId);
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void disableDepartment(Long deptId) {
		List<Long> userDeptIds = userDepartmentService.listUserDeptIds(deptId);
		for (Long userId : userDeptIds) {
			userDepartmentService.bindUserDepartment(userId, deptId);
		}
	}

	@Override
	public DepartmentVo loadDepartmentVo(Long deptId) {
		Department department = this.getById(deptId);
		if (department == null) {
			return null;
		}
		DepartmentVo parent = new DepartmentVo();
		parent.setNodeId(department.getId());
		parent.setParentId(department.getParentId());
		parent.setNodeName(department.getDepartmentName());
		parent.setNodeDesc(department.getDepartmentDesc());
		return parent;
	}

	/**
	 * 导入第三方部门信息
	 */
	@Override
	public void importDepartments(SyncExternalParam param) {
		SyncExternalParam systemParam = systemConfigService.getConfigAs(SystemConfigKey.SYNC_THIRD_PARTY_CONFIG, SyncExternalParam.class);
		if (systemParam != null) {
			if (SecurityUtil.isUnRead(param.getWxCorpsecret())) {
				param.setWxCorpsecret(systemParam.getWxCorpsecret());
			} else {
				param.setWxCorpsecret(SecurityUtil.encrypt(param.getWxCorpsecret()));
			}
			if (SecurityUtil.isUnRead(param.getAppSecret())) {
				param.setAppSecret(systemParam.getAppSecret());
			} else {
				param.setAppSecret(SecurityUtil.encrypt(param.getAppSecret()));
			}
		} else {
			param.setWxCorpsecret(SecurityUtil.encrypt(param.getWxCorpsecret()));
			param.setAppSecret(SecurityUtil.encrypt(param.getAppSecret()));
		}
		systemConfigService.putConfigString(SystemConfigKey.SYNC_THIRD_PARTY_CONFIG, JSON.toJSONString(param));
		this.exportDepartments(param);
	}

	@Override
	public void exportDepartments(SyncExternalParam param) {
		SyncExternalDeptStatus exists = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
		if (exists != null) {
			throw new AssertionException(ErrorMessage.SYNC_TASK_IN_PROGRESS);
		}
		if (Objects.equals(param.getSyncSource(), "ldap") && !SystemConfigHolder.getSsoLogin().isLdapLogin()) {
			throw new AssertionException(ErrorMessage.LDAP_NOT_ENABLED);
		}
		param.setWxCorpsecret(SecurityUtil.decrypt(param.getWxCorpsecret(), false));
		param.setAppSecret(SecurityUtil.decrypt(param.getAppSecret(), false));
		DocUserDetails user = UserContext.getCurrentUser();
		if (Objects.equals(param.getSyncSource(), "wx")) {
			wxDeptSync.syncDepartmentsAsync(user, param);
		} else if (Objects.equals(param.getSyncSource(), "ldap")) {
			ldapDeptSync.syncLdapUsers(user);
		} else if (Objects.equals(param.getSyncSource(), "dingding")) {
			dingTalkDeptSync.syncDingTalk(user, param);
		} else if (Objects.equals(param.getSyncSource(), "feishu")) {
			feishuDeptSync.syncFeishu(user, param);
		}
	}

	@Override
	public SyncExternalDeptStatus loadDepartmentTree() {
		return CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
	}

	@Override
	public Map<Long, Department> mapDepartmentsById(List<Long> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
		wrapper.in(Department::getId, ids);
		wrapper.select(Department::getId, Department::getDepartmentName, Department::getExternalId, Department::getParentId);
		List<Department> list = this.list(wrapper);
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyMap();
		}
		return list.stream().collect(Collectors.toMap(Department::getId, Function.identity()));
	}

	@Override
	public void updateDepartment(Department department) {
		if (department.getId() == null || StringUtils.isBlank(department.getDepartmentName())) {
			return;
		}
		Department departmentNew = new Department();
		departmentNew.setId(department.getId());
		departmentNew.setDepartmentName(department.getDepartmentName());
		departmentNew.setDepartmentDesc(department.getDepartmentDesc());
		this.updateById(departmentNew);
	}

	/**
	 * Depth-first: queries the active children of deptId, recurses into each, then adds the
	 * children to the shared set, so the set ends up holding every active descendant; inactive
	 * children and their subtrees are skipped.
	 */
	public void collectChildDepartmentIds(Set<Long> departmentIds, Long deptId) {
		QueryWrapper<Department> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("yn", 1);
		queryWrapper.eq("parent_id", deptId);
		List<Department> childList = this.list(queryWrapper);
		if (CollectionUtils.isNotEmpty(childList)) {
			for (Department child : childList) {
				this.collectChildDepartmentIds(departmentIds, child.getId());
			}
			departmentIds.addAll(childList.stream().map(Department::getId).collect(Collectors.toSet()));
		}
	}

	/**
	 * Sorts each sibling list by seqNo in place and attaches children looked up by id in the
	 * parent-grouped map; a null or empty list yields an empty list, which ends the recursion at
	 * the leaves.
	 */
	private List<DepartmentVo> buildDepartmentTree(List<Department> sourceList, Map<Long, List<Department>> sourceMap) {
		if (CollectionUtils.isEmpty(sourceList)) {
			return Collections.emptyList();
		}
		List<DepartmentVo> targetList = new LinkedList<>();
		sourceList.sort(Comparator.comparingInt(Department::getSeqNo));
		for (Department department : sourceList) {
			List<DepartmentVo> children = buildDepartmentTree(sourceMap.get(department.getId()), sourceMap);
			DepartmentVo target = new DepartmentVo();
			target.setNodeId(department.getId());
			target.setParentId(department.getParentId());
			target.setNodeName(department.getDepartmentName());
			target.setNodeDesc(department.getDepartmentDesc());
			target.setChildren(children);
			targetList.add(target);
		}
		return targetList;
	}
}
