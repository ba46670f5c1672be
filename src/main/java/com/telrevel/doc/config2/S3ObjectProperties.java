package com.telrevel.doc.config2;

import lombok.Data;

/**
 * Settings for an S3-compatible object store. pathStyleAccess defaults to false, which selects
 * virtual-hosted-style.
 */
@Data
public class S3ObjectProperties {
	/**
	 * s3存储服务的端点(endpoint)
	 */
	private String endpoint;
	/**
	 * s3存储的可用区域
	 */
	private String region;
	private String accessKey;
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
	/**
	 * endpoint 是否是路径类型: true path-style / false
	 * virtual-hosted-style
	 */
	private boolean pathStyleAccess;
}
