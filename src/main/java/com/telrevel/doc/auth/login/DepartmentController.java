/*
 * Department endpoints under /department: a capped name search, create, update, delete, re-parent,
 * external import and listing. Each takes form-bound arguments and delegates to DepartmentService.
 * Only the search builds its own query. Every other method wraps the service result, or a bare ok,
 * in ApiResult.
 */
package com.telrevel.doc.auth.login;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.vo.DepartmentVo;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.user2.WikiDepartmentSearchVo;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 部门管理
 */
@Permission
@RestController
@RequestMapping("/department")
public class DepartmentController {
	
	@Resource
	DepartmentService departmentService;
	
	@Permission
	@PostMapping("/wiki/transfer/search")
	public Result<Object> wikiTransferSearch(String search, String excludeIds) {
		// The conditions are joined with AND: an optional name substring, an optional id
		// exclusion, and yn = 1, which is always applied.
		QueryWrapper<Department> queryWrapper = new QueryWrapper<>();
		if (StringUtils.isNotBlank(search)) {
			// The nested and() wraps the LIKE in parentheses, so with this single condition it
			// filters the same way as a plain like.
			queryWrapper.and(con->{
				con.and(conSub->{
					conSub.like("department_name", search);
				});
			});
		}
		if (StringUtils.isNotBlank(excludeIds)) {
			// The ids stay strings, so "3,5" gives NOT IN ("3","5"). A value of only commas splits
			// to an empty array, and then the isNotEmpty guard skips the NOT IN.
			List<String> excludeIdList = Arrays.asList(excludeIds.split(","));
			queryWrapper.notIn(CollectionUtils.isNotEmpty(excludeIdList), "id", excludeIdList);
		}
		queryWrapper.eq("yn", 1);
		queryWrapper.orderByDesc("id");
		// Page.of(1, 20, false) fetches only the first 20 rows, highest id first, and skips the
		// count query, so the reply holds at most 20 matches and no total.
		Page<Department> page = departmentService.page(Page.of(1, 20, false), queryWrapper);
		// Only the id and department name of each row reach the reply.
		List<WikiDepartmentSearchVo> userSearchVoList = page.getRecords().stream().map(item->new WikiDepartmentSearchVo(item.getId(),item.getDepartmentName())).collect(Collectors.toList());
		return ApiResult.ok(userSearchVoList);
	}
	
	@PostMapping("/add")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> add(Department department) {
		departmentService.saveDepartment(department);
		// The same instance is returned, so any changes saveDepartment makes to it appear in the
		// reply.
		return ApiResult.ok(department);
	}

	@PostMapping("/syncExternal")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> syncExternal(SyncExternalParam param) {
		departmentService.importDepartments(param);
		return ApiResult.ok();
	}

	@PostMapping("/syncExternal/status")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> syncExternalStatus() {
		return ApiResult.ok(departmentService.loadDepartmentTree());
	}
	
	@PostMapping("/update")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> update(Department department) {
		departmentService.updateDepartment(department);
		return ApiResult.ok();
	}
	
	@PostMapping("/delete")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> delete(Long id) {
		departmentService.deleteDepartment(id);
		return ApiResult.ok();
	}
	
	@PostMapping("/changeParent")
	@Permission(value = {"SYSTEM_MANAGE", "USER_MANAGE"})
	public Result<Object> changeParent(Long id, Long targetId, Integer targetType) {
		// targetType is passed through unchecked, and moveDepartment decides how it combines with
		// targetId.
		departmentService.moveDepartment(id, targetId, targetType);
		return ApiResult.ok();
	}

	@Permission
	@PostMapping("/list")
	public Result<Object> list() {
		return ApiResult.ok(departmentService.listDepartmentVos());
	}
	
	@Permission
	@PostMapping("/detail")
	public Result<DepartmentVo> detail(IdParam param) {
		// An unbound id arrives as null and is passed to the service as is.
		return ApiResult.ok(departmentService.loadDepartmentVo(param.getId()));
	}
}
