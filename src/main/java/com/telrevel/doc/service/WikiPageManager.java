package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.vo.PageTreeNode;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * 节点表 服务类
 * </p>
 *
 */
public interface WikiPageManager extends IService<WikiPage> {

    /**
     * 移动页面
     * @param wikiPage 页面
     * @param oldParentId 旧节点
     * @param newParentId 新节点
     */
    void movePage(WikiPage wikiPage, Integer oldParentId, Integer newParentId);

    /**
     * 判断该page是否存在子节点
     *
     * @param pageId page
     * @return 是否存在
     */
    boolean hasChildPages(Long pageId);

    /**
     * 页面回滚
     * @param wikiPageVersion
     * @param departId
     * @param userId
     */
    void rollbackPageVersion(WikiPageVersion wikiPageVersion, Integer departId, Integer userId);

    /**
     * 修改页面标题
     * @param wikiPage
     * @param pageTitle
     */
    void renamePage(WikiPage wikiPage, String pageTitle);

    /**
     * 根据页面路径获取页面
     * @param pagePath
     * @return WikiPage
     */
    WikiPage findPageByPath(String pagePath);

    /**
     * 根据页面路径列表获取页面
     * @param pagePaths
     * @return List<WikiPage>
     */
    List<WikiPage> listPagesByPaths(List<String> pagePaths);

    /**
     *  根据根据标题获取页面
     * @param title
     * @return WikiPage
     */
    WikiPage findPageByTitle(String title);

    /**
     *  获取有效的WikiPage页面节点id
     * @return Set<Long>
     */
    Set<Long> listPageIds();

    /**
     * 空间内所有的节点
     *
     * @return PageTreeNode
     */ 
    List<PageTreeNode> listPageTreeNodes(Long spaceId);

    /**
     * 根据页面key获取信息
     * @param pageKeys 页面key列表
     * @return 页面列表
     */
    List<WikiPage> listPagesByKeys(List<String> pageKeys);
}
