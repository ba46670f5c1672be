package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvService;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * 环境服务列表 服务类
 * </p>
 *
 */
public interface WikiApiEnvServiceManager extends IService<WikiApiEnvService> {

    /**
     * 分页查询环境服务列表
     */
    IPage<WikiApiEnvService> pageServices(WikiApiEnvService record, PageRequest<WikiApiEnvService> pageRequest);

    /**
     * 新增环境服务列表
     */
    WikiApiEnvService addService(WikiApiEnvService record);

    /**
     * 删除环境服务列表
     */
    void deleteService(Long id);
}
