/*
 * Holds one service entry within an environment: the environment id, the service id, and the
 * service's name and URL, each nullable and set through plain setters.
 */
package com.telrevel.doc.api.vo;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok equality covers all four fields, so two entries that differ only in URL are unequal.
 */
@EqualsAndHashCode
@ToString
public class ApiEnvServiceVo {
	private Long envId;
	private Long serviceId;
	private String serviceName;
	private String serviceUrl;
	
	public Long getEnvId() {
		return envId;
	}
	
	public Long getServiceId() {
		return serviceId;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}
	
	public void setEnvId(Long envId) {
		this.envId = envId;
	}
	
	public void setServiceId(Long serviceId) {
		this.serviceId = serviceId;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
}
