/*
 * Holds the connection and path settings for one object storage bucket: endpoint, region, key
 * pair, bucket name, base path, file domain and access signature type. Lombok @Data generates the
 * accessors.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class TencentCosProperties {
	/**
	 * 存储服务的端点(endpoint)
	 */
	private String endpoint;
    /**
     * 存储桶所在区域
     */
    private String region;
    /**
     * 秘钥ID
     */
	private String secretId;
    /**
     * 秘钥
     */
	private String secretKey;
    /**
     * 存储桶的名称
     */
	private String bucketName;
	/**
	 * 基础路径
	 */
	private String basePath;
    /**
     * 文件服务的访问域名
     */
    private String fileServerDomain;
	/**
	 * 访问存储的签名类型
	 */
	private String fileAccessType;
}
