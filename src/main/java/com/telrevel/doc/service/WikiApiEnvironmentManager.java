package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvironment;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.List;

/**
 * <p>
 * 环境表 服务类
 * </p>
 *
 */
public interface WikiApiEnvironmentManager extends IService<WikiApiEnvironment> {

    /**
     * 分页查询环境表
     */
    IPage<WikiApiEnvironment> pageEnvironments(WikiApiEnvironment record, PageRequest<WikiApiEnvironment> pageRequest);

    /**
     * 新增环境表
     */
    WikiApiEnvironment addEnvironment(WikiApiEnvironment record);

    /**
     * 删除环境表
     */
    void deleteEnvironment(Long id);

    /**
     * 根据空间ID查询环境列表
     */
    List<WikiApiEnvironment> listEnvironments(Long spaceId);
}
