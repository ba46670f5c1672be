/*
 * Stores uploaded files in an object store through the AWS S3 SDK client, reading connection
 * settings from SystemConfigHolder on every call. Each operation builds its own client with
 * createS3Client and shuts it down in a finally block, so no client is shared between calls.
 * upload writes the file under the configured base path and returns both a public URL and the raw
 * object key in UploadResult. delete later removes that key, falling back to a uuid-derived key
 * when none is given, and resolveAccessUrl chooses between the stored URL and an application proxy
 * path. validate checks candidate settings, passed in by the caller, by writing a small test
 * object.
 */
package com.telrevel.doc.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.StorageClass;
import com.telrevel.doc.config2.HuaweiObsProperties;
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
public class HuaweiObsStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(HuaweiObsStorage.class);

    /**
     * Rejects a base path beginning with "/" before any network call, then writes validate.txt
     * under the base path; any failure of that write is logged and rethrown as an
     * AssertionException asking the user to check the configuration.
     */
    public void validate(HuaweiObsProperties properties) {
        if (StringUtils.startsWith(properties.getBasePath(), "/")) {
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED);
        }
        String testFilePath = FilePathUtil.appendPath(properties.getBasePath(), "/validate.txt");
        AmazonS3 s3Client = this.createS3Client(properties);
        try {
            String testContent = "这是一个acme-wiki文档系统校验云存储是否正常工作而上传的的测试文件";

            ObjectMetadata metadata = new ObjectMetadata();
            // The declared length comes from the same byte array that is uploaded, so the SDK
            // knows the exact size before streaming.
            metadata.setContentLength(testContent.getBytes().length);
            PutObjectRequest putObjectRequest = new PutObjectRequest(properties.getBucketName(), testFilePath, new ByteArrayInputStream(testContent.getBytes()), metadata);
            // The test object is written with a canned ACL that makes it readable by anyone.
            putObjectRequest.withCannedAcl(CannedAccessControlList.PublicRead);
            s3Client.putObject(putObjectRequest);
        } catch (Exception e) {
            log.error("华为云OBS对象存储上传验证失败", e);
            throw new AssertionException(ErrorMessage.VALIDATE_STORAGE_FAILED_CHECK_CONFIG);
        } finally {
            // The client is created fresh for this call, so it is shut down here on both success
            // and failure to release its connections.
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.HUAWEI_OBS;
    }

    @Override
    public ApiResult<UploadResult> upload(MultipartFile file, String userId) {
        HuaweiObsProperties properties = SystemConfigHolder.getHuaweiObs();
        // getName is used only when getOriginalFilename returns null; an empty original name is
        // kept as is.
        String fileOriginalName = StringUtils.defaultString(file.getOriginalFilename(), file.getName());

        // 上传的对象存储路径
        String cloudFilePath = FilePathUtil.appendPath(properties.getBasePath(), userId);

        // The object key built above comes only from the configured base path and the userId
        // argument; the file's own name is not part of it.
        AmazonS3 s3Client = this.createS3Client(properties);
        try {
            // 文件上传并且设置inline属性
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(file.getSize());
            metadata.setContentType(file.getContentType());
            String encodedFileName = URLEncoder.encode(fileOriginalName, "UTF-8");
            // URLEncoder turns spaces into "+", which a browser would show literally, so they
            // become "%20": "my report.pdf" encodes to "my+report.pdf" and ends as
            // "my%20report.pdf". A real "+" in the name was already encoded as "%2B" and is
            // untouched. "inline" asks the browser to display the file rather than download it.
            metadata.setContentDisposition("inline;filename=" + encodedFileName.replaceAll("\\+", "%20"));

            PutObjectRequest putObjectRequest = new PutObjectRequest(properties.getBucketName(), cloudFilePath, file.getInputStream(), metadata);
            putObjectRequest.withStorageClass(StorageClass.StandardInfrequentAccess);
            s3Client.putObject(properties.getBucketName(), cloudFilePath, file.getInputStream(), metadata);
        } catch (Exception e) {
            // Any failure, including reading the file stream or encoding the name, becomes a
            // warning result instead of an exception, and no URL is built.
            log.error("OBS文件上传失败", e);
            return ApiResult.warn(ErrorMessage.OBS_FILE_UPLOAD_FAILED);
        } finally {
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }

        // The public URL joins the file server domain with an encoded form of the key, while the
        // unencoded key goes back separately as objectPath for later deletion.
        String encodedFilePath = FilePathUtil.urlEncodeLastName(cloudFilePath);
        String fileUrl = FilePathUtil.appendPath(properties.getFileServerDomain(), encodedFilePath);
        return ApiResult.ok(new UploadResult(fileUrl, cloudFilePath));
    }

    /**
     * Builds a new client on every call with static credentials from the access key id and secret,
     * virtual-hosted rather than path-style addressing, and chunked encoding disabled; the caller
     * owns the client and must call shutdown.
     */
    public AmazonS3 createS3Client(HuaweiObsProperties properties) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AWSCredentials credentials = new BasicAWSCredentials(properties.getAccessKeyId(), properties.getAccessKeySecret());
        return AmazonS3ClientBuilder.standard()
                .withClientConfiguration(clientConfiguration)
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(properties.getEndpoint(), ""))
                .withPathStyleAccessEnabled(false)
                .withChunkedEncodingDisabled(true).build();
    }

    @Override
    public String resolveAccessUrl(String fileUuid, String storedUrl) {
        String fileAccessType = SystemConfigHolder.getHuaweiObs().getFileAccessType();
        // Only the exact string "proxy" selects the proxy path, and null or any other value
        // returns storedUrl unchanged; for example uuid "abc" gives
        // "doc-wiki/common/file?uuid=abc".
        if (Objects.equals(fileAccessType, "proxy")) {
            return "doc-wiki/common/file?uuid=" + fileUuid;
        }
        return storedUrl;
    }

    @Override
    public void delete(String fileUuid, String objectPath) {
        HuaweiObsProperties config = SystemConfigHolder.getHuaweiObs();
        String deleteFilePath = objectPath;
        // A blank objectPath falls back to a key derived from the file uuid by
        // FilePathUtil.getCloudFilePath.
        if (StringUtils.isBlank(deleteFilePath)) {
            deleteFilePath = FilePathUtil.getCloudFilePath(fileUuid);
        }
        AmazonS3 s3Client = this.createS3Client(config);
        try {
            // Errors from deleteObject are not caught and reach the caller, but the finally block
            // still shuts the client down.
            s3Client.deleteObject(config.getBucketName(), deleteFilePath);
        } finally {
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }
    }
}
