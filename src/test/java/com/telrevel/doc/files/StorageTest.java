/*
 * Runs an S3 server in this JVM, points each of four stores' settings at it, then uploads page
 * files through the wiki and checks them both through the wiki's URLs and directly in the bucket
 * with an S3 client. The storage type is server-wide state: storeAndReadBack switches it per
 * store, and the test's finally block and stopS3 both switch back to disk so later tests are not
 * left pointing at a stopped server. One space and one page, made in startS3, hold every uploaded
 * file.
 */
package com.telrevel.doc.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.net.url.UrlQuery;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;

import com.adobe.testing.s3mock.S3MockApplication;
import com.alibaba.fastjson2.JSONObject;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.telrevel.doc.enums.ErrorMessage;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The S3-family stores (generic S3, Aliyun OSS, Tencent COS, Huawei OBS), chosen by
 * wikiStorage.fileStorageType, against an S3 server started in this JVM (Adobe's S3Mock).
 */
class StorageTest extends FilesTestSupport {
	static final String BUCKET = "wiki";
	static S3MockApplication s3Mock;
	static String endpoint;
	/**
	 * The test's own S3 client, used to look at objects in the bucket without going through the
	 * wiki.
	 */
	static AmazonS3 bucket;
	static long space;
	static long page;

	@BeforeAll
	static void startS3() throws Exception {
		// Port 0 on both lets the mock take free ports; the HTTP one is read back below.
		s3Mock = S3MockApplication.start(new HashMap<>(Map.of(S3MockApplication.PROP_INITIAL_BUCKETS, BUCKET,
				S3MockApplication.PROP_HTTP_PORT, 0, S3MockApplication.PROP_HTTPS_PORT, 0)),
				"--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration");
		endpoint = "http://127.0.0.1:" + s3Mock.getHttpPort();
		// Path-style access puts the bucket in the URL path, matching the endpoint/bucket URLs the
		// settings use.
		bucket = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("a", "b")))
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-east-1")).build();
		space = newSpace("storage");
		page = newPage(space, 0, "stored files", 1, "<p>files</p>");
	}

	@AfterAll
	static void stopS3() throws Exception {
		// Disk storage is restored before the S3 server stops, so the server's settings no longer
		// point at it.
		useDiskStorage();
		bucket.shutdown();
		s3Mock.stop();
	}

	/** Points a store's settings at the S3 server (saving them uploads a check file), makes it current, uploads and reads back. */
	static JSONObject storeAndReadBack(String type, String section, String basePath, boolean proxy, Object... settings) throws Exception {
		// Common settings first; the per-store pairs put after them add to or replace these.
		// fileServerDomain is endpoint/bucket, so direct URLs point straight at the mock.
		Map<String, Object> all = new HashMap<>(Map.of("endpoint", endpoint, "bucketName", BUCKET, "fileServerDomain", endpoint + "/" + BUCKET,
				"basePath", basePath, "fileAccessType", proxy ? "proxy" : "direct"));
		for (int i = 0; i < settings.length; i += 2) {
			all.put((String) settings[i], settings[i + 1]);
		}
		setConfig(section, all);
		// Saving the section alone must already leave the check file under basePath, before the
		// store is made current.
		assertTrue(bucket.doesObjectExist(BUCKET, basePath + "/validate.txt"));
		setConfig("wikiStorage", Map.of("fileStorageType", type));

		// The non-ASCII part checks that bytes come back unchanged.
		byte[] bytes = utf8("stored in " + basePath + " 存储");
		JSONObject file = ok(upload("/doc-wiki/page/file/upload", "file.txt", bytes, "pageId", page)).getJSONObject("data");
		String objectPath = file.getString("objectPath");
		assertTrue(objectPath.startsWith(basePath + "/pageFiles/"), objectPath);
		assertArrayEquals(bytes, bucket.getObject(BUCKET, objectPath).getObjectContent().readAllBytes());
		assertEquals(proxy ? "doc-wiki/common/file?uuid=" + file.getString("uuid") : endpoint + "/" + BUCKET + "/" + objectPath, file.getString("fileUrl"));
		assertArrayEquals(bytes, get(file.getString("fileUrl")).body());
		// The uuid URL serves the file for direct stores too.
		assertArrayEquals(bytes, get("doc-wiki/common/file?uuid=" + file.getString("uuid")).body());
		return file;
	}

	@Test
	void eachS3FamilyStoreKeepsServesAndDeletesFiles() throws Exception {
		try {
			// Two stores use proxy access and two direct, so each URL form is checked twice.
			JSONObject s3 = storeAndReadBack("s3-object", "s3Object", "s3", true, "region", "us-east-1", "accessKey", "ak", "secretKey", "sk", "pathStyleAccess", true);
			JSONObject oss = storeAndReadBack("aliyun-oss", "aliyunOss", "oss", false, "accessKeyId", "ak", "accessKeySecret", "sk");
			JSONObject cos = storeAndReadBack("tencent-cos", "tencentCos", "cos", true, "region", "ap-test", "secretId", "ak", "secretKey", "sk");
			JSONObject obs = storeAndReadBack("huawei-obs", "huaweiObs", "obs", false, "accessKeyId", "ak", "accessKeySecret", "sk");
			// back on disk, each file is still read from the store it went to, and deleted there
			useDiskStorage();
			for (JSONObject file : new JSONObject[] {s3, oss, cos, obs}) {
				assertEquals(200, get("doc-wiki/common/file?uuid=" + file.getString("uuid")).statusCode());
				ok(post("/doc-wiki/page/file/manage/delete", "spaceId", space, "ids", file.getLongValue("id")));
				assertFalse(bucket.doesObjectExist(BUCKET, file.getString("objectPath")), file.getString("objectPath"));
				// After deletion the object is gone from the bucket and its uuid URL answers 404.
				assertEquals(404, get("doc-wiki/common/file?uuid=" + file.getString("uuid")).statusCode());
			}
		} finally {
			// Disk is restored even when an assertion fails partway.
			useDiskStorage();
		}
	}

	@Test
	void settingsThatDoNotReachTheStoreAreRefused() throws Exception {
		// The bucket named here was never created, so the check on save fails and the settings are
		// refused.
		JSONObject settings = new JSONObject(Map.of("endpoint", endpoint, "region", "us-east-1", "accessKey", "a", "secretKey", "b",
				"bucketName", "no-such-bucket", "fileServerDomain", endpoint));
		// The section is posted whole as a JSONObject rather than merged through setConfig, and
		// the result does not pass through ok.
		assertEquals(ErrorMessage.VALIDATE_STORAGE_FAILED_CHECK_CONFIG.getMessage(), post("/system/config/updateConfig", "s3Object", settings).getString("errMsg"));
	}

	@Test
	void ossPreviewUrlIsSignedByTheOssSdk() throws Exception {
		setConfig("aliyunOss", Map.of("endpoint", endpoint, "accessKeyId", "preview-ak", "accessKeySecret", "preview-sk", "bucketName", BUCKET,
				"basePath", "oss", "fileServerDomain", endpoint + "/" + BUCKET));
		// The key need not exist in the bucket; only the signed URL is checked.
		String key = "oss/pageFiles/1/2/report.docx";
		URI url = URI.create(ok(post("/doc-wiki/page/file/aliyunOss/getPreviewUrl", "objectPath", key)).getString("data"));
		// Without its query, the URL is fileServerDomain followed by the key.
		assertEquals(endpoint + "/" + BUCKET + "/" + key, url.getScheme() + "://" + url.getAuthority() + url.getPath());
		// Query values are percent-decoded, so Signature is compared as plain Base64.
		Map<CharSequence, CharSequence> query = UrlQuery.of(url.getRawQuery(), StandardCharsets.UTF_8).getQueryMap();
		assertEquals("preview-ak", query.get("OSSAccessKeyId"));
		long expires = Long.parseLong(query.get("Expires").toString());
		// Expires is in epoch seconds and must lie within 120 of now plus 7200: with now at 1000,
		// 8081 to 8319 pass.
		assertTrue(Math.abs(expires - System.currentTimeMillis() / 1000 - 7200) < 120, "expires in two hours: " + expires);
		// OSS signature version 1: HMAC-SHA1 over verb, expiry and resource with its process parameter
		String toSign = "GET\n\n\n" + expires + "\n/" + BUCKET + "/" + key + "?x-oss-process=imm/previewdoc,copy_1";
		// Keyed by the secret, the HMAC is Base64-encoded in the standard, not URL-safe, alphabet
		// and must equal the URL's Signature.
		assertEquals(new HMac(HmacAlgorithm.HmacSHA1, utf8("preview-sk")).digestBase64(toSign, false), query.get("Signature"));
	}
}
