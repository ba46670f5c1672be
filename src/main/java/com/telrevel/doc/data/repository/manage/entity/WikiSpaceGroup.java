/*
 * Stores one wiki space group, mapped by MyBatis-Plus to wiki_space_group. A group has a name, a
 * seqNo for ordering, audit fields for creation and last change, and a yn status code. The class
 * holds data only, and its setters return this so a row can be built in one chain.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Wiki空间分组
 * </p>
 *
 */
@TableName("wiki_space_group")
public class WikiSpaceGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The database generates this key on insert, so it stays null on a new group until it is
     * saved.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 标签名称
    private String groupName;

    // 显示排序号(用于树形结构排序)
    private Integer seqNo;

    // 创建时间
    private Date created;

    // 创建人ID
    private Long createUserId;

    // 创建人
    private String createUser;

    // 最后更新时间
    private Date modified;

    // 最后更新人ID
    private Long modifyUserId;

    // 最后更新人
    private String modifyUser;

    // 状态(0无效,1有效)
    private Integer yn;

    public Long getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * seqNo is a boxed Integer, so a group without one holds null; this class applies no default
     * and does no ordering.
     */
    public Integer getSeqNo() {
        return seqNo;
    }

    public Date getCreated() {
        return created;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public String getCreateUser() {
        return createUser;
    }

    public Date getModified() {
        return modified;
    }

    public Long getModifyUserId() {
        return modifyUserId;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public Integer getYn() {
        return yn;
    }

    public WikiSpaceGroup setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiSpaceGroup setGroupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public WikiSpaceGroup setSeqNo(Integer seqNo) {
        this.seqNo = seqNo;
        return this;
    }

    public WikiSpaceGroup setCreated(Date created) {
        this.created = created;
        return this;
    }

    public WikiSpaceGroup setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public WikiSpaceGroup setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public WikiSpaceGroup setModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public WikiSpaceGroup setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }

    public WikiSpaceGroup setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    /**
     * Stored as given, with no check against the 0 and 1 status codes and no helper that
     * interprets them.
     */
    public WikiSpaceGroup setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
