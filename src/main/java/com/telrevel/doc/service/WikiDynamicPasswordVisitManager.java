package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPasswordVisit;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * <p>
 * 密码访问记录表 服务类
 * </p>
 *
 */
public interface WikiDynamicPasswordVisitManager extends IService<WikiDynamicPasswordVisit> {

    /**
     * 分页查询密码访问记录
     */
    IPage<WikiDynamicPasswordVisit> pageVisits(WikiDynamicPasswordVisit record, PageRequest<WikiDynamicPasswordVisit> pageRequest);

    /**
     * 新增密码访问记录
     */
    WikiDynamicPasswordVisit addVisit(WikiDynamicPasswordVisit record);

    /**
     * 删除密码访问记录
     * @param id 主键ID
     */
    void deleteVisit(Long id);

    /**
     * 记录密码访问记录
     * @param pageId 页面主键ID
     * @param pCode 密码编码
     */
    void recordVisit(Long pageId, String pCode);
}
