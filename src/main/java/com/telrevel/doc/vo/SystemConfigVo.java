/*
 * Groups thirteen configuration property objects into one value object; Lombok's @Data generates
 * the accessors, equals, hashCode and toString, so each field stays null until a setter fills it.
 */
package com.telrevel.doc.vo;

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

import lombok.Data;

/**
 * The generated equals and hashCode compare all thirteen fields, so they rely on whatever equality
 * each property class defines.
 */
@Data
public class SystemConfigVo {

    private SsoLoginProperties ssoLogin;
    private SsoHttpLoginProperties ssoHttpLogin;
    private SsoWebsiteLoginProperties ssoWebsiteLogin;
    /**
     * Unlike the other property types, this one is imported from the app.config package rather
     * than config2.
     */
    private WikiStorageProperties wikiStorage;
    private AliyunOssProperties aliyunOss;
    private TencentCosProperties tencentCos;
    private HuaweiObsProperties huaweiObs;
    private S3ObjectProperties s3Object;
    private WikiSettingProperties wikiSetting;
    private SystemSettingProperties systemSetting;
    private AiSettingProperties aiSetting;
    private RegisterConfigProperties registerConfig;
    private AttachMenuProperties attachMenu;
}
