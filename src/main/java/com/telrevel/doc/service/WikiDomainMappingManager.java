package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;
import com.telrevel.doc.enums.SpaceTheme;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.vo.DomainMapping;

/**
 * <p>
 * 域名映射表 服务类
 * </p>
 *
 */
public interface WikiDomainMappingManager extends IService<WikiDomainMapping> {

    /**
     * 分页查询空间关联的域名映射
     */
    IPage<WikiDomainMapping> pageMappings(WikiDomainMapping record, PageRequest<WikiDomainMapping> pageRequest);

    /**
     * 创建空间关联的域名映射
     */
    WikiDomainMapping createMapping(SpaceTheme theme, String domain, Long spaceId, String pageTitle);

    /**
     * 删除空间关联的域名映射详情
     * @param id
     */
    void deleteMapping(Long id);

    /**
     * 查询域名映射信息
     * @return
     */
    DomainMapping listMappingViews();

    /**
     * 根据类型和ID查询域名映射
     */
    WikiDomainMapping findMapping(SpaceTheme theme, Long id);
}
