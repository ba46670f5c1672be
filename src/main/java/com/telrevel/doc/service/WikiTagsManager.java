package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;
import com.telrevel.doc.data.repository.manage.param.NodeMoveParam;
import com.telrevel.doc.data.repository.manage.vo.WikiTagsSearchVo;

import java.util.List;

/**
 * <p>
 * 页面空间标签表，一个页面空间可以有多个标签 服务类
 * </p>
 *
 */
public interface WikiTagsManager extends IService<WikiTags> {

    /**
     * 添加标签
     * @param wikiTags 标签
     */
    WikiTags addTag(WikiTags wikiTags);

    /**
     * 根据页面空间id删除所有标签
     * @param spaceId
     */
    void removeTagsBySpace(Long spaceId);


    /**
     * 页面节点移动
     * @param nodeMoveParam NodeMoveParam
     */
    void moveTagNode(NodeMoveParam nodeMoveParam);

    /**
     * 获取标签树数据信息
     * @param spaceId 空间
     * @return WikiTagsSearchVo
     */
    WikiTagsSearchVo getTagSearchView(Long spaceId);

    /**
     * 获取标签对应的所有的子标签id
     * @param tagId tagId
     * @return List<Long>
     */
    List<Long> listChildTagIds(Long tagId);

    /**
     * 更新标签内容
     * @param wikiTags 标签内容
     */
    void updateTag(WikiTags wikiTags);
}
