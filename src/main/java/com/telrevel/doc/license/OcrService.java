/*
 * Runs OCR on uploaded image files and stores the recognized text as the page's preview and search
 * content. isOcrSupported checks the OCR setting and the file suffix, but runOcr checks neither,
 * so its callers must gate it. runOcr queues the work on the shared pool and returns at once;
 * failures are only logged there.
 */
package com.telrevel.doc.license;

import cn.hutool.core.img.ImgUtil;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.release.HtmlPreviewUtil;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.util.OcrUtil;
import com.telrevel.doc.util.SearchTokenizer;
import com.telrevel.doc.util.ThreadPoolHolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 上传的图片文件通过OCR识别文字，识别结果异步写入页面的摘要和搜索内容
 */
@Service
public class OcrService {
	private static final Logger logger = LoggerFactory.getLogger(OcrService.class);

	/**
	 * 支持OCR识别的文件后缀
	 */
	private static final String[] OCR_FILE_SUFFIXS = {"png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff"};

	@Resource
	WikiPageContentManager wikiPageContentService;

	/**
	 * 已开启OCR（且配置了OCR库路径）并且是图片文件
	 */
	public boolean isOcrSupported(String fileExt) {
		// A null fileExt returns false, because StringUtils.equalsAnyIgnoreCase matches null only
		// against a null entry.
		return SystemConfigHolder.getWikiSetting().isOpenOcr() && StringUtils.equalsAnyIgnoreCase(fileExt, OCR_FILE_SUFFIXS);
	}

	/**
	 * 异步识别图片中的文字，作为页面的摘要
	 */
	public void runOcr(WikiPage wikiPage, String fileExt, byte[] bytes) {
		// These values are read before the task is queued, so later changes to wikiPage by the
		// caller do not affect the update.
		Long spaceId = wikiPage.getSpaceId();
		Long pageId = wikiPage.getId();
		String pageName = wikiPage.getName();
		ThreadPoolHolder.getThreadPool().execute(() -> {
			try {
				BufferedImage image = ImgUtil.read(new ByteArrayInputStream(bytes));
				String text = OcrUtil.doORC(image);
				// If nothing is recognized, nothing is written, so the existing preview and search
				// content stay as they were.
				if (StringUtils.isBlank(text)) {
					return;
				}
				String preview = HtmlPreviewUtil.buildPreview(text);
				LambdaUpdateWrapper<WikiPageContent> updateWrapper = new LambdaUpdateWrapper<>();
				updateWrapper.set(WikiPageContent::getPreview, preview);
				updateWrapper.set(WikiPageContent::getSearchContent, SearchTokenizer.segmentForSearchTokens(pageName, preview));
				// Filtering on both spaceId and pageId limits the update to this page's content
				// row.
				updateWrapper.eq(WikiPageContent::getSpaceId, spaceId);
				updateWrapper.eq(WikiPageContent::getPageId, pageId);
				wikiPageContentService.update(updateWrapper);
			} catch (Exception e) {
				// Any failure, including undecodable image bytes, ends here on the pool thread;
				// the caller of runOcr never sees it.
				logger.error("OCR识别文件失败：{}, {}", pageId, fileExt, e);
			}
		});
	}
}
