/*
 * Records and lists the audit log of actions on wiki pages. Every write stamps the current user
 * from UserContext and the current time. recordPageAction and recordPageActionWithType log plain
 * page operations, while checkActionAuth and saveActionAuth log permission grants and removals.
 * pageActionLogs first checks that the space exists and that the caller may access the page, then
 * returns one page of matching entries.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.PageActionLog;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.PageActionLogMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.PageOperation;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.PageActionLogService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 页面操作日志 服务实现类
 * </p>
 *
 */
@Service
public class PageActionLogServiceImpl extends ServiceImpl<PageActionLogMapper, PageActionLog> implements PageActionLogService {
	@Resource
	UserInfoService userInfoService;
	@Resource
	DepartmentService departmentService;
	@Resource
	WikiSpaceManager wikiSpaceService;
	@Resource
	UserDataAuthService userDataAuthService;

	@Override
	public Result<List<PageActionLog>> pageActionLogs(PageActionLog pageActionLog, PageRequest<PageActionLog> pageRequest) {
		WikiSpace wikiSpace = wikiSpaceService.getById(pageActionLog.getSpaceId());
		if (wikiSpace == null || wikiSpace.isRemoved()) {
			return ApiResult.warn(ErrorMessage.PAGE_NOT_FOUND_OR_DELETED);
		}
		if (!userDataAuthService.canAccessData(wikiSpace.getId(), pageActionLog.getPageId(), wikiSpace.getCreateUserId())) {
			return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_EDIT_ARTICLE);
		}
		// Filters to active entries of the given page, adding action type and creator only when
		// they are set on the probe object, newest first by id; page fills objectPage in place,
		// and that object is what gets returned.
		LambdaQueryWrapper<PageActionLog> queryWrapper = new QueryWrapper<PageActionLog>().lambda();
		queryWrapper.eq(PageActionLog::getYn, 1);
		queryWrapper.eq(PageActionLog::getPageId, pageActionLog.getPageId());
		queryWrapper.eq(pageActionLog.getActionType() != null, PageActionLog::getActionType, pageActionLog.getActionType());
		queryWrapper.eq(pageActionLog.getCreateUserId() != null, PageActionLog::getCreateUserId, pageActionLog.getCreateUserId());
		queryWrapper.orderByDesc(PageActionLog::getId);
		Page<PageActionLog> objectPage = pageRequest.toPage();
		this.page(objectPage, queryWrapper);
		return ApiResult.ok(objectPage);
	}

	@Override
	public void recordPageAction(Long spaceId, Long pageId, PageOperation pageOperation) {
		// Delegates with type 0.
		this.recordPageActionWithType(spaceId, pageId, 0, pageOperation);
	}

	@Override
	public void recordPageActionWithType(Long spaceId, Long pageId, Integer type, PageOperation pageOperation) {
		DocUserDetails userDetails = UserContext.getCurrentUser();
		PageActionLog pageActionLog = new PageActionLog();
		pageActionLog.setSpaceId(spaceId);
		pageActionLog.setPageId(pageId);
		pageActionLog.setActionType(pageOperation.getValue());
		pageActionLog.setIncludeChildrenPage(type);

		pageActionLog.setYn(1);
		pageActionLog.setCreated(new Date());
		pageActionLog.setCreateUser(userDetails.getUsername());
		pageActionLog.setCreateUserId(userDetails.getUserId());
		this.save(pageActionLog);
	}

	@Override
	public void checkActionAuth(UserDataAuthParam userDataAuthReq, UserDataAuth userDataAuth, PageActionLog pageActionLog) {
		DocUserDetails userDetails = UserContext.getCurrentUser();
		PageActionLog logInfo = new PageActionLog();
		logInfo.setSpaceId(userDataAuthReq.getSpaceId());
		logInfo.setPageId(userDataAuthReq.getSysModuleId());
		logInfo.setAuthType(userDataAuthReq.getSysModuleType());
		logInfo.setIncludeChildrenDept(userDataAuthReq.getIncludeChildren());
		logInfo.setIncludeChildrenPage(userDataAuthReq.getIncludeChildrenPage());
		if (userDataAuth != null) {
			logInfo.setAuthType(Optional.ofNullable(userDataAuthReq.getSysModuleType()).orElse(userDataAuth.getSysModuleType()));
			logInfo.setIncludeChildrenDept(Optional.ofNullable(userDataAuthReq.getIncludeChildren()).orElse(userDataAuth.getIncludeChildren()));
			logInfo.setIncludeChildrenPage(Optional.ofNullable(userDataAuthReq.getIncludeChildrenPage()).orElse(userDataAuth.getIncludeChildrenPage()));
		}

		logInfo.setTargetDeptId(pageActionLog.getTargetDeptId());
		logInfo.setTargetDeptName(pageActionLog.getTargetDeptName());
		logInfo.setTargetUserId(pageActionLog.getTargetUserId());
		logInfo.setTargetUserName(pageActionLog.getTargetUserName());

		logInfo.setActionType(PageOperation.PAGE_AUTH.getValue());
		logInfo.setYn(1);
		logInfo.setCreated(new Date());
		logInfo.setCreateUser(userDetails.getUsername());
		logInfo.setCreateUserId(userDetails.getUserId());
		this.save(logInfo);
	}

	@Override
	public void saveActionAuth(UserDataAuth userDataAuth) {
		DocUserDetails userDetails = UserContext.getCurrentUser();
		PageActionLog logInfo = new PageActionLog();
		if (userDataAuth.getDepartmentId() != null) {
			Department department = departmentService.getById(userDataAuth.getDepartmentId());
			if (department == null) {
				return;
			}
			logInfo.setTargetDeptId(userDataAuth.getDepartmentId());
			logInfo.setTargetDeptName(department.getDepartmentName());
		} else if (userDataAuth.getUserId() != null) {
			UserInfo userInfo = userInfoService.getById(userDataAuth.getUserId());
			if (userInfo == null) {
				return;
			}
			logInfo.setTargetUserId(userDataAuth.getUserId());
			logInfo.setTargetUserName(userInfo.getUserName());
		} else {
			return;
		}
		logInfo.setActionType(PageOperation.PAGE_AUTH_DELETE.getValue());
		logInfo.setSpaceId(userDataAuth.getSpaceId());
		logInfo.setPageId(userDataAuth.getSysModuleId());
		logInfo.setIncludeChildrenDept(userDataAuth.getIncludeChildren());
		logInfo.setIncludeChildrenPage(userDataAuth.getIncludeChildrenPage());
		// Stored inactive, so pageActionLogs, which filters on yn 1, never returns these removal
		// entries.
		logInfo.setYn(0);
		logInfo.setCreated(new Date());
		logInfo.setCreateUser(userDetails.getUsername());
		logInfo.setCreateUserId(userDetails.getUserId());
		this.save(logInfo);
	}
}
