/*
 * Holds authorization settings as a Lombok @Data bean with generated accessors; AuthCodeBeanVo
 * copies every field except manageMode.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class AuthCodeBean {
	private List<String> domain;
	private String company;
	private String title;
	private String subTitle;
	private String logoUrl;
	private Date upgradeEnd;
	private Date experienceEnd;
	private Integer authUserNum;
	private Integer authType;
	private Integer manageMode;
}
