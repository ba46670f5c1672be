/*
 * Turns a stored wiki page attachment entity into a serializable view for display. It copies the
 * entity's fields, gets an access URL from the storage handler chosen by storage type, and formats
 * the creation time for display. Lombok @Data supplies the accessors. The constructor never sets
 * avatar, pageDelFlag or coverColorType, so they stay null until set through setters.
 */
package com.telrevel.doc.api.vo;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.storage.StorageRouter;

import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

@Data
public class WikiPageFileVo implements Serializable {

    private Long id;
    /**
     * 关联的文章ID
     */
    private Long pageId;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件地址
     */
    private String fileUrl;
    /**
     * 文件UUID
     */
    private String uuid;
    /**
     * 头像
     */
    private String avatar;
    /**
     * 创建人
     */
    private Long createUserId;
    /**
     * 创建人名称
     */
    private String createUserName;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 下载次数
     */
    private Integer downloadNum;
    /**
     * 文件大小
     */
    private Long fileSize;

    /**
     * 存储服务器类型
     */
    private Integer storageType;

    /**
     * 是否删除
     */
    private Integer delFlag;

    /**
     * 关联文章是否删除
     */
    private Integer pageDelFlag;
    /**
     * 文件key
     */
    private String objectPath;
    /**
     * 封面颜色
     */
    private Integer coverColorType;

    /**
     * wikiPageFile must not be null, since its getters are called directly.
     */
    public WikiPageFileVo(WikiPageFile wikiPageFile) {
        this.id = wikiPageFile.getId();
        this.fileName = wikiPageFile.getFileName();
        this.uuid = wikiPageFile.getUuid();
        this.delFlag = wikiPageFile.getDelFlag();
        this.pageId = wikiPageFile.getPageId();
        this.createUserId = wikiPageFile.getCreateUserId();
        this.createUserName = wikiPageFile.getCreateUserName();
        this.downloadNum = wikiPageFile.getDownloadNum();
        this.fileSize = wikiPageFile.getFileSize();
        this.storageType = wikiPageFile.getStorageType();
        // fileUrl holds whatever the handler resolves from the uuid and stored URL, which need not
        // equal the stored value.
        this.fileUrl = StorageRouter.getHandler(wikiPageFile.getStorageType()).resolveAccessUrl(wikiPageFile.getUuid(), wikiPageFile.getFileUrl());
        this.objectPath = wikiPageFile.getObjectPath();
        // The year check below compares against the server's current year at the moment of
        // conversion.
        DateTime time = DateTime.of((wikiPageFile.getCreateTime()));
        // 当年的文件省略年份
        if (Objects.equals(time.getField(DateField.YEAR), DateTime.now().getField(DateField.YEAR))) {
            // Both patterns are looked up as localized messages, so the displayed format follows
            // the message bundle.
            this.createTime = time.toString(MessageUtil.getMessage(ErrorMessage.DATE_FORMAT_MM_DD_HH_MM));
        } else {
            // Files from any other year, earlier or later, get the full pattern with the year.
            this.createTime = time.toString(MessageUtil.getMessage(ErrorMessage.DATE_FORMAT_YYYY_MM_DD_HH_MM));
        }
    }
}
