package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.openapi.param.PageRequest;

import java.util.List;

/**
 * <p>
 * 页面版本表 服务类
 */
public interface WikiPageVersionManager extends IService<WikiPageVersion> {

    /**
     * 分页查询页面版本
     * @param record 参数
     * @param pageRequest 分页
     * @return IPage
     */
    IPage<WikiPageVersion> pageVersions(WikiPageVersion record, PageRequest<WikiPageVersion> pageRequest);

    /**
     * 新增页面版本
     * @param record 记录
     * @return 版本信息
     */
    WikiPageVersion addVersion(WikiPageVersion record);

    /**
     * 删除页面版本
     */
    void deleteVersion(Long id);

    /**
     * 清理空间的版本记录以及文件
     * @param existsSpaces 存在的空间列表
     * @param param 清理条件
     */
    void cleanVersionsForSpaces(List<WikiSpace> existsSpaces, Long param);

    /**
     * 查询页面最后的可用版本
     * @param pageId 页面ID
     * @param userId 用户ID
     */
    WikiPageVersion findLatestVersion(Long pageId, Long userId);

    /**
     * 归档页面版本
     * @param pageVerId pageVerId
     */
    void archiveVersion(Long pageVerId);

    /**
     * 更新本地版本缓存
     */
    void refreshVersionCache();

}
