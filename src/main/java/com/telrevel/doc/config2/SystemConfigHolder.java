/*
 * Keeps the system settings as static objects and reloads them when a sequence number in a shared
 * cache changes. refreshCache bumps that number. Every getter first runs validateCache, which
 * compares the cached number with the one this process last saw. On a mismatch or a missing key,
 * validateCache asks the SystemConfigService given to init to reset its configs. init must
 * therefore run before the first getter.
 */
package com.telrevel.doc.config2;

import com.telrevel.doc.app.config.WikiStorageProperties;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.util.CacheHelper;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, yet all state and methods are static, so one set of settings is
 * shared by all code loaded with this class.
 */
@Component
public class SystemConfigHolder {

    /**
     * Each slot starts as an empty instance, so a getter returns a non-null object before any
     * configuration is set.
     */
    private static HuaweiObsProperties huaweiObs = new HuaweiObsProperties();
    private static AliyunOssProperties aliyunOss = new AliyunOssProperties();
    private static TencentCosProperties tencentCos = new TencentCosProperties();
    private static WikiStorageProperties wikiStorage = new WikiStorageProperties();
    private static S3ObjectProperties s3Object = new S3ObjectProperties();
    private static SsoHttpLoginProperties ssoHttpLogin = new SsoHttpLoginProperties();
    private static SsoLoginProperties ssoLogin = new SsoLoginProperties();
    private static SsoWebsiteLoginProperties ssoWebsiteLogin = new SsoWebsiteLoginProperties();
    private static WikiSettingProperties wikiSetting = new WikiSettingProperties();
    private static SystemSettingProperties systemSetting = new SystemSettingProperties();
    private static RegisterConfigProperties registerConfig = new RegisterConfigProperties();
    private static AttachMenuProperties attachMenu = new AttachMenuProperties();
    private static AiSettingProperties aiSetting = new AiSettingProperties();

    private static SystemConfigService systemConfigService;

    /**
     * Sequence number this process last saw in the shared cache; starting at 0 means the first
     * check reloads unless the cache also holds 0.
     */
    private static Long lastSyncNum = 0L;
    /**
     * Joined with the SYSTEM_CONFIG_ prefix to form the shared key; the value stored there is a
     * counter.
     */
    private static final String lastSyncTimeKey = "last_sync_time";

    public static void init(SystemConfigService systemConfigService) {
        SystemConfigHolder.systemConfigService = systemConfigService;
    }

    /**
     * 缓存中的同步序号与本地不一致时重新加载配置
     */
    public static void validateCache() {
        // Example: local 2 and cache 3 reload and set local to 3, then a later call with cache 3
        // does nothing. A missing key sets local to null and reloads on every call until
        // refreshCache writes a value.
        Long lastSyncTime = CacheHelper.get("SYSTEM_CONFIG_" + lastSyncTimeKey, Long.class);
        if (lastSyncTime == null || !Objects.equals(lastSyncNum, lastSyncTime)) {
            lastSyncNum = lastSyncTime;
            systemConfigService.resetConfigs();
        }
    }

    /**
     * Reads the counter, adds one (an absent key counts as 0) and writes it back. Example: cache 5
     * becomes 6 and local becomes 6, so this process's next check sees no change while processes
     * still holding 5 reload.
     */
    public static void refreshCache() {
        Long lastSyncTime = CacheHelper.get("SYSTEM_CONFIG_" + lastSyncTimeKey, Long.class);
        lastSyncNum = (lastSyncTime == null ? 0 : lastSyncTime) + 1;
        CacheHelper.put("SYSTEM_CONFIG_" + lastSyncTimeKey, lastSyncNum);
    }

    /**
     * Like every getter here, it checks the sequence number and then returns the shared instance
     * itself, so changes made to it are seen by all callers.
     */
    public static HuaweiObsProperties getHuaweiObs() {
        validateCache();
        return huaweiObs;
    }

    /**
     * Like every setter here, it swaps the reference without touching the sequence number; other
     * processes only react after refreshCache bumps it.
     */
    public static void setHuaweiObs(HuaweiObsProperties huaweiObs) {
        SystemConfigHolder.huaweiObs = huaweiObs;
    }

    public static AliyunOssProperties getAliyunOss() {
        validateCache();
        return aliyunOss;
    }

    public static void setAliyunOss(AliyunOssProperties aliyunOss) {
        SystemConfigHolder.aliyunOss = aliyunOss;
    }

    public static TencentCosProperties getTencentCos() {
        validateCache();
        return tencentCos;
    }

    public static void setTencentCos(TencentCosProperties tencentCos) {
        SystemConfigHolder.tencentCos = tencentCos;
    }

    public static WikiStorageProperties getWikiStorage() {
        validateCache();
        return wikiStorage;
    }

    public static void setWikiStorage(WikiStorageProperties wikiStorage) {
        SystemConfigHolder.wikiStorage = wikiStorage;
    }

    public static S3ObjectProperties getS3Object() {
        validateCache();
        return s3Object;
    }

    public static void setS3Object(S3ObjectProperties s3Object) {
        SystemConfigHolder.s3Object = s3Object;
    }

    public static SsoHttpLoginProperties getSsoHttpLogin() {
        validateCache();
        return ssoHttpLogin;
    }

    public static void setSsoHttpLogin(SsoHttpLoginProperties ssoHttpLogin) {
        SystemConfigHolder.ssoHttpLogin = ssoHttpLogin;
    }

    public static SsoLoginProperties getSsoLogin() {
        validateCache();
        return ssoLogin;
    }

    public static void setSsoLogin(SsoLoginProperties ssoLogin) {
        SystemConfigHolder.ssoLogin = ssoLogin;
    }

    public static SsoWebsiteLoginProperties getSsoWebsiteLogin() {
        validateCache();
        return ssoWebsiteLogin;
    }

    public static void setSsoWebsiteLogin(SsoWebsiteLoginProperties ssoWebsiteLogin) {
        SystemConfigHolder.ssoWebsiteLogin = ssoWebsiteLogin;
    }

    public static WikiSettingProperties getWikiSetting() {
        validateCache();
        return wikiSetting;
    }

    public static void setWikiSetting(WikiSettingProperties wikiSetting) {
        SystemConfigHolder.wikiSetting = wikiSetting;
    }

    public static SystemSettingProperties getSystemSetting() {
        validateCache();
        return systemSetting;
    }

    public static void setSystemSetting(SystemSettingProperties systemSetting) {
        SystemConfigHolder.systemSetting = systemSetting;
    }

    public static AiSettingProperties getAiSetting() {
        validateCache();
        return aiSetting;
    }

    public static void setAiSetting(AiSettingProperties aiSetting) {
        SystemConfigHolder.aiSetting = aiSetting;
    }

    public static RegisterConfigProperties getRegisterConfig() {
        validateCache();
        return registerConfig;
    }

    public static void setRegisterConfig(RegisterConfigProperties registerConfig) {
        SystemConfigHolder.registerConfig = registerConfig;
    }

    public static AttachMenuProperties getAttachMenu() {
        validateCache();
        return attachMenu;
    }

    public static void setAttachMenu(AttachMenuProperties attachMenu) {
        SystemConfigHolder.attachMenu = attachMenu;
    }
}
