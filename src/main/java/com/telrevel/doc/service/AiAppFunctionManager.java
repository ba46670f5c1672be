package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.apiquery.PythonExecuteResult;
import com.telrevel.doc.data.repository.manage.entity.AiAppFunction;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * ai应用功能表 服务类
 */
public interface AiAppFunctionManager extends IService<AiAppFunction> {
    /**
     * 分页查询ai应用功能
     */
    IPage<AiAppFunction> pageAppFunctions(AiAppFunction record, PageRequest<AiAppFunction> pageRequest);

    /**
     * 新增ai应用功能
     */
    AiAppFunction addAppFunction(AiAppFunction record);

    /**
     * 删除ai应用功能
     */
    void deleteAppFunction(Long id);

    /**
     * 根据id查询AI应用功能
     */
    AiAppFunction findAppFunction(Long id);

    /**
     * 执行AI应用功能，返回requestData参数内容
     */
    PythonExecuteResult buildFunctionRequest(AiAppFunction aiAppFunction);

    /**
     * 执行AI应用功能，返回responseData参数内容
     */
    PythonExecuteResult buildFunctionResponse(AiAppFunction aiAppFunction);
}
