/*
 * Describes one environment by id, name and an Integer shareEnv value, along with the service
 * entries that belong to it.
 */
package com.telrevel.doc.api.vo;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * The generated equals and hashCode include envServiceList, so comparing environments also
 * compares their nested entries in list order.
 */
@EqualsAndHashCode
@ToString
public class ApiEnvironmentVo {
	private Long id;
	private String name;
	private Integer shareEnv;
	private List<ApiEnvServiceVo> envServiceList;
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Integer getShareEnv() {
		return shareEnv;
	}
	
	public List<ApiEnvServiceVo> getEnvServiceList() {
		return envServiceList;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setShareEnv(Integer shareEnv) {
		this.shareEnv = shareEnv;
	}
	
	public void setEnvServiceList(List<ApiEnvServiceVo> envServiceList) {
		this.envServiceList = envServiceList;
	}
}
