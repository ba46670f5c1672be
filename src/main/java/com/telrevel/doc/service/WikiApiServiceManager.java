package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiApiService;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * API的服务列表 服务类
 * </p>
 *
 */
public interface WikiApiServiceManager extends IService<WikiApiService> {

    /**
     * 分页查询API的服务列表
     */
    IPage<WikiApiService> pageApiServices(WikiApiService record, PageRequest<WikiApiService> pageRequest);

    /**
     * 新增API的服务列表
     */
    WikiApiService addApiService(WikiApiService record);

    /**
     * 删除API的服务列表
     */
    void deleteApiService(Long id);
}
