/*
 * Carries the same endpoint, credential, bucket, base-path and file-server fields as
 * AliyunOssProperties, with Lombok-generated accessors.
 */
package com.telrevel.doc.config2;

import lombok.Data;

@Data
public class HuaweiObsProperties {

	private String endpoint;
	private String accessKeyId;
	private String accessKeySecret;
	private String bucketName;
	private String basePath;

	/**
	 * 文件服务器
	 */
	private String fileServerDomain;
	/**
	 * 文件访问类型
	 */
	private String fileAccessType;

}
