/*
 * Groups a list of environments and a list of services into one result, and Lombok derives equals,
 * hashCode and toString from both lists.
 */
package com.telrevel.doc.api.vo;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@EqualsAndHashCode
@ToString
public class ApiEnvResultVo {
	private List<ApiEnvironmentVo> envList;
	private List<ApiServiceVo> serviceList;
	
	public List<ApiEnvironmentVo> getEnvList() {
		return envList;
	}
	
	public List<ApiServiceVo> getServiceList() {
		return serviceList;
	}
	
	/**
	 * Stores the reference as given; null is accepted.
	 */
	public void setEnvList(List<ApiEnvironmentVo> envList) {
		this.envList = envList;
	}
	
	public void setServiceList(List<ApiServiceVo> serviceList) {
		this.serviceList = serviceList;
	}
	
	
}
