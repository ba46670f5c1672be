/*
 * Stores uploaded files in an S3-compatible object store through the AWS SDK client, with settings
 * read from SystemConfigHolder on each call. Every operation creates its own client via
 * createS3Client and shuts it down in finally, so nothing is shared between calls. upload puts the
 * file under the base path and returns the public URL plus the raw key in UploadResult; delete
 * removes a key, and resolveAccessUrl picks between the stored URL and an application proxy path.
 * validate checks candidate settings passed in by the caller by writing a test object.
 */
package com.telrevel.doc.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.telrevel.doc.config2.S3ObjectProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.util.FilePathUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class S3ObjectStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(S3ObjectStorage.class);

    /**
     * Rejects a base path beginning with "/" before connecting, then writes validate.txt under the
     * base path; any failure of the write is logged and becomes an AssertionException telling the
     * user to check the configuration.
     */
    public void validate(S3ObjectProperties config) {
        if (StringUtils.startsWith(config.getBasePath(), "/")) {
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED);
        }
        String testFilePath = FilePathUtil.appendPath(config.getBasePath(), "/validate.txt");
        AmazonS3 s3Client = this.createS3Client(config);
        try {
            String testContent = "这是一个acme-wiki文档系统校验对象存储是否正常工作而上传的的测试文件";

            ObjectMetadata metadata = new ObjectMetadata();
            // Setting the length from the uploaded byte array lets the SDK send the stream without
            // guessing its size.
            metadata.setContentLength(testContent.getBytes().length);
            s3Client.putObject(config.getBucketName(), testFilePath, new ByteArrayInputStream(testContent.getBytes()), metadata);
        } catch (Exception e) {
            log.error("S3对象存储上传验证失败", e);
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED_CHECK_CONFIG);
        } finally {
            // The per-call client is shut down whether the write succeeded or threw.
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.S3_OBJECT;
    }

    @Override
    public ApiResult<UploadResult> upload(MultipartFile file, String userId) {
        S3ObjectProperties config = SystemConfigHolder.getS3Object();
        // getName is used only when getOriginalFilename returns null.
        String fileOriginalName = StringUtils.defaultString(file.getOriginalFilename(), file.getName());

        // 上传的对象存储路径
        String cloudFilePath = FilePathUtil.appendPath(config.getBasePath(), userId);

        // The key above is built only from the configured base path and the userId argument, not
        // from the file name.
        AmazonS3 s3Client = this.createS3Client(config);
        try {
            // 文件上传并且设置inline属性
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(file.getSize());
            metadata.setContentType(file.getContentType());
            String encodedFileName = URLEncoder.encode(fileOriginalName, "UTF-8");
            // Spaces encoded as "+" by URLEncoder are turned into "%20" so the filename shows
            // correctly: "a b.txt" becomes "a+b.txt" and then "a%20b.txt".
            metadata.setContentDisposition("inline;filename=" + encodedFileName.replaceAll("\\+", "%20"));

            s3Client.putObject(config.getBucketName(), cloudFilePath, file.getInputStream(), metadata);
        } catch (Exception e) {
            // Any exception, from reading the stream to the put itself, is logged and returned as
            // a warning result; no URL is built.
            log.error("S3文件上传失败", e);
            return ApiResult.warn(ErrorMessage.S3_FILE_UPLOAD_FAILED);
        } finally {
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }

        // The public URL uses an encoded form of the key under the file server domain, and the raw
        // key is returned as objectPath for delete.
        String encodedFilePath = FilePathUtil.urlEncodeLastName(cloudFilePath);
        String fileUrl = FilePathUtil.appendPath(config.getFileServerDomain(), encodedFilePath);
        return ApiResult.ok(new UploadResult(fileUrl, cloudFilePath));
    }

    /**
     * Creates a new client on each call with static key credentials, the configured endpoint and
     * region, and path-style addressing when isPathStyleAccess is true; the caller must shut it
     * down.
     */
    public AmazonS3 createS3Client(S3ObjectProperties config) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        Protocol protocol = StringUtils.startsWith(config.getEndpoint(), Protocol.HTTPS.toString()) ? Protocol.HTTPS : Protocol.HTTP;
        clientConfiguration.setProtocol(protocol);
        AWSCredentials credentials = new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
        AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(credentials);
        return AmazonS3Client.builder()
                .withPathStyleAccessEnabled(config.isPathStyleAccess())
                .withCredentials(credentialsProvider)
                .withClientConfiguration(clientConfiguration)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(config.getEndpoint(), config.getRegion()))
                .build();
    }

    @Override
    public String resolveAccessUrl(String fileUuid, String storedUrl) {
        String fileAccessType = SystemConfigHolder.getS3Object().getFileAccessType();
        // Only the exact value "proxy" returns the application path with the uuid appended; null
        // or anything else returns storedUrl as is.
        if (Objects.equals(fileAccessType, "proxy")) {
            return "doc-wiki/common/file?uuid=" + fileUuid;
        }
        return storedUrl;
    }

    @Override
    public void delete(String fileUuid, String objectPath) {
        S3ObjectProperties config = SystemConfigHolder.getS3Object();
        // objectPath goes to deleteObject exactly as given; exceptions propagate after the client
        // is shut down.
        AmazonS3 s3Client = this.createS3Client(config);
        try {
            s3Client.deleteObject(config.getBucketName(), objectPath);
        } finally {
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
    }
}
