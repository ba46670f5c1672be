/*
 * Uploads a file to the storage backend currently selected by the storage router and records it as
 * a page-file row. The storage folder is chosen by file category and ids taken from the passed-in
 * record, and the stored name is either a generated id plus extension or a sanitized original
 * name, depending on system config. The caller's record is filled in, saved, then given a
 * re-resolved access URL. A separate check tells whether another non-deleted record shares the
 * same URL or object path.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.io.file.FileNameUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageFileMapper;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.enums.FileSource;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.storage.StorageRouter;
import com.telrevel.doc.storage.UploadResult;
import com.telrevel.doc.util.FilePathUtil;
import com.telrevel.doc.x.result.ApiResult;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class WikiPageFileServiceImpl extends ServiceImpl<WikiPageFileMapper, WikiPageFile> implements WikiPageFileManager {

    /**
     * Chooses the active storage handler and reports the storage type recorded on each row.
     */
    @Resource
    StorageRouter  fileStorage;

    @Override
    public ApiResult<UploadResult> uploadPageFile(FileCategory category, FileSource fileSource, WikiPageFile wikiPageFile, MultipartFile file) {
        DocUserDetails user = UserContext.getCurrentUser();
        String originalFilename = file.getOriginalFilename();
        // Extension is lowercased and cut to ten characters, and a name without one gives an empty
        // string, e.g. "Report.PDF" gives "pdf".
        String extName = StringUtils.left(StringUtils.defaultString(FileNameUtil.extName(originalFilename)).toLowerCase(), 10);
        String filePath = category.getPath();
        // Folder per category, e.g. PAGE_FILES with space 5 and page 42 gives "<category
        // path>/5/42"; categories not listed keep the bare category path.
        if (Objects.equals(category, FileCategory.PAGE_FILES)) {
            filePath = category.getPath() + "/" + wikiPageFile.getSpaceId() + "/" + wikiPageFile.getPageId();
        } else if (Objects.equals(category, FileCategory.SPACE_FILES)) {
            filePath = category.getPath() + "/" + wikiPageFile.getSpaceId();
        } else if (Objects.equals(category, FileCategory.SPACE_GROUP_FILES)) {
            filePath = category.getPath() + "/" + wikiPageFile.getSpaceId();
        } else if (Objects.equals(category, FileCategory.INTEGRATE_FILES)) {
            filePath = category.getPath() + "/" + wikiPageFile.getIntegrateId();
        } else if (Objects.equals(category, FileCategory.USER_AVATAR_FILES)) {
            filePath = category.getPath() + "/" + user.getUserId();
        } else if (Objects.equals(category, FileCategory.ATTACH_MENU_FILES)) {
            filePath = category.getPath();
        } else if (Objects.equals(category, FileCategory.SYSTEM_FILES)) {
            filePath = category.getPath();
        } else if (Objects.equals(category, FileCategory.AI_APP_FILES)) {
            filePath = category.getPath() + "/" + wikiPageFile.getDataId();
        } else if (Objects.equals(category, FileCategory.SPACE_BACKGROUND_FILES)) {
            filePath = category.getPath();
        }
        // The uuid is the generated id plus the extension, e.g. "<id>.pdf", and is stored as the
        // uuid even when the original name is kept.
        String uidName = IdGenerator.nextId();
        String uuid = uidName + (StringUtils.isBlank(extName) ? "" : ("." + extName));
        // 文件名：默认使用生成的ID；开启 keepOriginalName 时使用清洗后的原始文件名
        String storageFileName;
        if (SystemConfigHolder.getWikiStorage().isKeepOriginalName()) {
            // The storage name comes from FilePathUtil.sanitizeFileName, given both the original
            // name and the generated id.
            storageFileName = FilePathUtil.sanitizeFileName(originalFilename, uidName);
        } else {
            storageFileName = uuid;
        }
        String finalFilePath = filePath + "/" + storageFileName;
        // A failed upload returns the handler's result unchanged, and no row is saved.
        ApiResult<UploadResult> handlerResult = fileStorage.getCurrentHandler().upload(file, finalFilePath);
        if (!handlerResult.isOk()) {
            return handlerResult;
        }
        // 文件上传成功
        UploadResult data = handlerResult.getData();
        // The file source is recorded only for page files.
        if (category == FileCategory.PAGE_FILES && fileSource != null) {
            wikiPageFile.setFileSource(fileSource.getSource());
        }
        wikiPageFile.setFileOrigin(category.getValue());
        wikiPageFile.setFileSize(file.getSize());
        wikiPageFile.setUuid(uuid);
        wikiPageFile.setFileUrl(data.getFileUrl());
        wikiPageFile.setObjectPath(data.getObjectPath());
        // The stored file name is the unsanitized original, while the uuid holds the generated
        // name.
        wikiPageFile.setFileName(originalFilename);
        wikiPageFile.setCreateTime(new Date());
        wikiPageFile.setCreateUserId(user.getUserId());
        wikiPageFile.setCreateUserName(user.getUsername());
        wikiPageFile.setDelFlag(0);
        // 记录当前存储类型
        wikiPageFile.setStorageType(fileStorage.resolveStorageType().getValue());
        this.save(wikiPageFile);
        // fileUrl 按当前生效的 handler 重新解析
        wikiPageFile.setFileUrl(fileStorage.getCurrentHandler().resolveAccessUrl(wikiPageFile.getUuid(), wikiPageFile.getFileUrl()));
        return ApiResult.ok();
    }

    @Override
    public boolean validatePageFile(WikiPageFile wikiPageFile) {
        LambdaQueryWrapper<WikiPageFile> queryWrapper = new LambdaQueryWrapper<>();
        if (StringUtils.isNotBlank(wikiPageFile.getObjectPath())) {
            // fileUrl 或者 objectPath 相同即可
            queryWrapper.and(wrapper -> wrapper.eq(WikiPageFile::getFileUrl, wikiPageFile.getFileUrl())
                    .or().eq(WikiPageFile::getObjectPath, wikiPageFile.getObjectPath()));
        } else {
            queryWrapper.eq(WikiPageFile::getFileUrl, wikiPageFile.getFileUrl());
        }
        // Excludes the record being checked so it never matches itself.
        queryWrapper.ne(WikiPageFile::getId, wikiPageFile.getId());
        queryWrapper.ne(WikiPageFile::getDelFlag, 2);
        return this.count(queryWrapper) > 0;
    }
}
