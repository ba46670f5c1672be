package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * 背景表 服务类
 * </p>
 *
 */
public interface WikiSpaceBackgroundManager extends IService<WikiSpaceBackground> {

    /**
     * 分页查询背景
     */
    IPage<WikiSpaceBackground> pageBackgrounds(WikiSpaceBackground record, PageRequest<WikiSpaceBackground> pageRequest);

    /**
     * 新增背景
     */
    WikiSpaceBackground addBackground(WikiSpaceBackground record);

    /**
     * 删除背景
     */
    void deleteBackground(Long id);
}
