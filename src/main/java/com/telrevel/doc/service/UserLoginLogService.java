package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.enums.RequestStatus;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.UserLoginLogParam;
import com.telrevel.doc.openapi.param.UserLoginParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 登录日志接口
 */
public interface UserLoginLogService extends IService<UserLoginLog> {

    /**
     * 查询分页数据
     */
    Result<List<UserLoginLog>> pageLoginLogs(UserLoginLogParam listParam, PageRequest<UserLoginLog> pageRequest);

    /**
     * 保存登录日志
     */
    UserLoginLog saveLoginLog(UserLoginLog logInfo);

    /**
     * 删除
     */
    void deleteLoginLog(Long userId);

    /**
     * 记录系统日志
     */
    UserLoginLog recordLogin(UserLoginParam param, HttpServletRequest request);

    /**
     * 异步登录回调
     */
    void notifyLoginResult(UserLoginLog loginLog, ApiResult<Object> error);

    /**
     * 记录系统登录日志
     */
    void recordLoginFailure(UserLoginLog loginLog, RequestStatus errorTitle, String errorInfo);
}
