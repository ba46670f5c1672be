package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTemplate;
import com.telrevel.doc.vo.WikiPageTemplateVo;

import java.util.List;

/**
 * <p>
 * 页面模板表 服务类
 * </p>
 *
 */
public interface WikiPageTemplateManager extends IService<WikiPageTemplate> {

    /**
     * 获取页面模板选项
     */
    List<WikiPageTemplateVo> listTemplateOptions(WikiPageTemplate record);

    /**
     * 修改模板内容信息
     */
    WikiPageTemplate updateTemplate(WikiPageTemplate record);

    /**
     * 删除模板内容信息
     */
    void deleteTemplate(Long id);

    /**
     * 获取模板内容对象信息
     * @param id 模板ID
     * @return WikiPageTemplate
     */
    WikiPageTemplate getTemplateDetail(Long id);

    /**
     * 套用模板内容
     * @param id 模板ID
     */
    void applyTemplate(Long id);
}
