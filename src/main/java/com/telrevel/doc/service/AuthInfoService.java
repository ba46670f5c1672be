package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.AuthInfo;

/**
 * 授权信息接口
 */
public interface AuthInfoService extends IService<AuthInfo> {

    /**
     * 通过令牌查询授权信息
     */
    AuthInfo findAuthInfoByToken(String tokenId);
}
