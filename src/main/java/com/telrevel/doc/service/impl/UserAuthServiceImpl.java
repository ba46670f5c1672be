/*
 * Reads the user_auth links between users and authority records and resolves them into auth_info
 * entries. listUserAuthInfos relies on listAuthIds to collect the ids first, then loads the
 * auth_info rows in one batch. The four methods that filter by type or status always throw
 * UnsupportedOperationException.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.UserAuth;
import com.telrevel.doc.data.repository.manage.mapper.UserAuthMapper;
import com.telrevel.doc.service.AuthInfoService;
import com.telrevel.doc.service.UserAuthService;
import com.telrevel.doc.user.UserAuth2;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 用户权限 服务实现类（user_auth关联用户与auth_info中的权限）
 */
@Service
public class UserAuthServiceImpl extends ServiceImpl<UserAuthMapper, UserAuth> implements UserAuthService {
	@Resource
	AuthInfoService authInfoService;

	@Override
	public List<UserAuth2> listUserAuthInfos(Long userId) {
		List<Long> authIds = listAuthIds(userId);
		// An empty id list returns early, so listByIds is never called with no ids.
		if (CollectionUtils.isEmpty(authIds)) {
			return Collections.emptyList();
		}
		// Each loaded auth_info row is wrapped in a UserAuth2; ids with no auth_info row simply
		// produce nothing.
		return authInfoService.listByIds(authIds).stream().map(UserAuth2::new).collect(Collectors.toList());
	}

	/**
	 * user_auth没有类型和状态字段，以下按类型/状态的查询不支持（没有调用方）
	 */
	@Override
	public List<UserAuth> listUserAuthsByType(Integer type, Integer status, Long userId) {
		throw new UnsupportedOperationException("user_auth has no type/status");
	}

	@Override
	public List<UserAuth> listUserAuthsByScope(Long userId, Integer type, Integer status, Long userId1) {
		throw new UnsupportedOperationException("user_auth has no type/status");
	}

	@Override
	public boolean hasUserAuth(Integer type, Integer status, Long userId) {
		throw new UnsupportedOperationException("user_auth has no type/status");
	}

	@Override
	public boolean hasUserAuthScope(Long type, Integer status, Integer type1, Long userId) {
		throw new UnsupportedOperationException("user_auth has no type/status");
	}

	@Override
	public boolean hasUserAuthOf(Long authId, Long userId) {
		// True when at least one link row exists for that pair; duplicate rows count the same as
		// one.
		return this.count(new LambdaQueryWrapper<UserAuth>()
				.eq(UserAuth::getAuthId, authId)
				.eq(UserAuth::getUserId, userId)) > 0;
	}

	@Override
	public List<Long> listAuthIds(Long userId) {
		// Only auth_id is selected, and distinct collapses duplicate links while keeping
		// first-seen order.
		return this.list(new LambdaQueryWrapper<UserAuth>()
						.select(UserAuth::getAuthId)
						.eq(UserAuth::getUserId, userId))
				.stream().map(UserAuth::getAuthId).distinct().collect(Collectors.toList());
	}
}
