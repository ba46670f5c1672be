/*
 * Serves stored files by uuid and reads whole files for space export, choosing local disk or one
 * of several S3-compatible object stores from the record's storage type. file() looks up the
 * WikiPageFile row, opens a stream from disk or from the bucket that bucketOf() resolves, sets
 * content type, length and an inline Content-Disposition, then copies the bytes to the response.
 * readFile() performs the same read into a byte array. Each object-store read builds a fresh
 * client through bucketOf() and shuts it down once the read ends. addFileVisit() raises the
 * download counter in SQL.
 */
package com.telrevel.doc.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Pair;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.telrevel.doc.config2.AliyunOssProperties;
import com.telrevel.doc.config2.HuaweiObsProperties;
import com.telrevel.doc.config2.S3ObjectProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.TencentCosProperties;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.param.FileGetParam;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.storage.AliyunOssStorage;
import com.telrevel.doc.storage.HuaweiObsStorage;
import com.telrevel.doc.storage.S3ObjectStorage;
import com.telrevel.doc.storage.StorageType;
import com.telrevel.doc.storage.TencentCosStorage;
import com.telrevel.doc.util.FilePathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文件访问：按uuid输出已存储的文件（磁盘文件直接读取，对象存储按objectPath从存储桶读取），记录文件下载次数
 */
@Service
public class CommonWebService {
	private static Logger logger = LoggerFactory.getLogger(CommonWebService.class);

	@Resource
	WikiPageFileManager wikiPageFileService;
	@Resource
	AliyunOssStorage aliyunOssStorage;
	@Resource
	TencentCosStorage tencentCosStorage;
	@Resource
	HuaweiObsStorage huaweiObsStorage;
	@Resource
	S3ObjectStorage s3ObjectStorage;

