/*
 * Maps one row of wiki_page_file to a MyBatis-Plus entity describing one stored file of a page. It
 * holds the name, size, url, object path, storage type and origin, plus creator and updater fields
 * and chained Lombok setters.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

@Data
@Accessors(chain = true)
@TableName("wiki_page_file")
public class WikiPageFile implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Long dataId;

    private Integer delFlag;

    private Integer downloadNum;

    private String fileName;

    private Integer fileOrigin;

    private Long fileSize;

    /**
     * This is a raw Integer, so turning it into a FileSource means matching against getSource().
     * Nothing in the type rules out values other than 1, 2 and 3, or null.
     */
    private Integer fileSource;

    private String fileUrl;

    private Long integrateId;

    private String objectPath;

    private Long pageId;

    private Long spaceId;

    private Integer storageType;

    private Date updateTime;

    private Long updateUserId;

    private String updateUserName;

    private String uuid;
}
