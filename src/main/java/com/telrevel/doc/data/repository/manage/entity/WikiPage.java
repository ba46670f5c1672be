/*
 * Maps one row of wiki_page to a MyBatis-Plus entity with Lombok accessors and chained setters.
 * Besides the columns it has one derived check, isRemoved, built on delFlag, which the fastjson2
 * and Jackson annotations keep out of JSON output.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.alibaba.fastjson2.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

@Data
@Accessors(chain = true)
@TableName("wiki_page")
public class WikiPage implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String aiPageId;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Integer delFlag;

    private Integer editType;

    private Integer editorType;

    private String fileExtension;

    private Long fromPageId;

    private String name;

    private Integer nodeType;

    private Long parentId;

    private Long quotePageId;

    private Integer releaseStatus;

    /**
     * This is the position among siblings with the same spaceId and parentId. WikiPageMapper's
     * updateAfterSeq and getLastSeq shift and read it, counting only rows with del_flag 0.
     */
    private Integer seqNo;

    private Date shareExpirationDate;

    private Integer shareFlag;

    private Integer shareIncludeChildren;

    private String sharePassword;

    private Long spaceId;

    private Date updateTime;

    private Long updateUserId;

    private String updateUserName;

    private String uuid;

    /**
     * WikiPageMapper.addViewNum increments this in SQL, so an already loaded entity does not see
     * later increments.
     */
    private Integer viewNum;

    private Integer zanNum;

    /**
     * Derived, not a column: anything but delFlag 0 (1 in the recycle bin, 2 deleted for good, null) counts as removed.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isRemoved() {
        // Objects.equals is used instead of delFlag == 0 so that a null is never unboxed and
        // cannot throw. For example, delFlag 1 is not equal to 0, so the method returns true.
        return !Objects.equals(delFlag, 0);
    }
}
