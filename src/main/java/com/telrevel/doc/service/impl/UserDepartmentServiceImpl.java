/*
 * Maintains user-to-department links as rows flagged by yn. Unbinding only sets yn to 0, and
 * binding again reactivates the same row instead of inserting a new one. The read methods consider
 * only rows with yn=1. loadUserDepartmentItem combines these links with DepartmentService to build
 * the department sets for one user.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.UserDepartment;
import com.telrevel.doc.data.repository.manage.mapper.UserDepartmentMapper;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.vo.UserDepartmentVo;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 用户部门关联 服务实现类，yn=1为有效关联
 */
@Service
public class UserDepartmentServiceImpl extends ServiceImpl<UserDepartmentMapper, UserDepartment> implements UserDepartmentService {
	@Resource
	DepartmentService departmentService;

	/**
	 * 绑定用户与部门，已绑定时不重复添加
	 */
	@Override
	public void bindUserDepartment(Long userId, Long deptId) {
		// The lookup ignores yn, so an inactive link is found and reused; limit 1 keeps getOne to
		// a single row when several exist for the pair.
		UserDepartment exists = this.getOne(new LambdaQueryWrapper<UserDepartment>()
				.eq(UserDepartment::getUserId, userId)
				.eq(UserDepartment::getDepartmentId, deptId)
				.last("limit 1"));
		if (exists != null) {
			if (!Objects.equals(exists.getYn(), 1)) {
				// The update entity carries only id and yn, so it is meant to change just the
				// flag.
				UserDepartment update = new UserDepartment();
				update.setId(exists.getId());
				update.setYn(1);
				this.updateById(update);
			}
			return;
		}
		UserDepartment userDepartment = new UserDepartment();
		userDepartment.setUserId(userId);
		userDepartment.setDepartmentId(deptId);
		userDepartment.setYn(1);
		userDepartment.setCreated(new Date());
		// The creator is recorded only when a user is present in the current context; otherwise
		// those columns stay empty.
		DocUserDetails currentUser = UserContext.getCurrentUser();
		if (currentUser != null) {
			userDepartment.setCreateUserId(currentUser.getUserId());
			userDepartment.setCreateUser(currentUser.getUsername());
		}
		this.save(userDepartment);
	}

	@Override
	public List<UserDepartment> listUserDepartmentsByIds(List<Long> idList) {
		// The ids are user ids; an empty list returns early and avoids an empty IN clause.
		if (CollectionUtils.isEmpty(idList)) {
			return Collections.emptyList();
		}
		return this.list(new LambdaQueryWrapper<UserDepartment>()
				.in(UserDepartment::getUserId, idList)
				.eq(UserDepartment::getYn, 1));
	}

	/**
	 * 查询部门下的用户ID
	 */
	@Override
	public List<Long> listUserDeptIds(Long deptId) {
		// Returns the distinct user ids of active links, so a user bound twice appears once.
		return this.list(new LambdaQueryWrapper<UserDepartment>()
						.select(UserDepartment::getUserId)
						.eq(UserDepartment::getDepartmentId, deptId)
						.eq(UserDepartment::getYn, 1))
				.stream().map(UserDepartment::getUserId).distinct().collect(Collectors.toList());
	}

	/**
	 * 用户所在部门及这些部门的所有上级部门
	 */
	@Override
	public UserDepartmentVo loadUserDepartmentItem(Long userId) {
		List<UserDepartment> userDepartments = this.list(new LambdaQueryWrapper<UserDepartment>()
				.select(UserDepartment::getDepartmentId)
				.eq(UserDepartment::getUserId, userId)
				.eq(UserDepartment::getYn, 1));
		// Example: active links to departments 3 and 5 give departmentIds {3, 5}.
		// parentDepartmentIds is then the union of listChildDepartmentIds(3) and
		// listChildDepartmentIds(5), with duplicates merged by the set.
		Set<Long> departmentIds = userDepartments.stream().map(UserDepartment::getDepartmentId).collect(Collectors.toSet());
		Set<Long> parentDepartmentIds = new HashSet<>();
		for (Long departmentId : departmentIds) {
			parentDepartmentIds.addAll(departmentService.listChildDepartmentIds(departmentId));
		}
		UserDepartmentVo userDepartmentVo = new UserDepartmentVo();
		userDepartmentVo.setDepartmentIds(departmentIds);
		userDepartmentVo.setParentDepartmentIds(parentDepartmentIds);
		return userDepartmentVo;
	}

	@Override
	public void unbindUserDepartment(Long userId, Long deptId) {
		// This is a soft unbind: every matching row gets yn=0, none is deleted, and a missing link
		// leaves nothing changed.
		UserDepartment update = new UserDepartment();
		update.setYn(0);
		this.update(update, new LambdaQueryWrapper<UserDepartment>()
				.eq(UserDepartment::getUserId, userId)
				.eq(UserDepartment::getDepartmentId, deptId));
	}

	/**
	 * user_department没有职务字段，不支持（没有调用方）
	 */
	@Override
	public void setUserDeptTitle(Long userId, String dept) {
		throw new UnsupportedOperationException("user_department has no title");
	}
}
