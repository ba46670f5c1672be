/*
 * Keeps per-user key/value settings, matched by user ID and setting name. putUserSetting reuses
 * the first matching row whatever its delete flag and revives it. clearUserSetting sets delFlag 1
 * on every matching row, and reads see only delFlag 0 rows, so a cleared setting reads as null
 * until it is put again.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.UserSetting;
import com.telrevel.doc.data.repository.manage.mapper.UserSettingMapper;
import com.telrevel.doc.service.UserSettingService;

import org.springframework.stereotype.Service;

/**
 * 用户配置信息 服务实现类，每个用户的每个配置名只保留一条记录，清除时标记删除
 */
@Service
public class UserSettingServiceImpl extends ServiceImpl<UserSettingMapper, UserSetting> implements UserSettingService {

	@Override
	public void clearUserSetting(Long userId, String settingKey) {
		UserSetting update = new UserSetting();
		update.setDelFlag(1);
		// Touches every row for this user and name, including rows that are already cleared.
		this.update(update, new LambdaQueryWrapper<UserSetting>()
				.eq(UserSetting::getUserId, userId)
				.eq(UserSetting::getName, settingKey));
	}

	@Override
	public void putUserSetting(Long userId, String settingKey, String settingVal) {
		// The lookup ignores delFlag, so a cleared row is reused and revived rather than a second
		// row being inserted.
		UserSetting setting = this.getOne(new LambdaQueryWrapper<UserSetting>()
				.eq(UserSetting::getUserId, userId)
				.eq(UserSetting::getName, settingKey)
				.last("limit 1"));
		if (setting == null) {
			setting = new UserSetting();
			setting.setUserId(userId);
			setting.setName(settingKey);
		}
		setting.setValue(settingVal);
		setting.setDelFlag(0);
		// Inserts when the entity is new and has no ID; otherwise updates the row that was found.
		this.saveOrUpdate(setting);
	}

	@Override
	public UserSetting findUserSetting(Long userId, String configKey) {
		return this.getOne(new LambdaQueryWrapper<UserSetting>()
				.eq(UserSetting::getUserId, userId)
				.eq(UserSetting::getName, configKey)
				.eq(UserSetting::getDelFlag, 0)
				.last("limit 1"));
	}

	@Override
	public String getUserSettingValue(Long userId, String configKey) {
		UserSetting setting = findUserSetting(userId, configKey);
		// Null both when no live row exists and when the live row stores a null value.
		return setting == null ? null : setting.getValue();
	}
}
