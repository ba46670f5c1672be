/*
 * Holds each system configuration section as raw JSON text, one string field per section.
 * toSystemConfigVo parses every string into its own typed properties class and sets the result on
 * the matching property of a new SystemConfigVo. The sections are parsed independently, so one
 * section's text never affects another's.
 */
package com.telrevel.doc.config.model;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.AliyunOssProperties;
import com.telrevel.doc.config2.AttachMenuProperties;
import com.telrevel.doc.config2.HuaweiObsProperties;
import com.telrevel.doc.config2.RegisterConfigProperties;
import com.telrevel.doc.config2.S3ObjectProperties;
import com.telrevel.doc.config2.SsoHttpLoginProperties;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SsoWebsiteLoginProperties;
import com.telrevel.doc.app.config.WikiStorageProperties;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.config2.TencentCosProperties;
import com.telrevel.doc.config2.WikiSettingProperties;
import com.telrevel.doc.vo.SystemConfigVo;

import lombok.Data;

@Data
public class SystemConfigParam {
    private String ssoLogin;
    private String ssoHttpLogin;
    private String ssoWebsiteLogin;
    private String wikiStorage;
    private String aliyunOss;
    private String huaweiObs;
    private String tencentCos;
    private String s3Object;
    private String wikiSetting;
    private String systemSetting;
    private String aiSetting;
    private String registerConfig;
    private String attachMenu;

    /**
     * fastjson2's parseObject returns null for null or empty text, so a section that was not
     * supplied stays null on the returned object. Malformed JSON in any section throws, and the
     * whole conversion fails with no partial result.
     */
    public SystemConfigVo toSystemConfigVo() {
        SystemConfigVo systemConfigVo = new SystemConfigVo();
        systemConfigVo.setSsoLogin(JSON.parseObject(this.ssoLogin, SsoLoginProperties.class));
        systemConfigVo.setSsoHttpLogin(JSON.parseObject(this.ssoHttpLogin, SsoHttpLoginProperties.class));
        systemConfigVo.setSsoWebsiteLogin(JSON.parseObject(this.ssoWebsiteLogin, SsoWebsiteLoginProperties.class));
        systemConfigVo.setWikiStorage(JSON.parseObject(this.wikiStorage, WikiStorageProperties.class));
        systemConfigVo.setAliyunOss(JSON.parseObject(this.aliyunOss, AliyunOssProperties.class));
        systemConfigVo.setHuaweiObs(JSON.parseObject(this.huaweiObs, HuaweiObsProperties.class));
        systemConfigVo.setTencentCos(JSON.parseObject(this.tencentCos, TencentCosProperties.class));
        systemConfigVo.setS3Object(JSON.parseObject(this.s3Object, S3ObjectProperties.class));
        systemConfigVo.setWikiSetting(JSON.parseObject(this.wikiSetting, WikiSettingProperties.class));
        systemConfigVo.setSystemSetting(JSON.parseObject(this.systemSetting, SystemSettingProperties.class));
        systemConfigVo.setAiSetting(JSON.parseObject(this.aiSetting, AiSettingProperties.class));
        systemConfigVo.setRegisterConfig(JSON.parseObject(this.registerConfig, RegisterConfigProperties.class));
        systemConfigVo.setAttachMenu(JSON.parseObject(this.attachMenu, AttachMenuProperties.class));
        return systemConfigVo;
    }
}
