package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageTags;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import com.telrevel.doc.data.repository.manage.param.CreatePageTagParam;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * 空间页面标签中间关联表 服务类
 * </p>
 *
 */
public interface WikiPageTagsManager extends IService<WikiPageTags> {

    /**
     * 新增关联的空间页面标签
     * @param createPageTagParam 新增参数
     */
    void createPageTags(CreatePageTagParam createPageTagParam);

    /**
     * 处理传入的标签id，返回标签id列表
     * @param spaceKey 空间key
     * @param pageUrl 页面路径
     * @param tagIds 标签id列表
     * @return 标签id列表
     */
    List<Long> resolveTagIds(String spaceKey, String pageUrl, List<Long> tagIds);

    /**
     * 通过pageId查询对应的标签列表
     * @param pageId
     * @param limit
     * @return
     */
    List<WikiTags> listTagsByPage(Long pageId, Long limit);

    /**
     * 检测对应的页面是否使用标签
     * @param tagIds
     * @return
     */
    boolean checkTagsUsed(Set<Long> tagIds);
}
