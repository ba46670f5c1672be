package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.openapi.param.VersionListParam;

import java.util.List;

/**
 * <p>
 * 版本升级表 服务类
 * </p>
 *
 */
public interface WikiVersionControlManager extends IService<WikiVersionControl> {

    /**
     * 查询版本信息列表
     * @param wikiVersionControl VersionListParam
     * @return List<WikiVersionControl>
     */
    List<WikiVersionControl> listVersionsByQuery(VersionListParam wikiVersionControl);

    /**
     * 新增空间版本
     */
    WikiVersionControl addVersionControl(WikiVersionControl wikiVersionControl);

    /**
     * 删除版本记录以及数据
     * @param versionControlId
     */
    void deleteVersionControl(Long versionControlId);

    /**
     * 编辑版本内容
     * @param wikiVersionControl
     */
    void updateVersionControl(WikiVersionControl wikiVersionControl);

    /**
     * 获取指定页面的版本信息
     * @param userId 用户ID
     * @param pageId 页面ID
     */
    List<WikiVersionControl> listVersionsByPage(Integer userId, Long pageId);

    /**
     * 根据页面和空间获取升级版本信息
     * @param userId 用户ID
     * @param pageId 页面ID
     * @param spaceKeyId 空间ID
     * @return WikiVersionControl
     */
    WikiVersionControl findVersionControl(Integer userId, Long pageId, Long spaceKeyId);

    /**
     * 版本发布
     * @param wikiVersionControl 版本信息
     */
    void publishVersionControl(WikiVersionControl wikiVersionControl);
}
