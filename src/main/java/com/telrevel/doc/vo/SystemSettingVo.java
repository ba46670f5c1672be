/*
 * Builds one snapshot of system-wide front-end settings when it is constructed. These cover the
 * theme, the footer, the onlyOffice fields, the login page, registration, watermarks, the attach
 * menu, AI switches, language and drawioUrl. The constructor reads SystemConfigHolder, UserContext
 * and ManageConfig, and after that it is plain state: getters and setters read and write fields
 * without touching configuration again. The attach menu, the internal watermark and
 * aiInternalEnable are filled only when a current user exists, while the share watermark and
 * aiShareEnable are filled for every caller. equals, hashCode and toString each walk every field,
 * including the serverTime stamped at construction.
 */
package com.telrevel.doc.vo;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.config2.AttachMenuProperties;
import com.telrevel.doc.config2.RegisterConfigProperties;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.config2.SystemSettingProperties.FooterLink;
import com.telrevel.doc.config2.WikiSettingProperties;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SecurityUtil;

/**
 * Most fields are public and every field has a setter, so any caller can overwrite a value after
 * construction; nothing checks it again, and the fallback and gating rules in the constructor hold
 * only for values the constructor itself wrote.
 */
public class SystemSettingVo {
    /**
     * Copied verbatim from the system setting with no default, so it is null whenever the setting
     * returns null.
     */
    public String themeColor;
    // css
    public String globalCss;
    // 是否需要隐藏关于标签
    private Boolean hideAbout;
    // 是否隐藏帮助中心
    public Boolean hideHelpCenter;
    // 是否隐藏 "Powered By" 标识
    private Boolean hidePoweredBy;
    /**
     * Unlike the three boxed hide flags above, these three are primitives read through is-getters
     * and have no fallback to an older show setting; the constructor takes whatever the setting
     * reports.
     */
    private boolean hideBackHome;
    private boolean hideMyInfo;
    private boolean hideViewerComment;
    // 页脚类型
    public Integer footerType;
    // 页脚页面代码
    public String footerHtml;
    /**
     * Filled only when the onlyOffice check in the constructor passes, so it stays null when the
     * URL is blank or the enable setting is false.
     */
    public String onlyOfficeUrl;
    /**
     * The constructor either sets this to true or leaves it null and never writes false itself, so
     * here null is the result of a failed enable check; only a setter can store false.
     */
    private Boolean onlyOfficeEnable;
    public String onlyOfficeSecret;
    /**
     * Holds the list object the system setting returned; the constructor does not copy it.
     */
    public List<FooterLink> footerLinks;
    /**
     * Set in the constructor to a fixed literal rather than read from configuration, so it changes
     * only through setCurrentVersion or a direct field write.
     */
    private String currentVersion;
    // 认证类型
    private Integer securityType;

    /**
     * The caller's list is stored by reference; a null argument stays null.
     */
    public List<WikiCustomComponentVo> customComponents;
    /**
     * Filled from the register configuration whether or not a user is logged in.
     */
    public boolean registerEnable;
    public String serviceProtocolUrl;
    /**
     * Stays false for anonymous callers, because the attach menu block in the constructor runs
     * only when UserContext reports a current user.
     */
    public boolean attachMenuEnable;
    /**
     * Behind the same user gate as the attach menu: false without a current user even when the
     * system setting turns watermarks on.
     */
    public boolean enableWatermark;
    /**
     * This and the other internal watermark values stay null without a current user; with one they
     * are copied unchanged from the system setting.
     */
    private String watermarkText;
    private String watermarkLogo;
    private Integer watermarkAlpha;
    private Integer watermarkRotate;
    private Integer watermarkLogoHeight;
    private String watermarkType;
    /**
     * The share watermark values, unlike the internal ones, are copied for every caller, logged in
     * or not.
     */
    private boolean enableShareWatermark;
    private String shareWatermarkText;
    private String shareWatermarkLogo;
    private Integer shareWatermarkAlpha;
    private Integer shareWatermarkRotate;
    private Integer shareWatermarkLogoHeight;
    /**
     * Null for anonymous callers; otherwise copied, together with the menu name, content and
     * enable flag, from the attach menu properties.
     */
    public String attachMenuVersion;
    public String attachMenuName;
    public String attachMenuContent;
    /**
     * True only when a current user exists, the wiki setting enables internal AI and an AI product
     * name is not blank.
     */
    public boolean aiInternalEnable;
    /**
     * True only when the wiki setting enables shared AI and the AI product name is not blank; no
     * current user is needed.
     */
    public boolean aiShareEnable;
    /**
     * Stamped with new Date() during construction; it takes part in equals and hashCode.
     */
    public Date serverTime;
    public String language;
    /**
     * Stored by reference from the system setting, like footerLinks.
     */
    private List<String> allowedLanguages;
    private String drawioUrl;
    /**
     * Either the literal dev, when ManageConfig.isDev is true, or null; the constructor writes no
     * other value.
     */
    public String env;

    /**
     * Set to true only when ManageConfig.isCustomizedNavigation is true; otherwise it stays null
     * rather than false.
     */
    public Boolean customizedNavigation;
    // 登陆页面背景图
    private String backgroundImgUrl;
    // 加密信息
    private String info;

