/*
 * Saves uploaded files under a configured local upload directory and creates parent folders as
 * needed. upload and validateStorage both join a path onto the upload root and switch "/" to the
 * platform separator. They then create the parent directory before writing. Access URLs are built
 * from the stored relative path, and deletion locates files by ID.
 */
package com.telrevel.doc.storage;

import cn.hutool.core.io.FileUtil;

import com.telrevel.doc.app.config.WikiStorageProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.FilePathUtil;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * DiskStorage 是 FileStorage 接口的本地磁盘实现类，负责将文件上传到本地磁盘。
 * <p>
 * 该类实现了文件在本地文件系统存储的功能，支持文件上传操作。
 *
 * @see FileStorage
 */
@Service
public class DiskStorage implements FileStorage {

    private static final Logger logger = LoggerFactory.getLogger(DiskStorage.class);

	@Override
	public StorageType getStorageType() {
		return StorageType.DISK;
	}

	/**
	 * Writes a validate.txt test file under the given upload path. A failure to create the folder
	 * throws, and write errors from FileUtil propagate.
	 */
	public void validateStorage(WikiStorageProperties storage) {
		String text = "这是一个aibp-doc文档系统校验文件存储是否正常工作而上传的的测试文件";
		String testFilePath = FilePathUtil.appendPath(storage.getUploadPath(), "validate.txt");
		testFilePath = testFilePath.replace("/", File.separator);
		// The parent directory is everything before the last separator, so on a "/" system
		// "/data/up/validate.txt" gives "/data/up".
		String dirPath = testFilePath.substring(0, testFilePath.lastIndexOf(File.separator));
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			if (!dirFile.mkdirs()) {
				throw new AssertionException(ErrorMessage.CREATE_FOLDER_FAILED);
			}
		}
		FileUtil.writeUtf8String(text, testFilePath);
	}

	/**
	 * 上传文件到本地磁盘
	 * <p>
	 * 将文件保存到配置的上传路径中，如果目录不存在则创建目录。
	 *
	 * @param file       待上传的文件
	 * @param objectPath 文件在磁盘中的存储路径
	 * @return 上传成功返回 ApiResult 包含文件地址和路径信息，失败返回警告信息
	 */
	@Override
	public ApiResult<UploadResult> upload(MultipartFile file, String objectPath) {
		WikiStorageProperties storage = SystemConfigHolder.getWikiStorage();
		// A blank upload root means disk storage is not configured, so this returns a warning
		// before touching the file system.
		if (StringUtils.isBlank(storage.getUploadPath())) {
			return ApiResult.warn(ErrorMessage.FILE_STORAGE_METHOD_NOT_CONFIGURED);
		}
		String fullPath = FilePathUtil.appendPath(storage.getUploadPath(), objectPath);
		fullPath = fullPath.replace("/", File.separator);
		String dirPath = fullPath.substring(0, fullPath.lastIndexOf(File.separator));
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			if (!dirFile.mkdirs()) {
				return ApiResult.warn(ErrorMessage.CREATE_FOLDER_FAILED);
			}
		}
		try {
			file.transferTo(new File(fullPath));
		} catch (Exception e) {
			logger.error("保存文件失败", e);
			return ApiResult.warn(ErrorMessage.SAVE_FILE_FAILED, e.getMessage());
		}
		// Both the url and the path in the result are the relative objectPath with platform
		// separators, without the upload root. resolveAccessUrl later prefixes "doc-wiki/file/".
		objectPath = objectPath.replace("/", File.separator);
		return ApiResult.ok(new UploadResult(objectPath, objectPath));
	}

	@Override
	public String resolveAccessUrl(String filePath, String fileUrl) {
		return "doc-wiki/file/" + filePath;
	}

	@Override
	public void delete(String fileId, String filePath) {
		// The file is resolved from fileId alone and filePath is ignored, and any failure is only
		// logged as a warning.
		try {
			FileUtil.del(FilePathUtil.getDiskUploadFile(fileId));
		} catch (Exception e) {
			logger.warn("File delete failed: {}", e.getMessage());
		}
	}
}
