package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.enums.PageOperation;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.data.repository.manage.entity.PageActionLog;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;

import java.util.List;

/**
 * 页面行为日志接口
 */
public interface PageActionLogService extends IService<PageActionLog> {

    /**
     * 查询分页数据
     */
    Result<List<PageActionLog>> pageActionLogs(PageActionLog listParam, PageRequest<PageActionLog> pageRequest);

    /**
     * 记录页面行为
     */
    void recordPageAction(Long logId, Long userId, PageOperation operation);

    /**
     * 记录页面变更
     */
    void recordPageActionWithType(Long operateType, Long id, Integer optType, PageOperation operation);

    /**
     * 主动审核行为
     */
    void checkActionAuth(UserDataAuthParam authParam, UserDataAuth saveUserAuth, PageActionLog copyConfig);

    /**
     * 保存授权
     */
    void saveActionAuth(UserDataAuth userDataAuth);

}