    /**
     * Reads configuration in a fixed sequence: the system setting, then SSO login and register
     * configuration, then the wiki setting, and the attach menu last and only for a logged-in
     * user. Each holder result is dereferenced without a null check, so a holder returning null
     * ends construction with a NullPointerException. The info argument is not stored as given; it
     * goes through SecurityUtil.infoDecode first.
     */
    public SystemSettingVo(List<WikiCustomComponentVo> customComponents, String info) {
        // Fetched once so every field copied from it below comes from the same settings object.
        SystemSettingProperties systemSetting = SystemConfigHolder.getSystemSetting();
        themeColor = systemSetting.getThemeColor();
        globalCss = systemSetting.getGlobalCss();
        hideAbout = systemSetting.getHideAbout();
        hideHelpCenter = systemSetting.getHideHelpCenter();
        hidePoweredBy = systemSetting.getHidePoweredBy();
        hideBackHome = systemSetting.isHideBackHome();
        hideMyInfo = systemSetting.isHideMyInfo();
        hideViewerComment = systemSetting.isHideViewerComment();
        // 未配置隐藏项时，按旧的显示配置（值为2表示隐藏）推算
        if (this.hideAbout == null) {
            // Objects.equals boxes the literal 2 and compares it with the returned Integer:
            // showAbout 2 gives true, while showAbout 1 or null gives false, so hideAbout is
            // non-null after this step.
            this.hideAbout = Objects.equals(systemSetting.getShowAbout(), 2);
        }
        // The same derivation for the help center: an explicit hideHelpCenter value wins even when
        // it is false, and the show value is used only when it is null.
        if (this.hideHelpCenter == null) {
            this.hideHelpCenter = Objects.equals(systemSetting.getShowHelpCenter(), 2);
        }
        // Example: hidePoweredBy unset and showPoweredBy 2 gives true, while hidePoweredBy set to
        // false keeps false whatever showPoweredBy holds.
        if (this.hidePoweredBy == null) {
            this.hidePoweredBy = Objects.equals(systemSetting.getShowPoweredBy(), 2);
        }

        // Footer type, HTML and links are copied as they are; no choice between the HTML and the
        // links is made here, and all three travel together.
        footerType = systemSetting.getFooterType();
        footerHtml = systemSetting.getFooterHtml();
        footerLinks = systemSetting.getFooterLinks();

        this.customComponents = customComponents;
        currentVersion = "2.5.6";

        // Taken at construction, so it records when this object was built, not when it is later
        // read or serialized.
        serverTime = new Date();

        // Language, allowed languages and drawioUrl are copied for every caller with no defaults
        // applied.
        language = systemSetting.getLanguage();
        allowedLanguages = systemSetting.getAllowedLanguages();
        drawioUrl = systemSetting.getDrawioUrl();

        // The null test comes first so that the second getOnlyOfficeEnable call, which unboxes,
        // runs only on a non-null Boolean. Null or true counts as enabled, but a blank URL still
        // blocks it. Example: enable null with a blank URL leaves both fields null; enable true
        // with a non-blank URL sets true and copies the URL; enable false skips the block whatever
        // the URL.
        if ((systemSetting.getOnlyOfficeEnable() == null || systemSetting.getOnlyOfficeEnable()) && StringUtils.isNotBlank(systemSetting.getOnlyOfficeUrl())) {
            this.onlyOfficeEnable = true;
            this.onlyOfficeUrl = systemSetting.getOnlyOfficeUrl();
        }

        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        RegisterConfigProperties registerConfig = SystemConfigHolder.getRegisterConfig();
        // The value kept is whatever SecurityUtil.infoDecode returns for the argument; getInfo,
        // equals and toString see that result, not the string the caller passed.
        this.info = SecurityUtil.infoDecode(info);

        // Security type and background image come from the SSO login config and are not gated on a
        // current user.
        securityType = ssoLogin.getSecurityType();
        backgroundImgUrl = ssoLogin.getBackgroundImgUrl();
        // The registration flag and protocol URL are also filled regardless of login.
        registerEnable = registerConfig.isRegisterEnable();
        serviceProtocolUrl = registerConfig.getServiceProtocolUrl();

        // Fetched outside the user check because aiShareEnable below needs it even for anonymous
        // callers.
        WikiSettingProperties wikiSetting = SystemConfigHolder.getWikiSetting();
        // Gate for user-only values. When getCurrentUser returns null, the attach menu fields,
        // enableWatermark, the other internal watermark fields and aiInternalEnable keep their
        // defaults: false for booleans and null for the rest.
        if (UserContext.getCurrentUser() != null) {
            AttachMenuProperties attachMenu = SystemConfigHolder.getAttachMenu();
            attachMenuName = attachMenu.getName();
            attachMenuEnable = attachMenu.isEnable();
            attachMenuVersion = attachMenu.getVersion();
            attachMenuContent = attachMenu.getPageContent();

            // The internal watermark values are copied one by one from the system setting; none is
            // validated or given a default.
            enableWatermark = systemSetting.isEnableWatermark();
            watermarkType = systemSetting.getWatermarkType();
            watermarkText = systemSetting.getWatermarkText();
            watermarkLogo = systemSetting.getWatermarkLogo();
            watermarkAlpha = systemSetting.getWatermarkAlpha();
            watermarkRotate = systemSetting.getWatermarkRotate();
            watermarkLogoHeight = systemSetting.getWatermarkLogoHeight();

            // Both conditions must hold. Example: aiInternalEnable true with a blank aiProduct
            // gives false, while true with a non-blank product gives true.
            aiInternalEnable = wikiSetting.isAiInternalEnable() && StringUtils.isNotBlank(wikiSetting.getAiProduct());
        }
        // Runs outside the user gate, so these values are present with or without a current user.
        enableShareWatermark = systemSetting.isEnableShareWatermark();
        shareWatermarkText = systemSetting.getShareWatermarkText();
        shareWatermarkLogo = systemSetting.getShareWatermarkLogo();
        shareWatermarkAlpha = systemSetting.getShareWatermarkAlpha();
        shareWatermarkRotate = systemSetting.getShareWatermarkRotate();
        shareWatermarkLogoHeight = systemSetting.getShareWatermarkLogoHeight();
        // Uses the same blank-product test as aiInternalEnable but without the user gate.
        aiShareEnable = wikiSetting.isAiShareEnable() && StringUtils.isNotBlank(wikiSetting.getAiProduct());
        // A static flag read at construction time; when it is false the field keeps its null.
        if (ManageConfig.isCustomizedNavigation) {
            customizedNavigation = true;
        }
        // Only the dev case writes env; otherwise it remains null.
        if (ManageConfig.isDev) {
            this.env = "dev";
        }
    }

    public String getThemeColor() {
        return this.themeColor;
    }

    public String getGlobalCss() {
        return this.globalCss;
    }

    /**
     * For a constructor-built instance this is non-null after the show-setting fallback, unless
     * setHideAbout later stored null.
     */
    public Boolean getHideAbout() {
        return this.hideAbout;
    }

    public Boolean getHideHelpCenter() {
        return this.hideHelpCenter;
    }

    public Boolean getHidePoweredBy() {
        return this.hidePoweredBy;
    }

    /**
     * Reports exactly what the system setting gave at construction, since this flag has no
     * fallback.
     */
    public boolean isHideBackHome() {
        return this.hideBackHome;
    }

    public boolean isHideMyInfo() {
        return this.hideMyInfo;
    }

    public boolean isHideViewerComment() {
        return this.hideViewerComment;
    }

    public Integer getFooterType() {
        return this.footerType;
    }

    public String getFooterHtml() {
        return this.footerHtml;
    }

