package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.storage.UploadResult;
import com.telrevel.doc.x.result.ApiResult;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 页面文件表 服务类
 * </p>
 *
 */
public interface WikiPageFileManager extends IService<WikiPageFile> {

    /**
     * 上传页面文件
     * @param fileCategory 文件类别
     * @param fileSource 文件来源
     * @param wikiPageFile 页面文件
     * @param multipartFile 文件
     * @return 返回文件上传结果
     */
    ApiResult<UploadResult> uploadPageFile(FileCategory fileCategory, FileSource fileSource, WikiPageFile wikiPageFile, MultipartFile multipartFile);

    /**
     * 校验页面文件
     * @param wikiPageFile 页面文件
     * @return 是否存在
     */
    boolean validatePageFile(WikiPageFile wikiPageFile);
}