	/**
	 * 输出文件内容，文件不存在时返回404
	 */
	public void file(HttpServletRequest request, HttpServletResponse response, FileGetParam param) {
		WikiPageFile wikiPageFile = null;
		if (StringUtils.isNotBlank(param.getUuid())) {
			// "limit 1" makes getOne see at most one row, so a uuid shared by several records
			// returns the first one instead of raising an error.
			wikiPageFile = wikiPageFileService.getOne(new LambdaQueryWrapper<WikiPageFile>()
					.eq(WikiPageFile::getUuid, param.getUuid()).last("limit 1"));
		}
		// A blank uuid and an unknown uuid both end here with a bare 404 and no body.
		if (wikiPageFile == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The uuid stands in for a blank stored name, so the header and the MIME guess below
		// always have a non-blank name.
		String fileName = StringUtils.defaultIfBlank(wikiPageFile.getFileName(), wikiPageFile.getUuid());
		InputStream inputStream = null;
		AmazonS3 client = null;
		try {
			String contentType = null;
			// -1 means the length is unknown; the Content-Length header is only set when a
			// non-negative value was found.
			long contentLength = -1;
			// A null storage type is treated as disk, the same rule readFile applies.
			if (wikiPageFile.getStorageType() == null || Objects.equals(wikiPageFile.getStorageType(), StorageType.DISK.getValue())) {
				// 磁盘存储的文件直接读取
				File diskFile = FilePathUtil.getDiskUploadFile(wikiPageFile.getFileUrl());
				contentLength = diskFile.length();
				inputStream = FileUtil.getInputStream(diskFile);
			} else {
				// 对象存储的文件从存储桶读取
				Pair<AmazonS3, String> bucket = this.bucketOf(wikiPageFile.getStorageType());
				// The client is kept in a variable outside the try so the finally block can shut
				// it down on both success and failure.
				client = bucket.getKey();
				S3Object s3Object = client.getObject(bucket.getValue(), this.objectPathOf(wikiPageFile));
				contentType = s3Object.getObjectMetadata().getContentType();
				contentLength = s3Object.getObjectMetadata().getContentLength();
				inputStream = s3Object.getObjectContent();
			}
			// Object stores often report no type or the generic octet-stream; in that case the
			// type is guessed from the file name, e.g. "report.pdf" gives application/pdf, and an
			// unknown extension stays application/octet-stream.
			if (StringUtils.isBlank(contentType) || Objects.equals(contentType, "application/octet-stream")) {
				contentType = StringUtils.defaultIfBlank(FileUtil.getMimeType(fileName), "application/octet-stream");
			}
			response.setContentType(contentType);
			if (contentLength >= 0) {
				response.setContentLengthLong(contentLength);
			}
			// URLEncoder turns spaces into '+', which browsers do not read back as spaces in this
			// header, so '+' is rewritten to %20; "a b.png" is sent as "a%20b.png".
			response.setHeader("Content-Disposition", "inline;filename=" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
			IoUtil.copy(inputStream, response.getOutputStream());
			response.flushBuffer();
		} catch (Exception e) {
			logger.warn("file output error: {}, {}", param.getUuid(), e.getMessage());
			// The status can only be switched to 404 while nothing has been sent; after the
			// response is committed the client just receives a truncated body.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} finally {
			// Runs on every path, so the stream is closed and the per-request client is shut down
			// even when the copy throws.
			IoUtil.close(inputStream);
			if (client != null) {
				client.shutdown();
			}
		}
	}

	/**
	 * 读取已存储文件的全部内容（导出空间时打包文件）
	 */
	public byte[] readFile(WikiPageFile wikiPageFile) throws IOException {
		if (wikiPageFile.getStorageType() == null || Objects.equals(wikiPageFile.getStorageType(), StorageType.DISK.getValue())) {
			return FileUtil.readBytes(FilePathUtil.getDiskUploadFile(wikiPageFile.getFileUrl()));
		}
		Pair<AmazonS3, String> bucket = this.bucketOf(wikiPageFile.getStorageType());
		// try-with-resources closes the S3Object and its content stream before the finally block
		// shuts down the client.
		try (S3Object s3Object = bucket.getKey().getObject(bucket.getValue(), this.objectPathOf(wikiPageFile))) {
			return IoUtil.readBytes(s3Object.getObjectContent());
		} finally {
			bucket.getKey().shutdown();
		}
	}

	/**
	 * Uses the object path stored on the record; when it is blank the key is derived from fileUrl
	 * through FilePathUtil.
	 */
	private String objectPathOf(WikiPageFile wikiPageFile) {
		String objectPath = wikiPageFile.getObjectPath();
		if (StringUtils.isBlank(objectPath)) {
			objectPath = FilePathUtil.getCloudFilePath(wikiPageFile.getFileUrl());
		}
		return objectPath;
	}

	/**
	 * 对象存储的客户端（用完需shutdown）和存储桶名
	 */
	private Pair<AmazonS3, String> bucketOf(Integer storageType) {
		// Any storage type other than the three named ones falls through to the generic S3
		// settings; callers only reach this for non-disk records.
		if (Objects.equals(storageType, StorageType.ALIYUN_OSS.getValue())) {
			AliyunOssProperties config = SystemConfigHolder.getAliyunOss();
			return Pair.of(aliyunOssStorage.createClient(config), config.getBucketName());
		} else if (Objects.equals(storageType, StorageType.TENCENT_COS.getValue())) {
			TencentCosProperties config = SystemConfigHolder.getTencentCos();
			return Pair.of(tencentCosStorage.createS3Client(config), config.getBucketName());
		} else if (Objects.equals(storageType, StorageType.HUAWEI_OBS.getValue())) {
			HuaweiObsProperties config = SystemConfigHolder.getHuaweiObs();
			return Pair.of(huaweiObsStorage.createS3Client(config), config.getBucketName());
		}
		S3ObjectProperties config = SystemConfigHolder.getS3Object();
		return Pair.of(s3ObjectStorage.createS3Client(config), config.getBucketName());
	}

	/**
	 * 文件下载次数+1
	 */
	public void addFileVisit(String uuid) {
		// Blank uuids are ignored; an unknown uuid simply updates no rows.
		if (StringUtils.isBlank(uuid)) {
			return;
		}
		// The increment runs in SQL, so concurrent downloads do not overwrite each other's count;
		// ifnull makes a null counter start at 0, so the first download stores 1.
		wikiPageFileService.update(new LambdaUpdateWrapper<WikiPageFile>()
				.setSql("download_num = ifnull(download_num, 0) + 1")
				.eq(WikiPageFile::getUuid, uuid));
	}
}
