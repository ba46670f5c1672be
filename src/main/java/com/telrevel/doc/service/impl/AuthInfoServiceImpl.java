/*
 * Looks up the authorization record whose auth_name column equals the given token, returning null
 * when none matches.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AuthInfo;
import com.telrevel.doc.data.repository.manage.mapper.AuthInfoMapper;
import com.telrevel.doc.service.AuthInfoService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 授权信息 服务实现类
 * </p>
 *
 */
@Service
public class AuthInfoServiceImpl extends ServiceImpl<AuthInfoMapper, AuthInfo> implements AuthInfoService {

    /**
     * Filters on the raw column name rather than a lambda getter, so renaming that column means
     * changing this string too.
     */
    @Override
    public AuthInfo findAuthInfoByToken(String token) {
        QueryWrapper<AuthInfo> authInfoQueryWrapper = new QueryWrapper<>();
        authInfoQueryWrapper.eq("auth_name", token);
        return this.getOne(authInfoQueryWrapper);
    }
}
