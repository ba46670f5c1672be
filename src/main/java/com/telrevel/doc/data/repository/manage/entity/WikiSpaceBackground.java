/*
 * Describes one background option for a wiki space, mapped by MyBatis-Plus to
 * wiki_space_background. configType selects between a gradient and an image, background holds the
 * value for that kind, and colorType marks the background as dark or light; tagName carries the
 * label that gradients use. The audit fields record who created the row and who last changed it,
 * and yn holds its status. Setters return this for chaining, and nothing here checks that the
 * fields agree with each other.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * 空间背景设置
 * </p>
 *
 */
@TableName("wiki_space_background")
public class WikiSpaceBackground implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Database-generated key (IdType.AUTO); it stays null until the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 背景名称，渐变背景会设置标签名
    private String tagName;

    // 1渐变背景，2图片背景
    private Integer configType;

    // 背景值
    private String background;

    // 颜色，是深色1还是浅色2
    private Integer colorType;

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

    public String getTagName() {
        return tagName;
    }

    /**
     * Only 1 and 2 are described for configType, but the Integer takes any value or null without a
     * check.
     */
    public Integer getConfigType() {
        return configType;
    }

    public String getBackground() {
        return background;
    }

    /**
     * Like configType, colorType is stored as given; nothing here checks it against the dark and
     * light codes.
     */
    public Integer getColorType() {
        return colorType;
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

    /**
     * Unlike WikiPageVersion, this class has no isRemoved helper, so it exposes only the raw
     * status code.
     */
    public Integer getYn() {
        return yn;
    }


    public WikiSpaceBackground setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiSpaceBackground setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    public WikiSpaceBackground setConfigType(Integer configType) {
        this.configType = configType;
        return this;
    }

    public WikiSpaceBackground setBackground(String background) {
        this.background = background;
        return this;
    }

    public WikiSpaceBackground setColorType(Integer colorType) {
        this.colorType = colorType;
        return this;
    }

    public WikiSpaceBackground setCreated(Date created) {
        this.created = created;
        return this;
    }

    public WikiSpaceBackground setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public WikiSpaceBackground setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public WikiSpaceBackground setModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public WikiSpaceBackground setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }

    public WikiSpaceBackground setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    public WikiSpaceBackground setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
