package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 空间表 服务类
 * </p>
 *
 */
public interface WikiSpaceManager extends IService<WikiSpace> {

    /**
     * 获取所有的存在的空间id
     *
     * @return 所有的
     */
    Set<Long> listSpaceIds();

    /**
     * 要获取所有的存在的空间id，onlyValid:false则为全部，onlyValid:true则未删除的
     * @param onlyValid 状态
     * @return 所有的
     */
    Set<Long> listSpaceIdsByStatus(boolean onlyValid);

    /**
     * 根据唯一标识查询对应的空间
     *
     * @param key 空间的key
     * @param onlyValid 状态
     * @return 空间
     */
    WikiSpace findSpaceByKey(String key, boolean onlyValid);

    /**
     * 通过key查询对应的空间
     * @param spaceKeys 空间key列表
     * @param onlyValid 状态
     * @return 空间
     */
    List<WikiSpace> listSpacesByKeys(List<String> spaceKeys, boolean onlyValid);

    /**
     * 查询空间唯一标识是否已经存在
     * @param spaceKeys
     * @return
     */
    boolean existsSpaces(List<String> spaceKeys);

    /**
     * 空间选择，选项下拉列表展示
     * @param spaceName 空间名称、空间Key
     * @return List<String>
     */
    List<String> listSpaceNames(String spaceName);

    /**
     * 查询空间完整数据，用于页面显示
     * @param id 空间ID
     * @return 空间完整数据
     */
    WikiSpace findSpaceDetail(Long id);

    /**
     * 批量获取空间信息
     * @param spaceIds 空间ID
     * @return map对象
     */
    Map<Long, WikiSpace> mapSpacesById(List<Long> spaceIds);

    /**
     * 获取空间目录
     * @param spaceKey
     * @param realPagePathInput
     * @return
     */
    String buildSpacePath(String spaceKey, String realPagePathInput);
}
