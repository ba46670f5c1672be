package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiCustomComponent;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.WikiCustomComponentVo;
import com.telrevel.doc.x.result.Result;

import java.util.List;

/**
 * <p>
 * 自定义组件表 服务类
 * </p>
 *
 */
public interface WikiCustomComponentManager extends IService<WikiCustomComponent> {

    /**
     * 分页查询自定义的一些组件表
     */
    Result<List<WikiCustomComponent>> listComponents(WikiCustomComponent record, PageRequest<WikiCustomComponent> pageRequest);

    /**
     * 新增自定义的一些组件表
     */
    WikiCustomComponent addComponent(WikiCustomComponent record);

    /**
     * 删除自定义的一些组件表
     */
    void deleteComponent(Long id);

    /**
     * 修改自定义的一些组件表
     */
    WikiCustomComponent updateComponent(WikiCustomComponent record);

    /**
     * 查询组件列表信息
     */
    List<WikiCustomComponentVo> listComponentOptions();
}
