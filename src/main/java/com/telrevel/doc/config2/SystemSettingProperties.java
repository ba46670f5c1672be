/*
 * Holds system-wide settings for theme, footer, navigation, office viewing, watermarks, open API
 * keys and language as a Lombok bean that fastjson2 maps to and from JSON. Most members are plain
 * data. The computed methods derive office copy, download and print permissions from legacy enable
 * flags and newer disable flags, and test the office auth range against fixed strings. Each is
 * marked not to serialize, so it adds no property to the JSON output.
 */
package com.telrevel.doc.config2;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Objects;

/**
 * Lombok generates getters, setters, equals and hashCode over every field, including the nested
 * lists.
 */
@Data
@EqualsAndHashCode
public class SystemSettingProperties {

	private String themeColor;
	private String globalCss;
	private Integer showAbout;
	public Integer showHelpCenter;
	private Integer showPoweredBy;
	private Boolean hideAbout;
	public Boolean hideHelpCenter;
	private Boolean hidePoweredBy;
	private boolean hideBackHome;
	private boolean hideMyInfo;
	private boolean hideViewerComment;
	private Integer footerType;
	private String footerHtml;
	private List<FooterLink> footerLinks;
	private String customNavTitle;
	private List<FooterLink> customNavLinks;
	private String customNavSearchTips;
	private String customNavSearchImage;
	private List<CustomPath> customPaths;
	private Boolean onlyOfficeEnable;
	private String onlyOfficeUrl;
	private String onlyOfficeSecret;
	// 兼容旧配置项，表示是否允许复制
	private Integer enableOfficeCopy;
	// 兼容旧配置项，表示是否允许下载
	private Integer enableOfficeDownload;
	// 兼容旧配置项，表示是否允许打印
	private Integer enableOfficePrint;
	// 是否禁用复制
	private Integer disableOfficeCopy;
	// 是否禁用下载
	private Integer disableOfficeDownload;
	// 是否禁用打印
	private Integer disableOfficePrint;
	private String onlyOfficeAuthRange;

	private Integer enableAutoBackup;
	private String globalHeadCode;
	private boolean enableWatermark;
	private String watermarkType;
	private String watermarkText;
	private String watermarkLogo;
	private Integer watermarkAlpha;
	private Integer watermarkRotate;
	private Integer watermarkLogoHeight;
	private boolean enableShareWatermark;
	private String shareWatermarkText;
	private String shareWatermarkLogo;
	private Integer shareWatermarkAlpha;
	private Integer shareWatermarkRotate;
	private Integer shareWatermarkLogoHeight;
	private String openRsaPublicKey;
	private List<OpenRsaKey> openRsaKeys;
	private String language;
	private List<String> allowedLanguages;
	private String drawioUrl;

	/**
	 * The newer disable flag wins when present: disableOfficeCopy=1 gives false, and any other
	 * non-null value, such as 0, gives true. Only when it is null does enableOfficeCopy decide,
	 * true just for 1, so both flags null yields false.
	 */
	@JSONField(serialize = false)
	public boolean isEnableOfficeCopy() {
		if (disableOfficeCopy == null) {
			return Objects.equals(enableOfficeCopy, 1);
		}
		return !Objects.equals(disableOfficeCopy, 1);
	}

	/**
	 * Same precedence as copy, applied to the download flags.
	 */
	@JSONField(serialize = false)
	public boolean isEnableOfficeDownload() {
		if (disableOfficeDownload == null) {
			return Objects.equals(enableOfficeDownload, 1);
		}
		return !Objects.equals(disableOfficeDownload, 1);
	}

	/**
	 * Same precedence as copy, applied to the print flags.
	 */
	@JSONField(serialize = false)
	public boolean isEnableOfficePrint() {
		if (disableOfficePrint == null) {
			return Objects.equals(enableOfficePrint, 1);
		}
		return !Objects.equals(disableOfficePrint, 1);
	}

	/**
	 * Case-sensitive exact match; a null range makes this and both checks below false.
	 */
	@JSONField(serialize = false)
	public boolean officeAuthSystemManager() {
		return Objects.equals(onlyOfficeAuthRange, "systemManager");
	}

	@JSONField(serialize = false)
	public boolean officeAuthSpaceManager() {
		return Objects.equals(onlyOfficeAuthRange, "spaceManager");
	}

	@JSONField(serialize = false)
	public boolean officeAuthSpaceEditor() {
		return Objects.equals(onlyOfficeAuthRange, "spaceEditor");
	}

	@Data
	@EqualsAndHashCode
	public static class FooterLink {
		private String text;
		private String url;
	}

	@Data
	@EqualsAndHashCode
	public static class CustomPath {
		private String path;
		private String result;
	}

	@Data
	@EqualsAndHashCode
	public static class OpenRsaKey {
		private String apiKey;
		private String pubKey;
		private String name;
		private String created;
		private boolean allApi;
		private List<String> apis;
	}

}
