/*
 * Builds a view of an AuthCodeBean by copying its fields, leaving out manageMode, into a Lombok
 * @Data object whose only constructor is this one.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class AuthCodeBeanVo {
	private List<String> domain;
	private String company;
	private String title;
	private String subTitle;
	private String logoUrl;
	private Date upgradeEnd;
	private Date experienceEnd;
	private Integer authUserNum;
	private Integer authType;
	
	public AuthCodeBeanVo(AuthCodeBean bean) {
		// A null bean gives an instance with every field null instead of an exception.
		if (bean != null) {
			domain = bean.getDomain();
			company = bean.getCompany();
			title = bean.getTitle();
			subTitle = bean.getSubTitle();
			logoUrl = bean.getLogoUrl();
			upgradeEnd = bean.getUpgradeEnd();
			experienceEnd = bean.getExperienceEnd();
			authUserNum = bean.getAuthUserNum();
			authType = bean.getAuthType();
		}
	}
}
