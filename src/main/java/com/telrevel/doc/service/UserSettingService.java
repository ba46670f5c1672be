package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.UserSetting;

/**
 * 用户配置信息接口
 */
public interface UserSettingService extends IService<UserSetting> {

    /**
     * 清理个人配置
     */
    void clearUserSetting(Long userId, String settingKey);

    /**
     * 配置个人属性
     */
    void putUserSetting(Long userId, String settingKey, String settingVal);

    /**
     * 查询用户配置
     */
    UserSetting findUserSetting(Long userId, String configKey);

    /**
     * 查询用户配置内容
     */
    String getUserSettingValue(Long userId, String configKey);
}
