/*
 * Stores uploaded files in an Aliyun OSS bucket through the S3-compatible AWS client, and uses the
 * native OSS client only to sign preview links. Most operations read the current bucket settings
 * from SystemConfigHolder, while validateStorage takes them as an argument. Each call builds a
 * fresh client and shuts it down in a finally block, so no client is shared between calls. Object
 * keys are the configured base path joined with the caller's path. upload returns a URL on the
 * file server domain, and resolveAccessUrl decides whether callers see that URL or a proxy link.
 */
package com.telrevel.doc.storage;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.telrevel.doc.config2.AliyunOssProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.FilePathUtil;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * AliyunOssStorage 是 FileStorage 接口的阿里云 OSS 实现类，负责将文件上传到阿里云 OSS 并生成预览链接。
 * <p>
 * 该类通过 AWS SDK 与阿里云 OSS 进行交互，支持文件上传和预览地址获取功能。
 * 可配置使用代理方式访问文件或直接访问 OSS 地址。
 *
 * @see FileStorage
 */
@Service
public class AliyunOssStorage implements FileStorage {

    private static final Logger logger = LoggerFactory.getLogger(AliyunOssStorage.class);

    /**
     * Checks a candidate configuration by writing a small validate.txt object under its base path.
     * A base path starting with "/" is rejected before any network call, and any upload failure is
     * logged and rethrown as an AssertionException that asks the user to check the configuration.
     */
    public void validateStorage(AliyunOssProperties aliyunOssConfig) {
        // 基础路径不能以 / 开头
        if (StringUtils.startsWith(aliyunOssConfig.getBasePath(), "/")) {
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED);
        }
        String testFilePath = FilePathUtil.appendPath(aliyunOssConfig.getBasePath(), "/validate.txt");
        AmazonS3 client = this.createClient(aliyunOssConfig);
        try {
            String text = "这是一个aibp-doc文档系统校验云存储是否正常工作而上传的的测试文件";
            ObjectMetadata objectMetadata = new ObjectMetadata();
            // The content length comes from the same default-charset encoding of the text that is
            // streamed next, so the declared size matches the bytes sent.
            objectMetadata.setContentLength(text.getBytes().length);
            client.putObject(new PutObjectRequest(aliyunOssConfig.getBucketName(), testFilePath, new ByteArrayInputStream(text.getBytes()), objectMetadata));
        } catch (Exception e) {
            logger.error("阿里云OSS对象存储上传验证失败", e);
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED_CHECK_CONFIG);
        } finally {
            if (client != null) {
                client.shutdown();
            }
        }
    }

	@Override
	public StorageType getStorageType() {
		return StorageType.ALIYUN_OSS;
	}

	/**
	 * 上传文件到阿里云 OSS
	 * <p>
	 * 使用 AWS SDK 将文件上传到阿里云 OSS，并返回可访问的文件地址。
	 *
	 * @param file       待上传的文件
	 * @param objectPath 文件在 OSS 中的存储路径
	 * @return 上传成功返回 ApiResult 包含文件地址和路径信息，失败返回警告信息
	 */
	@Override
	public ApiResult<UploadResult> upload(MultipartFile file, String objectPath) {
		AliyunOssProperties config = SystemConfigHolder.getAliyunOss();
		String fileName = StringUtils.defaultString(file.getOriginalFilename(), file.getName());
		// objectPath now holds the full key including the base path, and that full key is what
		// UploadResult records and the URL is built from.
		objectPath = FilePathUtil.appendPath(config.getBasePath(), objectPath);
		AmazonS3 client = this.createClient(config);

		try {
			ObjectMetadata objectMetadata = new ObjectMetadata();
			objectMetadata.setContentLength(file.getSize());
			objectMetadata.setContentType(file.getContentType());
			// URLEncoder turns spaces into "+", and these are replaced with "%20", so a name "my
			// report.pdf" becomes "my%20report.pdf" in the header.
			objectMetadata.setContentDisposition("inline;filename=" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
			client.putObject(config.getBucketName(), objectPath, file.getInputStream(), objectMetadata);
		} catch (Exception e) {
			logger.error("OSS文件上传失败", e);
			return ApiResult.warn(ErrorMessage.OSS_FILE_UPLOAD_FAILED);
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
		// 基于 OSS 的文件地址不使用代理访问
		String urlEncodePath = FilePathUtil.urlEncodeLastName(objectPath);
		// The URL is always built on the file server domain, even when the access type is proxy,
		// because resolveAccessUrl makes that choice later.
		String url = FilePathUtil.appendPath(config.getFileServerDomain(), urlEncodePath);
		return ApiResult.ok(new UploadResult(url, objectPath));
	}

	/**
	 * 创建阿里云 OSS 客户端
	 * <p>
	 * 根据提供的 OSS 配置创建 AmazonS3 客户端实例，
	 * 包括配置端点、凭证和禁用分块编码等设置。
	 *
	 * @param aliyunOss 阿里云 OSS 配置对象
	 * @return 配置好的 AmazonS3 客户端实例
	 */
	public AmazonS3 createClient(AliyunOssProperties aliyunOss) {
		// Builds a new client on every call with static credentials and the configured endpoint,
		// and callers own it and must shut it down.
		ClientConfiguration clientConfig = new ClientConfiguration();
		BasicAWSCredentials credentials = new BasicAWSCredentials(aliyunOss.getAccessKeyId(), aliyunOss.getAccessKeySecret());
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
		builder.withClientConfiguration(clientConfig);
		builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
		AwsClientBuilder.EndpointConfiguration endpointConfig = new AwsClientBuilder.EndpointConfiguration(aliyunOss.getEndpoint(), "");
		builder.withEndpointConfiguration(endpointConfig);
		// 使用虚拟主机风格访问，不使用路径风格
		builder.withPathStyleAccessEnabled(false);
		// Disabling chunked encoding makes the SDK send the body with a plain Content-Length
		// instead of the aws-chunked encoding.
		builder.withChunkedEncodingDisabled(true);
		return builder.build();
	}

	/**
	 * 获取阿里云 OSS 文件预览地址
	 * <p>
	 * 使用阿里云 OSS SDK 生成预览文档的地址，设置访问过期时间为7200秒。
	 *
	 * @param fileId   文件 ID，文件路径为空时用于获取云端文件路径
	 * @param filePath 文件在 OSS 中的路径
	 * @return 包含预览地址的 ApiResult 对象
	 */
	public ApiResult<String> getPreviewUrl(String fileId, String filePath) {
		AliyunOssProperties config = SystemConfigHolder.getAliyunOss();
		String path = filePath;
		// A blank filePath falls back to a path derived from the file ID, the same rule delete
		// uses.
		if (StringUtils.isBlank(filePath)) {
			path = FilePathUtil.getCloudFilePath(fileId);
		}
		// Signing goes through the native OSS SDK, whose GeneratePresignedUrlRequest accepts the
		// process parameter set below.
		OSS client = new OSSClientBuilder().build(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
		try {
			String style = "imm/previewdoc,copy_1";
			// 7200 * 1000L milliseconds is two hours from now, and the L keeps the arithmetic in
			// long.
			Date expiration = new Date(new Date().getTime() + 7200 * 1000L);
			GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(config.getBucketName(), path, HttpMethod.GET);
			request.setExpiration(expiration);
			// The style string is set as the request's process parameter, so the signed link
			// carries it.
			request.setProcess(style);
			URL url = client.generatePresignedUrl(request);
			return ApiResult.ok(url.toExternalForm());
		} catch (Exception e) {
			logger.error("OSS获取预览地址失败", e);
			return ApiResult.warn(ErrorMessage.OSS_PREVIEW_URL_FAILED);
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
	}

	@Override
	public String resolveAccessUrl(String filePath, String fileUrl) {
		// Objects.equals tolerates a null access type, which falls through to the stored URL. Only
		// the exact value "proxy" gives a relative link with filePath as the unencoded uuid value,
		// so "a/b.pdf" becomes "doc-wiki/common/file?uuid=a/b.pdf".
		if (Objects.equals(SystemConfigHolder.getAliyunOss().getFileAccessType(), "proxy")) {
			return "doc-wiki/common/file?uuid=" + filePath;
		}
		return fileUrl;
	}

	@Override
	public void delete(String fileId, String filePath) {
		AliyunOssProperties config = SystemConfigHolder.getAliyunOss();
		String path = filePath;
		if (StringUtils.isBlank(filePath)) {
			path = FilePathUtil.getCloudFilePath(fileId);
		}
		AmazonS3 client = this.createClient(config);
		// Unlike upload, failures from deleteObject are not caught and reach the caller, while the
		// finally block still shuts the client down.
		try {
			client.deleteObject(config.getBucketName(), path);
		} finally {
			if (client != null) {
				client.shutdown();
			}
		}
	}
}
