package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.vo.PageTreeNode;
import com.telrevel.doc.vo.SpacePageAuth;
import com.telrevel.doc.vo.SpaceViewPageAuth;
import com.telrevel.doc.vo.UserDataAuthVo;
import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户数据授权接口
 */
public interface UserDataAuthService extends IService<UserDataAuth> {

    /**
     * 查询列表
     */
    Result<List<UserDataAuthVo>> listDataAuthItems(Long type, Integer type1, Integer id, Long userId);

    /**
     * 根据类型查询数据列表
     */
    Result<List<UserDataAuthVo>> listDataAuthItemsByRole(Long unitId, Integer id, Integer status, Long userId);

    /**
     * 根据用户ID查询数据授权列表
     */
    Result<List<UserDataAuthVo>> listDataAuthItemsByUser(Long typeId);

    /**
     * 查询主动授权列表
     */
    Result<Object> checkDataAuth(UserDataAuthParam param);

    /**
     * 主动授权读写权限
     */
    Result<Object> grantDataAuth(UserDataAuthParam param);

    /**
     * 删除授权
     */
    Result<Object> revokeDataAuth(Long id);

    /**
     * 更新授权
     */
    Result<Object> modifyDataAuth(UserDataAuthParam param);

    /**
     * 删除授权
     */
    Result<Object> dropDataAuth(UserDataAuthParam param);

    /**
     * 清理授权数据
     */
    Result<Object> clearDataAuthCache(Long unitId);

    /**
     * 查询授权数量
     */
    Map<Long, Integer> mapDataAuthCounts();

    /**
     * 查询用户数据权限数据
     */
    Map<Long, SpacePageAuth> mapUserDataPermissions();

    /**
     * 查询单页面权限
     */
    SpacePageAuth loadUserDataPermission(Long userId, Long spaceId);

    /**
     * 查询用户的空间授权
     */
    Map<Long, UserDataAuth> mapDataAuthsByUser(Long spaceId, Long userId);

    /**
     * 查询是否具备页面可见性
     */
    boolean canViewData(Long pageId, Long userId);

    /**
     * 查询是否具备空间可编辑权限
     */
    boolean canEditData(Long pageId, Long userId);

    /**
     * 校验用户是否有权操作页面
     */
    boolean canAccessData(Long userId, Long dataId, Long spaceId);

    /**
     * 校验用户是否有权操作页面
     */
    boolean canAccessDataScoped(Long dataId, Long userId, Long futureId, boolean includeSelf);

    /**
     * 校验用户是否有权操作指定类型的数据
     */
    boolean canAccessDataByType(Long userId, Long unitId, Integer type, Long id);

    /**
     * 处理页面
     */
    SpaceViewPageAuth resolveDataAuthResult(Long userId, Integer type, Long id);

    /**
     * 遍历树形结构
     */
    Set<Long> collectAllowedIds(List<PageTreeNode> spaceDataTree, Map<Long, UserDataAuth> stringSpacePageStateInfoMap, Long userId, boolean includeOperate, boolean includeSelf);


    /**
     * 查询空间是否存在授权
     */
    boolean hasDataAuthOfKind(Long dataId, Long id, Integer type);

    /**
     * 初始化全局授权
     */
    void initDataAuth(Long id);
}
