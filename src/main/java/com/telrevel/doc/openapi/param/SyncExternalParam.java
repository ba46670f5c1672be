package com.telrevel.doc.openapi.param;

import lombok.Data;

/**
 * 同步外部参数
 *
 */
@Data
public class SyncExternalParam {
    // 同步来源
    private String syncSource;
    // 企业微信Id
    private String wxCorpid;
    // 企业微信密钥
    private String wxCorpsecret;
    // 应用appKey
    private String appKey;
    // 应用appSecret
    private String appSecret;
    // 初始密码
    private String initialPassword;
    // 是否每日同步
    private Integer dailySync;
}
