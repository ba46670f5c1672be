/*
 * Path helpers for stored files: joining path segments, turning a full cloud link into its object
 * path, building storage file names, URL-encoding the last segment, and finding an uploaded file
 * on disk. getDiskUploadFile uses appendPath to join the configured upload directory with a
 * relative file URL.
 */
package com.telrevel.doc.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;

import com.telrevel.doc.config2.SystemConfigHolder;

import java.io.File;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathUtil {

	private static final Logger logger = LoggerFactory.getLogger(FilePathUtil.class);

	/**
	 * 拼接路径
	 */
	public static String appendPath(String prePath, String subPath) {
		if (StringUtils.isBlank(subPath)) {
			return prePath;
		}
		if (StringUtils.isBlank(prePath)) {
			if (subPath.startsWith("/")) {
				return subPath.substring(1);
			}
			return subPath;
		}
		boolean checkPid = prePath.endsWith("/");
		boolean checkUrl = subPath.startsWith("/");
		// Exactly one slash is kept at the join, so ("a/", "/b") and ("a", "b") both give "a/b";
		// with a blank prePath one leading slash is dropped, so "/a" gives "a".
		if (checkPid && checkUrl) {
			subPath = subPath.substring(1);
		} else if (!checkPid && !checkUrl) {
			subPath = "/" + subPath;
		}
		return prePath + subPath;
	}

	/**
	 * 获取云存储的文件路径
	 */
	public static String getCloudFilePath(String url) {
		String cloudPath = url;
		// http/https开头的是云存储的完整链接路径
		if (cloudPath.startsWith("http://") || cloudPath.startsWith("https://")) {
			cloudPath = cloudPath.replaceAll("^(http|https)://", "");
			// After the scheme is stripped, everything up to and including the first slash (the
			// host) is dropped; with no slash indexOf gives -1 and the remainder is kept whole.
			cloudPath = cloudPath.substring(cloudPath.indexOf("/") + 1);
		}
		return cloudPath;
	}

	/**
	 * 根据原始文件名清洗出安全 fileName，格式: {baseName}.{uuid}.{ext}
	 * 保留文件扩展名，文件名只保留间隔符和字母数字下划线，自动拼接 uuid
	 */
	public static String sanitizeFileName(String originalName, String uuid) {
		// e.g. "My Report (v2).PDF" with uuid "u1": the base becomes "My_Report__v2_", collapses
		// to "My_Report_v2_", trims to "My_Report_v2", giving "My_Report_v2.u1.pdf"; a name like
		// "###.txt" gives "u1.txt".
		if (StringUtils.isBlank(originalName)) {
			return uuid;
		}
		String mainName = FileNameUtil.mainName(originalName);
		String extName = StringUtils.defaultString(FileNameUtil.extName(originalName)).toLowerCase();
		extName = StringUtils.left(extName, 10);

		String extPart = StringUtils.isBlank(extName) ? "" : "." + extName;

		// 1. 对 baseName 进行清洗
		// 允许：字母、数字、下划线、小数点、短横线 (\p{L}\p{N}_.-)
		// 其他字符一律替换为下划线 _
		String safeBase = mainName.replaceAll("[^\\p{L}\\p{N}_.-]", "_");

		// 2. 美化清洗
		safeBase = safeBase.replaceAll("_+", "_");
		safeBase = safeBase.replaceAll("^[_.-]+", ""); // 去掉开头
		safeBase = safeBase.replaceAll("[_.-]+$", ""); // 去掉结尾

		// 3. 限制 baseName 长度，保留前 100 字符
		safeBase = StringUtils.left(safeBase, 100);
		
		String basePart = StringUtils.isBlank(safeBase) ? "" : safeBase + ".";
		return basePart + uuid + extPart;
	}

	/**
	 * 对URI的最后一部分进行url编码
	 */
	public static String urlEncodeLastName(String resource) {
		try {
			String prefix = StringUtils.substringBeforeLast(resource, "/");
			String suffix = StringUtils.substringAfterLast(resource, "/");
			// URLEncoder uses form encoding, so "docs/a b.txt" becomes "docs/a+b.txt"; any failure
			// is logged and the input is returned unchanged.
			return prefix + "/" + URLEncoder.encode(suffix, "UTF-8");
		} catch (Exception e) {
			logger.error("url encode error: {}", e.getMessage());
		}
		return resource;
	}

	public static File getDiskUploadFile(String fileUrl) {
		File file = new File(fileUrl);
		// The URL is first tried as a direct path; only if nothing exists there is it resolved
		// under the configured upload directory, with slashes turned into the platform separator.
		if (!FileUtil.exist(file)) {
			String uploadPath = SystemConfigHolder.getWikiStorage().getUploadPath();
			String uploadFilePath = FilePathUtil.appendPath(uploadPath, fileUrl);
			file = new File(uploadFilePath.replace("/", File.separator));
		}
		if (!FileUtil.exist(file)) {
			throw new RuntimeException("File not found: " + fileUrl);
		}
		return file;
	}
}