    public String getOnlyOfficeUrl() {
        return this.onlyOfficeUrl;
    }

    /**
     * True or null for a constructor-built instance; false appears only if a setter stored it.
     */
    public Boolean getOnlyOfficeEnable() {
        return this.onlyOfficeEnable;
    }

    public String getOnlyOfficeSecret() {
        return this.onlyOfficeSecret;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect this object
     * and its equality.
     */
    public List<FooterLink> getFooterLinks() {
        return this.footerLinks;
    }

    /**
     * Returns the literal set in the constructor unless setCurrentVersion replaced it.
     */
    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public Integer getSecurityType() {
        return this.securityType;
    }

    public List<WikiCustomComponentVo> getCustomComponents() {
        return this.customComponents;
    }

    public boolean isRegisterEnable() {
        return this.registerEnable;
    }

    public String getServiceProtocolUrl() {
        return this.serviceProtocolUrl;
    }

    /**
     * False for any instance built without a current user, whatever the attach menu properties
     * say.
     */
    public boolean isAttachMenuEnable() {
        return this.attachMenuEnable;
    }

    public boolean isEnableWatermark() {
        return this.enableWatermark;
    }

    public String getWatermarkText() {
        return this.watermarkText;
    }

    public String getWatermarkLogo() {
        return this.watermarkLogo;
    }

    public Integer getWatermarkAlpha() {
        return this.watermarkAlpha;
    }

    public Integer getWatermarkRotate() {
        return this.watermarkRotate;
    }

    public Integer getWatermarkLogoHeight() {
        return this.watermarkLogoHeight;
    }

    public String getWatermarkType() {
        return this.watermarkType;
    }

    public boolean isEnableShareWatermark() {
        return this.enableShareWatermark;
    }

    public String getShareWatermarkText() {
        return this.shareWatermarkText;
    }

    public String getShareWatermarkLogo() {
        return this.shareWatermarkLogo;
    }

    public Integer getShareWatermarkAlpha() {
        return this.shareWatermarkAlpha;
    }

    public Integer getShareWatermarkRotate() {
        return this.shareWatermarkRotate;
    }

    public Integer getShareWatermarkLogoHeight() {
        return this.shareWatermarkLogoHeight;
    }

    public String getAttachMenuVersion() {
        return this.attachMenuVersion;
    }

    public String getAttachMenuName() {
        return this.attachMenuName;
    }

    public String getAttachMenuContent() {
        return this.attachMenuContent;
    }

    /**
     * Reflects the user gate at construction time: an instance built without a current user keeps
     * returning false even if a user logs in afterwards.
     */
    public boolean isAiInternalEnable() {
        return this.aiInternalEnable;
    }

    public boolean isAiShareEnable() {
        return this.aiShareEnable;
    }

    /**
     * Returns the stored Date object itself; Date is mutable, so calling setTime on the result
     * also changes this object's equals and hashCode.
     */
    public Date getServerTime() {
        return this.serverTime;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Returns the stored list itself; no copy is made on the way out.
     */
    public List<String> getAllowedLanguages() {
        return this.allowedLanguages;
    }

    public String getDrawioUrl() {
        return this.drawioUrl;
    }

    /**
     * Returns dev or null for a constructor-built instance.
     */
    public String getEnv() {
        return this.env;
    }

    /**
     * Returns true or null for a constructor-built instance, never false unless a setter stored
     * it.
     */
    public Boolean getCustomizedNavigation() {
        return this.customizedNavigation;
    }

    public String getBackgroundImgUrl() {
        return this.backgroundImgUrl;
    }

    /**
     * Returns the decoded value from construction, or whatever setInfo stored later.
     */
    public String getInfo() {
        return this.info;
    }

    public void setThemeColor(final String themeColor) {
        this.themeColor = themeColor;
    }

    public void setGlobalCss(final String globalCss) {
        this.globalCss = globalCss;
    }

    /**
     * Stores the value directly; the show-setting fallback from the constructor does not run here,
     * so a null is kept.
     */
    public void setHideAbout(final Boolean hideAbout) {
        this.hideAbout = hideAbout;
    }

    public void setHideHelpCenter(final Boolean hideHelpCenter) {
        this.hideHelpCenter = hideHelpCenter;
    }

    public void setHidePoweredBy(final Boolean hidePoweredBy) {
        this.hidePoweredBy = hidePoweredBy;
    }

    public void setHideBackHome(final boolean hideBackHome) {
        this.hideBackHome = hideBackHome;
    }

    public void setHideMyInfo(final boolean hideMyInfo) {
        this.hideMyInfo = hideMyInfo;
    }

    public void setHideViewerComment(final boolean hideViewerComment) {
        this.hideViewerComment = hideViewerComment;
    }

    public void setFooterType(final Integer footerType) {
        this.footerType = footerType;
    }

    public void setFooterHtml(final String footerHtml) {
        this.footerHtml = footerHtml;
    }

    public void setOnlyOfficeUrl(final String onlyOfficeUrl) {
        this.onlyOfficeUrl = onlyOfficeUrl;
    }

    /**
     * Accepts false and null, values the constructor never assigns itself.
     */
    public void setOnlyOfficeEnable(final Boolean onlyOfficeEnable) {
        this.onlyOfficeEnable = onlyOfficeEnable;
    }

    public void setOnlyOfficeSecret(final String onlyOfficeSecret) {
        this.onlyOfficeSecret = onlyOfficeSecret;
    }

    public void setFooterLinks(final List<FooterLink> footerLinks) {
        this.footerLinks = footerLinks;
    }

    public void setCurrentVersion(final String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setSecurityType(final Integer securityType) {
        this.securityType = securityType;
    }

    /**
     * Stores the list reference, so later changes to the caller's list show through
     * getCustomComponents.
     */
    public void setCustomComponents(final List<WikiCustomComponentVo> customComponents) {
        this.customComponents = customComponents;
    }

    public void setRegisterEnable(final boolean registerEnable) {
        this.registerEnable = registerEnable;
    }

    public void setServiceProtocolUrl(final String serviceProtocolUrl) {
        this.serviceProtocolUrl = serviceProtocolUrl;
    }

    public void setAttachMenuEnable(final boolean attachMenuEnable) {
        this.attachMenuEnable = attachMenuEnable;
    }

    public void setEnableWatermark(final boolean enableWatermark) {
        this.enableWatermark = enableWatermark;
    }

    public void setWatermarkText(final String watermarkText) {
        this.watermarkText = watermarkText;
    }

    public void setWatermarkLogo(final String watermarkLogo) {
        this.watermarkLogo = watermarkLogo;
    }

    public void setWatermarkAlpha(final Integer watermarkAlpha) {
        this.watermarkAlpha = watermarkAlpha;
    }

    public void setWatermarkRotate(final Integer watermarkRotate) {
        this.watermarkRotate = watermarkRotate;
    }

    public void setWatermarkLogoHeight(final Integer watermarkLogoHeight) {
        this.watermarkLogoHeight = watermarkLogoHeight;
    }

    public void setWatermarkType(final String watermarkType) {
        this.watermarkType = watermarkType;
    }

    public void setEnableShareWatermark(final boolean enableShareWatermark) {
        this.enableShareWatermark = enableShareWatermark;
    }

    public void setShareWatermarkText(final String shareWatermarkText) {
        this.shareWatermarkText = shareWatermarkText;
    }

    public void setShareWatermarkLogo(final String shareWatermarkLogo) {
        this.shareWatermarkLogo = shareWatermarkLogo;
    }

    public void setShareWatermarkAlpha(final Integer shareWatermarkAlpha) {
        this.shareWatermarkAlpha = shareWatermarkAlpha;
    }

    public void setShareWatermarkRotate(final Integer shareWatermarkRotate) {
        this.shareWatermarkRotate = shareWatermarkRotate;
    }

    public void setShareWatermarkLogoHeight(final Integer shareWatermarkLogoHeight) {
        this.shareWatermarkLogoHeight = shareWatermarkLogoHeight;
    }

    public void setAttachMenuVersion(final String attachMenuVersion) {
        this.attachMenuVersion = attachMenuVersion;
    }

    public void setAttachMenuName(final String attachMenuName) {
        this.attachMenuName = attachMenuName;
    }

    public void setAttachMenuContent(final String attachMenuContent) {
        this.attachMenuContent = attachMenuContent;
    }

    public void setAiInternalEnable(final boolean aiInternalEnable) {
        this.aiInternalEnable = aiInternalEnable;
    }

    public void setAiShareEnable(final boolean aiShareEnable) {
        this.aiShareEnable = aiShareEnable;
    }

    /**
     * Replacing the time changes the results of equals and hashCode, because serverTime takes part
     * in both.
     */
    public void setServerTime(final Date serverTime) {
        this.serverTime = serverTime;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * Stores the list reference without copying, as the constructor does.
     */
    public void setAllowedLanguages(final List<String> allowedLanguages) {
        this.allowedLanguages = allowedLanguages;
    }

    public void setDrawioUrl(final String drawioUrl) {
        this.drawioUrl = drawioUrl;
    }

    /**
     * Any string is accepted; the constructor itself only ever writes dev or leaves null.
     */
    public void setEnv(final String env) {
        this.env = env;
    }

    public void setCustomizedNavigation(final Boolean customizedNavigation) {
        this.customizedNavigation = customizedNavigation;
    }

    public void setBackgroundImgUrl(final String backgroundImgUrl) {
        this.backgroundImgUrl = backgroundImgUrl;
    }

    /**
     * Stores the string unchanged; unlike the constructor, it does not call
     * SecurityUtil.infoDecode.
     */
    public void setInfo(final String info) {
        this.info = info;
    }

    /**
     * Field-by-field equality over every field. It checks the nine primitive booleans first, then
     * the boxed Booleans and Integers, then strings, lists and dates, and returns false at the
     * first difference. Each object field counts as equal when both sides are null or when this
     * side's equals accepts the other's. Because serverTime is included, two separately
     * constructed instances match only if they were built in the same millisecond with identical
     * settings.
     */
    @Override
    public boolean equals(final Object o) {
        // Same reference: every field matches trivially, so the walk below is skipped.
        if (o == this) {
            return true;
        }
        // instanceof rejects null and unrelated types, so other below is never null.
        if (!(o instanceof SystemSettingVo)) {
            return false;
        }
        final SystemSettingVo other = (SystemSettingVo) o;
        // Asks the other object whether it accepts this type; a subclass that overrides canEqual
        // can refuse, which keeps equals symmetric across the class hierarchy.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Primitive booleans are compared with != directly, since they cannot be null.
        if (this.isHideBackHome() != other.isHideBackHome()) {
            return false;
        }
        if (this.isHideMyInfo() != other.isHideMyInfo()) {
            return false;
        }
        if (this.isHideViewerComment() != other.isHideViewerComment()) {
            return false;
        }
        if (this.isRegisterEnable() != other.isRegisterEnable()) {
            return false;
        }
        if (this.isAttachMenuEnable() != other.isAttachMenuEnable()) {
            return false;
        }
        if (this.isEnableWatermark() != other.isEnableWatermark()) {
            return false;
        }
        if (this.isEnableShareWatermark() != other.isEnableShareWatermark()) {
            return false;
        }
        if (this.isAiInternalEnable() != other.isAiInternalEnable()) {
            return false;
        }
        if (this.isAiShareEnable() != other.isAiShareEnable()) {
            return false;
        }
        // Boxed values are read into Object locals so the same null-safe test works for every
        // type.
        final Object this$hideAbout = this.getHideAbout();
        final Object other$hideAbout = other.getHideAbout();
        // Each labeled block ends in return false; breaking out of it means this field matched and
        // the comparison moves on to the next field.
        Label_0215:
        {
            // Both null counts as equal; this side null and the other non-null falls through to
            // return false.
            if (this$hideAbout == null) {
                if (other$hideAbout == null) {
                    break Label_0215;
                }
            }
            else if (this$hideAbout.equals(other$hideAbout)) {
                // Reached when this side is non-null and its equals accepts the other value;
                // Boolean.equals returns false for a null argument, so a null only on the other
                // side does not get here.
                break Label_0215;
            }
            // Reached when exactly one side is null or the two values differ.
            return false;
        }
        final Object this$hideHelpCenter = this.getHideHelpCenter();
        final Object other$hideHelpCenter = other.getHideHelpCenter();
        Label_0252:
        {
            if (this$hideHelpCenter == null) {
                if (other$hideHelpCenter == null) {
                    break Label_0252;
                }
            }
            else if (this$hideHelpCenter.equals(other$hideHelpCenter)) {
                break Label_0252;
            }
            return false;
        }
        final Object this$hidePoweredBy = this.getHidePoweredBy();
        final Object other$hidePoweredBy = other.getHidePoweredBy();
        Label_0289:
        {
            if (this$hidePoweredBy == null) {
                if (other$hidePoweredBy == null) {
                    break Label_0289;
                }
            }
            else if (this$hidePoweredBy.equals(other$hidePoweredBy)) {
                break Label_0289;
            }
            return false;
        }
        // Integer.equals compares values, so two distinct Integer objects that both hold 5 match
        // here.
        final Object this$footerType = this.getFooterType();
        final Object other$footerType = other.getFooterType();
        Label_0326:
        {
            if (this$footerType == null) {
                if (other$footerType == null) {
                    break Label_0326;
                }
            }
            else if (this$footerType.equals(other$footerType)) {
                break Label_0326;
            }
            return false;
        }
        // Because the constructor writes only true or null here, an instance left at null and one
        // whose setter stored false count as different.
        final Object this$onlyOfficeEnable = this.getOnlyOfficeEnable();
        final Object other$onlyOfficeEnable = other.getOnlyOfficeEnable();
        Label_0363:
        {
            if (this$onlyOfficeEnable == null) {
                if (other$onlyOfficeEnable == null) {
                    break Label_0363;
                }
            }
            else if (this$onlyOfficeEnable.equals(other$onlyOfficeEnable)) {
                break Label_0363;
            }
            return false;
        }
        final Object this$securityType = this.getSecurityType();
        final Object other$securityType = other.getSecurityType();
        Label_0400:
        {
            if (this$securityType == null) {
                if (other$securityType == null) {
                    break Label_0400;
                }
            }
            else if (this$securityType.equals(other$securityType)) {
                break Label_0400;
            }
            return false;
        }
        // For instances built without a current user these watermark values are all null on both
        // sides, so they match here.
        final Object this$watermarkAlpha = this.getWatermarkAlpha();
        final Object other$watermarkAlpha = other.getWatermarkAlpha();
        Label_0437:
        {
            if (this$watermarkAlpha == null) {
                if (other$watermarkAlpha == null) {
                    break Label_0437;
                }
            }
            else if (this$watermarkAlpha.equals(other$watermarkAlpha)) {
                break Label_0437;
            }
            return false;
        }
        final Object this$watermarkRotate = this.getWatermarkRotate();
        final Object other$watermarkRotate = other.getWatermarkRotate();
        Label_0474:
        {
            if (this$watermarkRotate == null) {
                if (other$watermarkRotate == null) {
                    break Label_0474;
                }
            }
            else if (this$watermarkRotate.equals(other$watermarkRotate)) {
                break Label_0474;
            }
            return false;
        }
        final Object this$watermarkLogoHeight = this.getWatermarkLogoHeight();
        final Object other$watermarkLogoHeight = other.getWatermarkLogoHeight();
        Label_0511:
        {
            if (this$watermarkLogoHeight == null) {
                if (other$watermarkLogoHeight == null) {
                    break Label_0511;
                }
            }
            else if (this$watermarkLogoHeight.equals(other$watermarkLogoHeight)) {
                break Label_0511;
            }
            return false;
        }
        final Object this$shareWatermarkAlpha = this.getShareWatermarkAlpha();
        final Object other$shareWatermarkAlpha = other.getShareWatermarkAlpha();
        Label_0548:
        {
            if (this$shareWatermarkAlpha == null) {
                if (other$shareWatermarkAlpha == null) {
                    break Label_0548;
                }
            }
            else if (this$shareWatermarkAlpha.equals(other$shareWatermarkAlpha)) {
                break Label_0548;
            }
            return false;
        }
        final Object this$shareWatermarkRotate = this.getShareWatermarkRotate();
        final Object other$shareWatermarkRotate = other.getShareWatermarkRotate();
        Label_0585:
        {
            if (this$shareWatermarkRotate == null) {
                if (other$shareWatermarkRotate == null) {
                    break Label_0585;
                }
            }
            else if (this$shareWatermarkRotate.equals(other$shareWatermarkRotate)) {
                break Label_0585;
            }
            return false;
        }
        final Object this$shareWatermarkLogoHeight = this.getShareWatermarkLogoHeight();
        final Object other$shareWatermarkLogoHeight = other.getShareWatermarkLogoHeight();
        Label_0622:
        {
            if (this$shareWatermarkLogoHeight == null) {
                if (other$shareWatermarkLogoHeight == null) {
                    break Label_0622;
                }
            }
            else if (this$shareWatermarkLogoHeight.equals(other$shareWatermarkLogoHeight)) {
                break Label_0622;
            }
            return false;
        }
        // True or null from the constructor; null on both sides counts as equal.
        final Object this$customizedNavigation = this.getCustomizedNavigation();
        final Object other$customizedNavigation = other.getCustomizedNavigation();
        Label_0659:
        {
            if (this$customizedNavigation == null) {
                if (other$customizedNavigation == null) {
                    break Label_0659;
                }
            }
            else if (this$customizedNavigation.equals(other$customizedNavigation)) {
                break Label_0659;
            }
            return false;
        }
        // The reference types start here; String.equals compares characters, so equal text held in
        // different String objects matches.
        final Object this$themeColor = this.getThemeColor();
        final Object other$themeColor = other.getThemeColor();
        Label_0696:
        {
            if (this$themeColor == null) {
                if (other$themeColor == null) {
                    break Label_0696;
                }
            }
            else if (this$themeColor.equals(other$themeColor)) {
                break Label_0696;
            }
            return false;
        }
        final Object this$globalCss = this.getGlobalCss();
        final Object other$globalCss = other.getGlobalCss();
        Label_0733:
        {
            if (this$globalCss == null) {
                if (other$globalCss == null) {
                    break Label_0733;
                }
            }
            else if (this$globalCss.equals(other$globalCss)) {
                break Label_0733;
            }
            return false;
        }
        final Object this$footerHtml = this.getFooterHtml();
        final Object other$footerHtml = other.getFooterHtml();
        Label_0770:
        {
            if (this$footerHtml == null) {
                if (other$footerHtml == null) {
                    break Label_0770;
                }
            }
            else if (this$footerHtml.equals(other$footerHtml)) {
                break Label_0770;
            }
            return false;
        }
        final Object this$onlyOfficeUrl = this.getOnlyOfficeUrl();
        final Object other$onlyOfficeUrl = other.getOnlyOfficeUrl();
        Label_0807:
        {
            if (this$onlyOfficeUrl == null) {
                if (other$onlyOfficeUrl == null) {
                    break Label_0807;
                }
            }
            else if (this$onlyOfficeUrl.equals(other$onlyOfficeUrl)) {
                break Label_0807;
            }
            return false;
        }
        final Object this$onlyOfficeSecret = this.getOnlyOfficeSecret();
        final Object other$onlyOfficeSecret = other.getOnlyOfficeSecret();
        Label_0844:
        {
            if (this$onlyOfficeSecret == null) {
                if (other$onlyOfficeSecret == null) {
                    break Label_0844;
                }
            }
            else if (this$onlyOfficeSecret.equals(other$onlyOfficeSecret)) {
                break Label_0844;
            }
            return false;
        }
        // List equality requires the same size and pairwise equal elements in the same order, so
        // reordered footer links count as different.
        final Object this$footerLinks = this.getFooterLinks();
        final Object other$footerLinks = other.getFooterLinks();
        Label_0881:
        {
            if (this$footerLinks == null) {
                if (other$footerLinks == null) {
                    break Label_0881;
                }
            }
            else if (this$footerLinks.equals(other$footerLinks)) {
                break Label_0881;
            }
            return false;
        }
        final Object this$currentVersion = this.getCurrentVersion();
        final Object other$currentVersion = other.getCurrentVersion();
        Label_0918:
        {
            if (this$currentVersion == null) {
                if (other$currentVersion == null) {
                    break Label_0918;
                }
            }
            else if (this$currentVersion.equals(other$currentVersion)) {
                break Label_0918;
            }
            return false;
        }
        // Compared with the list's equals, so the result also depends on how the element type
        // defines equality.
        final Object this$customComponents = this.getCustomComponents();
        final Object other$customComponents = other.getCustomComponents();
        Label_0955:
        {
            if (this$customComponents == null) {
                if (other$customComponents == null) {
                    break Label_0955;
                }
            }
            else if (this$customComponents.equals(other$customComponents)) {
                break Label_0955;
            }
            return false;
        }
        final Object this$serviceProtocolUrl = this.getServiceProtocolUrl();
        final Object other$serviceProtocolUrl = other.getServiceProtocolUrl();
        Label_0992:
        {
            if (this$serviceProtocolUrl == null) {
                if (other$serviceProtocolUrl == null) {
                    break Label_0992;
                }
            }
            else if (this$serviceProtocolUrl.equals(other$serviceProtocolUrl)) {
                break Label_0992;
            }
            return false;
        }
        final Object this$watermarkText = this.getWatermarkText();
        final Object other$watermarkText = other.getWatermarkText();
        Label_1029:
        {
            if (this$watermarkText == null) {
                if (other$watermarkText == null) {
                    break Label_1029;
                }
            }
            else if (this$watermarkText.equals(other$watermarkText)) {
                break Label_1029;
            }
            return false;
        }
        final Object this$watermarkLogo = this.getWatermarkLogo();
        final Object other$watermarkLogo = other.getWatermarkLogo();
        Label_1066:
        {
            if (this$watermarkLogo == null) {
                if (other$watermarkLogo == null) {
                    break Label_1066;
                }
            }
            else if (this$watermarkLogo.equals(other$watermarkLogo)) {
                break Label_1066;
            }
            return false;
        }
        final Object this$watermarkType = this.getWatermarkType();
        final Object other$watermarkType = other.getWatermarkType();
        Label_1103:
        {
            if (this$watermarkType == null) {
                if (other$watermarkType == null) {
                    break Label_1103;
                }
            }
            else if (this$watermarkType.equals(other$watermarkType)) {
                break Label_1103;
            }
            return false;
        }
        final Object this$shareWatermarkText = this.getShareWatermarkText();
        final Object other$shareWatermarkText = other.getShareWatermarkText();
        Label_1140:
        {
            if (this$shareWatermarkText == null) {
                if (other$shareWatermarkText == null) {
                    break Label_1140;
                }
            }
            else if (this$shareWatermarkText.equals(other$shareWatermarkText)) {
                break Label_1140;
            }
            return false;
        }
        final Object this$shareWatermarkLogo = this.getShareWatermarkLogo();
        final Object other$shareWatermarkLogo = other.getShareWatermarkLogo();
        Label_1177:
        {
            if (this$shareWatermarkLogo == null) {
                if (other$shareWatermarkLogo == null) {
                    break Label_1177;
                }
            }
            else if (this$shareWatermarkLogo.equals(other$shareWatermarkLogo)) {
                break Label_1177;
            }
            return false;
        }
        final Object this$attachMenuVersion = this.getAttachMenuVersion();
        final Object other$attachMenuVersion = other.getAttachMenuVersion();
        Label_1214:
        {
            if (this$attachMenuVersion == null) {
                if (other$attachMenuVersion == null) {
                    break Label_1214;
                }
            }
            else if (this$attachMenuVersion.equals(other$attachMenuVersion)) {
                break Label_1214;
            }
            return false;
        }
        final Object this$attachMenuName = this.getAttachMenuName();
        final Object other$attachMenuName = other.getAttachMenuName();
        Label_1251:
        {
            if (this$attachMenuName == null) {
                if (other$attachMenuName == null) {
                    break Label_1251;
                }
            }
            else if (this$attachMenuName.equals(other$attachMenuName)) {
                break Label_1251;
            }
            return false;
        }
        final Object this$attachMenuContent = this.getAttachMenuContent();
        final Object other$attachMenuContent = other.getAttachMenuContent();
        Label_1288:
        {
            if (this$attachMenuContent == null) {
                if (other$attachMenuContent == null) {
                    break Label_1288;
                }
            }
            else if (this$attachMenuContent.equals(other$attachMenuContent)) {
                break Label_1288;
            }
            return false;
        }
        // Date.equals compares millisecond timestamps, so this check usually separates two
        // otherwise identical snapshots built at different times.
        final Object this$serverTime = this.getServerTime();
        final Object other$serverTime = other.getServerTime();
        Label_1325:
        {
            if (this$serverTime == null) {
                if (other$serverTime == null) {
                    break Label_1325;
                }
            }
            else if (this$serverTime.equals(other$serverTime)) {
                break Label_1325;
            }
            return false;
        }
        final Object this$language = this.getLanguage();
        final Object other$language = other.getLanguage();
        Label_1362:
        {
            if (this$language == null) {
                if (other$language == null) {
                    break Label_1362;
                }
            }
            else if (this$language.equals(other$language)) {
                break Label_1362;
            }
            return false;
        }
        // Same List equality as footerLinks, so the order of allowed languages matters.
        final Object this$allowedLanguages = this.getAllowedLanguages();
        final Object other$allowedLanguages = other.getAllowedLanguages();
        Label_1399:
        {
            if (this$allowedLanguages == null) {
                if (other$allowedLanguages == null) {
                    break Label_1399;
                }
            }
            else if (this$allowedLanguages.equals(other$allowedLanguages)) {
                break Label_1399;
            }
            return false;
        }
        final Object this$drawioUrl = this.getDrawioUrl();
        final Object other$drawioUrl = other.getDrawioUrl();
        Label_1436:
        {
            if (this$drawioUrl == null) {
                if (other$drawioUrl == null) {
                    break Label_1436;
                }
            }
            else if (this$drawioUrl.equals(other$drawioUrl)) {
                break Label_1436;
            }
            return false;
        }
        final Object this$env = this.getEnv();
        final Object other$env = other.getEnv();
        Label_1473:
        {
            if (this$env == null) {
                if (other$env == null) {
                    break Label_1473;
                }
            }
            else if (this$env.equals(other$env)) {
                break Label_1473;
            }
            return false;
        }
        final Object this$backgroundImgUrl = this.getBackgroundImgUrl();
        final Object other$backgroundImgUrl = other.getBackgroundImgUrl();
        Label_1510:
        {
            if (this$backgroundImgUrl == null) {
                if (other$backgroundImgUrl == null) {
                    break Label_1510;
                }
            }
            else if (this$backgroundImgUrl.equals(other$backgroundImgUrl)) {
                break Label_1510;
            }
            return false;
        }
        // The last field returns its result directly instead of using a labeled block, since no
        // further field follows.
        final Object this$info = this.getInfo();
        final Object other$info = other.getInfo();
        if (this$info == null) {
            if (other$info == null) {
                return true;
            }
        }
        else if (this$info.equals(other$info)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for this class and for any subclass that does not override it; equals calls it
     * on the other object so that a subclass can narrow what it accepts.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SystemSettingVo;
    }

    /**
     * Combines every field in the same order as equals, so objects that are equal under equals
     * always produce the same hash. The arithmetic is on int and wraps on overflow without error.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each primitive boolean adds 79 when true and 97 when false. Example: hideBackHome true
        // gives 1*59+79 = 138. With hideBackHome false it would be 1*59+97 = 156, and a following
        // false hideMyInfo then gives 156*59+97 = 9301.
        result = result * 59 + (this.isHideBackHome() ? 79 : 97);
        result = result * 59 + (this.isHideMyInfo() ? 79 : 97);
        result = result * 59 + (this.isHideViewerComment() ? 79 : 97);
        result = result * 59 + (this.isRegisterEnable() ? 79 : 97);
        result = result * 59 + (this.isAttachMenuEnable() ? 79 : 97);
        result = result * 59 + (this.isEnableWatermark() ? 79 : 97);
        result = result * 59 + (this.isEnableShareWatermark() ? 79 : 97);
        result = result * 59 + (this.isAiInternalEnable() ? 79 : 97);
        result = result * 59 + (this.isAiShareEnable() ? 79 : 97);
        final Object $hideAbout = this.getHideAbout();
        // A null object field adds 43, which differs from both boolean values; a non-null one adds
        // its own hashCode, which for a Boolean is 1231 for true and 1237 for false.
        result = result * 59 + (($hideAbout == null) ? 43 : $hideAbout.hashCode());
        final Object $hideHelpCenter = this.getHideHelpCenter();
        result = result * 59 + (($hideHelpCenter == null) ? 43 : $hideHelpCenter.hashCode());
        final Object $hidePoweredBy = this.getHidePoweredBy();
        result = result * 59 + (($hidePoweredBy == null) ? 43 : $hidePoweredBy.hashCode());
        final Object $footerType = this.getFooterType();
        result = result * 59 + (($footerType == null) ? 43 : $footerType.hashCode());
        final Object $onlyOfficeEnable = this.getOnlyOfficeEnable();
        result = result * 59 + (($onlyOfficeEnable == null) ? 43 : $onlyOfficeEnable.hashCode());
        final Object $securityType = this.getSecurityType();
        result = result * 59 + (($securityType == null) ? 43 : $securityType.hashCode());
        final Object $watermarkAlpha = this.getWatermarkAlpha();
        result = result * 59 + (($watermarkAlpha == null) ? 43 : $watermarkAlpha.hashCode());
        final Object $watermarkRotate = this.getWatermarkRotate();
        result = result * 59 + (($watermarkRotate == null) ? 43 : $watermarkRotate.hashCode());
        final Object $watermarkLogoHeight = this.getWatermarkLogoHeight();
        result = result * 59 + (($watermarkLogoHeight == null) ? 43 : $watermarkLogoHeight.hashCode());
        final Object $shareWatermarkAlpha = this.getShareWatermarkAlpha();
        result = result * 59 + (($shareWatermarkAlpha == null) ? 43 : $shareWatermarkAlpha.hashCode());
        final Object $shareWatermarkRotate = this.getShareWatermarkRotate();
        result = result * 59 + (($shareWatermarkRotate == null) ? 43 : $shareWatermarkRotate.hashCode());
        final Object $shareWatermarkLogoHeight = this.getShareWatermarkLogoHeight();
        result = result * 59 + (($shareWatermarkLogoHeight == null) ? 43 : $shareWatermarkLogoHeight.hashCode());
        final Object $customizedNavigation = this.getCustomizedNavigation();
        result = result * 59 + (($customizedNavigation == null) ? 43 : $customizedNavigation.hashCode());
        final Object $themeColor = this.getThemeColor();
        result = result * 59 + (($themeColor == null) ? 43 : $themeColor.hashCode());
        final Object $globalCss = this.getGlobalCss();
        result = result * 59 + (($globalCss == null) ? 43 : $globalCss.hashCode());
        final Object $footerHtml = this.getFooterHtml();
        result = result * 59 + (($footerHtml == null) ? 43 : $footerHtml.hashCode());
        final Object $onlyOfficeUrl = this.getOnlyOfficeUrl();
        result = result * 59 + (($onlyOfficeUrl == null) ? 43 : $onlyOfficeUrl.hashCode());
        final Object $onlyOfficeSecret = this.getOnlyOfficeSecret();
        result = result * 59 + (($onlyOfficeSecret == null) ? 43 : $onlyOfficeSecret.hashCode());
        final Object $footerLinks = this.getFooterLinks();
        result = result * 59 + (($footerLinks == null) ? 43 : $footerLinks.hashCode());
        final Object $currentVersion = this.getCurrentVersion();
        result = result * 59 + (($currentVersion == null) ? 43 : $currentVersion.hashCode());
        final Object $customComponents = this.getCustomComponents();
        result = result * 59 + (($customComponents == null) ? 43 : $customComponents.hashCode());
        final Object $serviceProtocolUrl = this.getServiceProtocolUrl();
        result = result * 59 + (($serviceProtocolUrl == null) ? 43 : $serviceProtocolUrl.hashCode());
        final Object $watermarkText = this.getWatermarkText();
        result = result * 59 + (($watermarkText == null) ? 43 : $watermarkText.hashCode());
        final Object $watermarkLogo = this.getWatermarkLogo();
        result = result * 59 + (($watermarkLogo == null) ? 43 : $watermarkLogo.hashCode());
        final Object $watermarkType = this.getWatermarkType();
        result = result * 59 + (($watermarkType == null) ? 43 : $watermarkType.hashCode());
        final Object $shareWatermarkText = this.getShareWatermarkText();
        result = result * 59 + (($shareWatermarkText == null) ? 43 : $shareWatermarkText.hashCode());
        final Object $shareWatermarkLogo = this.getShareWatermarkLogo();
        result = result * 59 + (($shareWatermarkLogo == null) ? 43 : $shareWatermarkLogo.hashCode());
        final Object $attachMenuVersion = this.getAttachMenuVersion();
        result = result * 59 + (($attachMenuVersion == null) ? 43 : $attachMenuVersion.hashCode());
        final Object $attachMenuName = this.getAttachMenuName();
        result = result * 59 + (($attachMenuName == null) ? 43 : $attachMenuName.hashCode());
        final Object $attachMenuContent = this.getAttachMenuContent();
        result = result * 59 + (($attachMenuContent == null) ? 43 : $attachMenuContent.hashCode());
        // The construction timestamp enters the hash too, so instances made at different
        // milliseconds usually hash differently.
        final Object $serverTime = this.getServerTime();
        result = result * 59 + (($serverTime == null) ? 43 : $serverTime.hashCode());
        final Object $language = this.getLanguage();
        result = result * 59 + (($language == null) ? 43 : $language.hashCode());
        final Object $allowedLanguages = this.getAllowedLanguages();
        result = result * 59 + (($allowedLanguages == null) ? 43 : $allowedLanguages.hashCode());
        final Object $drawioUrl = this.getDrawioUrl();
        result = result * 59 + (($drawioUrl == null) ? 43 : $drawioUrl.hashCode());
        final Object $env = this.getEnv();
        result = result * 59 + (($env == null) ? 43 : $env.hashCode());
        final Object $backgroundImgUrl = this.getBackgroundImgUrl();
        result = result * 59 + (($backgroundImgUrl == null) ? 43 : $backgroundImgUrl.hashCode());
        final Object $info = this.getInfo();
        result = result * 59 + (($info == null) ? 43 : $info.hashCode());
        // Returned as is; after overflow the value can be negative.
        return result;
    }

    /**
     * Lists every field in declaration order as name=value pairs read through the getters, so it
     * prints the same values that equals compares.
     */
    @Override
    public String toString() {
        // Prints info, onlyOfficeSecret, globalCss, footerHtml and attachMenuContent in full, so
        // the text can be long; null fields print as null and lists print through their own
        // toString.
        return "SystemSettingVo(themeColor=" + this.getThemeColor() + ", globalCss=" + this.getGlobalCss() + ", hideAbout=" + this.getHideAbout() + ", hideHelpCenter=" + this.getHideHelpCenter() + ", hidePoweredBy=" + this.getHidePoweredBy() + ", hideBackHome=" + this.isHideBackHome() + ", hideMyInfo=" + this.isHideMyInfo() + ", hideViewerComment=" + this.isHideViewerComment() + ", footerType=" + this.getFooterType() + ", footerHtml=" + this.getFooterHtml() + ", onlyOfficeUrl=" + this.getOnlyOfficeUrl() + ", onlyOfficeEnable=" + this.getOnlyOfficeEnable() + ", onlyOfficeSecret=" + this.getOnlyOfficeSecret() + ", footerLinks=" + this.getFooterLinks() + ", currentVersion=" + this.getCurrentVersion() + ", securityType=" + this.getSecurityType() + ", customComponents=" + this.getCustomComponents() + ", registerEnable=" + this.isRegisterEnable() + ", serviceProtocolUrl=" + this.getServiceProtocolUrl() + ", attachMenuEnable=" + this.isAttachMenuEnable() + ", enableWatermark=" + this.isEnableWatermark() + ", watermarkText=" + this.getWatermarkText() + ", watermarkLogo=" + this.getWatermarkLogo() + ", watermarkAlpha=" + this.getWatermarkAlpha() + ", watermarkRotate=" + this.getWatermarkRotate() + ", watermarkLogoHeight=" + this.getWatermarkLogoHeight() + ", watermarkType=" + this.getWatermarkType() + ", enableShareWatermark=" + this.isEnableShareWatermark() + ", shareWatermarkText=" + this.getShareWatermarkText() + ", shareWatermarkLogo=" + this.getShareWatermarkLogo() + ", shareWatermarkAlpha=" + this.getShareWatermarkAlpha() + ", shareWatermarkRotate=" + this.getShareWatermarkRotate() + ", shareWatermarkLogoHeight=" + this.getShareWatermarkLogoHeight() + ", attachMenuVersion=" + this.getAttachMenuVersion() + ", attachMenuName=" + this.getAttachMenuName() + ", attachMenuContent=" + this.getAttachMenuContent() + ", aiInternalEnable=" + this.isAiInternalEnable() + ", aiShareEnable=" + this.isAiShareEnable() + ", serverTime=" + this.getServerTime() + ", language=" + this.getLanguage() + ", allowedLanguages=" + this.getAllowedLanguages() + ", drawioUrl=" + this.getDrawioUrl() + ", env=" + this.getEnv() + ", customizedNavigation=" + this.getCustomizedNavigation() + ", backgroundImgUrl=" + this.getBackgroundImgUrl() + ", info=" + this.getInfo() + ")";
    }
}
