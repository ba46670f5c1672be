/*
 * Keeps one row per login attempt. recordLogin inserts the row with START status before the
 * outcome is known. notifyLoginResult then rewrites the status of that same row by id through
 * recordLoginFailure, which handles success as well as failure. pageLoginLogs lists rows with
 * optional filters, and deleteLoginLog removes a user's rows by user number.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.extra.servlet.ServletUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;
import com.telrevel.doc.data.repository.manage.mapper.UserLoginLogMapper;
import com.telrevel.doc.enums.RequestStatus;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.UserLoginLogParam;
import com.telrevel.doc.openapi.param.UserLoginParam;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserLoginLogService;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 用户登录日志 服务实现类
 */
@Service
public class UserLoginLogServiceImpl extends ServiceImpl<UserLoginLogMapper, UserLoginLog> implements UserLoginLogService {
	@Resource
	UserInfoService userInfoService;

	@Override
	public Result<List<UserLoginLog>> pageLoginLogs(UserLoginLogParam listParam, PageRequest<UserLoginLog> pageRequest) {
		LambdaQueryWrapper<UserLoginLog> queryWrapper = new LambdaQueryWrapper<>();
		// Each filter applies only when given; the time range includes both ends, and rows come
		// newest first by id.
		queryWrapper.eq(StringUtils.isNotBlank(listParam.getUserNo()), UserLoginLog::getUserNo, listParam.getUserNo());
		queryWrapper.eq(listParam.getLoginStatus() != null, UserLoginLog::getLoginStatus, listParam.getLoginStatus());
		queryWrapper.ge(listParam.getStartTime() != null, UserLoginLog::getCreated, listParam.getStartTime());
		queryWrapper.le(listParam.getEndTime() != null, UserLoginLog::getCreated, listParam.getEndTime());
		queryWrapper.orderByDesc(UserLoginLog::getId);
		Page<UserLoginLog> page = pageRequest.toPage();
		this.page(page, queryWrapper);
		return ApiResult.ok(page);
	}

	@Override
	public UserLoginLog saveLoginLog(UserLoginLog logInfo) {
		this.save(logInfo);
		return logInfo;
	}

	/**
	 * 删除该用户的登录日志
	 */
	@Override
	public void deleteLoginLog(Long userId) {
		// Rows are keyed by user number, not user id, so the user is loaded first; an unknown id
		// deletes nothing.
		UserInfo userInfo = userInfoService.getById(userId);
		if (userInfo == null) {
			return;
		}
		this.remove(new LambdaQueryWrapper<UserLoginLog>().eq(UserLoginLog::getUserNo, userInfo.getUserNo()));
	}

	@Override
	public UserLoginLog recordLogin(UserLoginParam param, HttpServletRequest request) {
		UserLoginLog loginLog = new UserLoginLog();
		// The stored user number is the submitted username, whether or not such a user exists.
		loginLog.setUserNo(param.getUsername());
		loginLog.setLoginStatus(RequestStatus.START.getValue());
		loginLog.setLoginIp(ServletUtil.getClientIP(request));
		// The header is cut to 500 characters; a missing header gives null.
		loginLog.setUserAgent(StringUtils.left(request.getHeader("User-Agent"), 500));
		loginLog.setCreated(new Date());
		this.save(loginLog);
		// The returned entity is the one notifyLoginResult later needs, because the update there
		// goes by its id.
		return loginLog;
	}

	@Override
	public void notifyLoginResult(UserLoginLog loginLog, ApiResult<Object> result) {
		// A successful result stores SUCCESS with no error text; any other result stores FAILURE
		// with the result's error message.
		if (result.isOk()) {
			recordLoginFailure(loginLog, RequestStatus.SUCCESS, null);
		} else {
			recordLoginFailure(loginLog, RequestStatus.FAILURE, result.getErrMsg());
		}
	}

	/**
	 * 更新登录结果及错误信息
	 */
	@Override
	public void recordLoginFailure(UserLoginLog loginLog, RequestStatus status, String errorInfo) {
		// A fresh entity holding only id, status and error text updates the existing row; error
		// text longer than 500 characters is cut.
		UserLoginLog update = new UserLoginLog();
		update.setId(loginLog.getId());
		update.setLoginStatus(status.getValue());
		update.setErrorInfo(StringUtils.left(errorInfo, 500));
		this.updateById(update);
	}
}
