package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * 空间族表 服务类
 * </p>
 *
 */
public interface WikiSpaceGroupManager extends IService<WikiSpaceGroup> {

    /**
     * 分页查询空间族
     */
    IPage<WikiSpaceGroup> pageSpaceGroups(WikiSpaceGroup record, PageRequest<WikiSpaceGroup> pageRequest);

    /**
     * 新增空间族
     */
    WikiSpaceGroup addSpaceGroup(WikiSpaceGroup record);

    /**
     * 删除空间族
     */
    void deleteSpaceGroup(Long id);
}
