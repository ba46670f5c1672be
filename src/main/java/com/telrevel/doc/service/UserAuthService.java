package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.user.UserAuth2;
import com.telrevel.doc.data.repository.manage.entity.UserAuth;

import java.util.List;

/**
 * 用户空间授权接口
 */
public interface UserAuthService extends IService<UserAuth> {

    /**
     * 查询用户的授权信息列表
     */
    List<UserAuth2> listUserAuthInfos(Long userId);

    /**
     * 查询用户授权信息
     */
    List<UserAuth> listUserAuthsByType(Integer type, Integer status, Long userId);

    /**
     * 查询授权ID列表
     */
    List<UserAuth> listUserAuthsByScope(Long userId, Integer type, Integer status, Long userId1);

    /**
     * 查询是否存在特定页面授权
     */
    boolean hasUserAuth(Integer type, Integer status, Long userId);

    /**
     * 查询是否存在特定权限
     */
    boolean hasUserAuthScope(Long type, Integer status, Integer type1, Long userId);

    /**
     * 查询是否存在包含指定页面权限
     */
    boolean hasUserAuthOf(Long authId, Long userId);

    /**
     * 查询授权应用Key
     */
    List<Long> listAuthIds(Long userId);
}
