/*
 * Holds user-defined wiki settings as a Lombok @Data bean, serialized with fastjson2. Two derived
 * checks read the stored fields, and both are kept out of the serialized output.
 */
package com.telrevel.doc.config2;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户自定义配置
 */
@Data
public class WikiSettingProperties {
	/**
	 * 创建空间规则，auth：需要授权
	 */
	private String createSpaceRule;
	
	/**
	 * 搜索词是否多词模糊
	 */
	private Integer multipleWordLike;
	
	/**
	 * 搜索匹配规则
	 */
	private Integer searchMatchRule;
	
	/**
	 * 是否可以创建个人空间
	 */
	private boolean canCreatePrivateSpace;
	
	/**
	 * 是否开启内部的ai功能
	 */
	private boolean aiInternalEnable;
	
	/**
	 * 是否开启分享的ai功能
	 */
	private boolean aiShareEnable;
	
	/**
	 * ai产品名称
	 */
	private String aiProduct;
	
	/**
	 * askkb的本地domain
	 */
	private String aiAskkbLocalDomain;
	
	/**
	 * qa的本地domain
	 */
	private String aiQaLocalDomain;
	
	/**
	 * qa接入云的domain
	 */
	private String aiQaPassDomain;
	
	/**
	 * qa接入云的appId
	 */
	private String aiQaPassAppId;
	
	/**
	 * qa接入云的appSecret
	 */
	private String aiQaPassAppSecret;
	
	/**
	 * qa的web端接入的token
	 */
	private String aiQaWebToken;
	
	/**
	 * qa的web端接入的应用id
	 */
	private String aiQaWebKbId;
	
	/**
	 * 全局限制规则
	 */
	private Integer aiLimitRange1;
	
	/**
	 * 全局速度限制时间
	 */
	private Integer aiLimitTime1;
	
	/**
	 * 全局速度限制一个周期内频率
	 */
	private Integer aiLimitNum1;
	
	/**
	 * 用户限制规则
	 */
	private Integer aiLimitRange2;
	
	/**
	 * 用户速度限制时间
	 */
	private Integer aiLimitTime2;
	
	/**
	 * 用户速度限制一个周期内频率
	 */
	private Integer aiLimitNum2;
	
	/**
	 * 是否开启OCR
	 */
	private boolean enableOcr;
	
	/**
	 * OCR库路径
	 */
	private String ocrLibPath;
	
	/**
	 * Keeps this derived flag out of fastjson2 output, so only the raw createSpaceRule value is
	 * written.
	 */
	@JSONField(serialize = false)
	public boolean createSpaceRuleNeedAuth() {
		// Objects.equals is null-safe, so an unset rule yields false. The match is exact and
		// case-sensitive, so "AUTH" also yields false.
		return Objects.equals(this.createSpaceRule, "auth");
	}
	
	/**
	 * The is-prefixed name would otherwise be serialized as an extra openOcr property.
	 */
	@JSONField(serialize = false)
	public boolean isOpenOcr() {
		// Both conditions must hold. With enableOcr true but ocrLibPath null, empty or
		// whitespace-only such as "  ", OCR counts as off.
		return this.enableOcr && StringUtils.isNotBlank(this.ocrLibPath);
	}
}
