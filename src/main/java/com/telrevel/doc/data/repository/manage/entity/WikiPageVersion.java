/*
 * Holds one stored snapshot of a wiki page, mapped by MyBatis-Plus to the wiki_page_version table.
 * Each snapshot has its own row id, separate from the pageId of the page it copies. The WikiPage
 * constructor takes the page's tree position, name, editor type and file extension. The caller
 * then fills in content, preview, search text, audit fields and yn with the setters. toWikiPage
 * goes the other way and rebuilds a WikiPage carrying the page id and metadata, and isRemoved
 * reads yn to decide whether the snapshot still counts as active.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.alibaba.fastjson2.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * <p>
 * 文档版本
 * </p>
 *
 */
@TableName("wiki_page_version")
public class WikiPageVersion implements Serializable {
    /**
     * A fixed serial version keeps the JVM from computing one from the class shape, so serialized
     * instances keep the same version number after fields change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The database assigns this key on insert (IdType.AUTO), so it stays null until the row is
     * saved; it identifies the version row, while pageId points back to the live page.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 版本ID
    private Long versionId;

    // 页面表主键ID
    private Long pageId;

    // 空间ID
    private Long spaceId;

    // 父页面ID
    private Long parentId;

    // 页面名称
    private String name;

    // 显示排序号(用于树形结构排序)
    private Integer seqNo;

    // 编辑器类型
    private Integer editorType;

    // 文档内容
    private String content;

    // 预览内容
    private String preview;

    // 搜索使用
    private String searchContent;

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

    // 附件类型名称，为空则表示网页
    private String fileExtension;


    /**
     * No-argument constructor for frameworks that create the entity reflectively, such as
     * MyBatis-Plus when it maps result rows; every field starts as null.
     */
    public WikiPageVersion() {
    }

    /**
     * Copies only the page's identity and layout fields, so content, preview, searchContent, the
     * audit fields, yn and versionId stay null and must be set afterwards. A null wikiPage throws
     * NullPointerException at the first getter.
     */
    public WikiPageVersion(WikiPage wikiPage) {
        this.pageId = wikiPage.getId();
        this.spaceId = wikiPage.getSpaceId();
        this.parentId = wikiPage.getParentId();
        this.name = wikiPage.getName();
        this.seqNo = wikiPage.getSeqNo();
        this.editorType = wikiPage.getEditorType();
        this.fileExtension = wikiPage.getFileExtension();
    }

    /**
     * Builds a new WikiPage from this snapshot and maps created, modified and the user fields onto
     * the page's create and update names. The page's id is taken from pageId, not from this row's
     * id, so the result refers to the live page. Content, preview, searchContent, yn and versionId
     * are not carried over.
     */
    public WikiPage toWikiPage() {
        WikiPage wikiPage = new WikiPage();
        wikiPage.setId(this.pageId);
        wikiPage.setSpaceId(this.spaceId);
        wikiPage.setParentId(this.parentId);
        wikiPage.setName(this.name);
        wikiPage.setSeqNo(this.seqNo);
        wikiPage.setEditorType(this.editorType);
        wikiPage.setCreateTime(this.created);
        wikiPage.setCreateUserId(this.createUserId);
        wikiPage.setCreateUserName(this.createUser);
        wikiPage.setUpdateTime(this.modified);
        wikiPage.setUpdateUserId(this.modifyUserId);
        wikiPage.setUpdateUserName(this.modifyUser);
        wikiPage.setFileExtension(this.fileExtension);
        return wikiPage;
    }

    /**
     * Kept out of fastjson2 output so the derived flag does not appear as an extra removed
     * property next to yn.
     */
    @JSONField(serialize = false)
    public boolean isRemoved() {
        // Any yn other than 1 counts as removed, including null: yn = 0 gives true, yn = 1 gives
        // false, and an unset yn also gives true.
        return !Objects.equals(yn, 1);
    }

    public Long getId() {
        return id;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getPageId() {
        return pageId;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public Integer getSeqNo() {
        return seqNo;
    }

    public Integer getEditorType() {
        return editorType;
    }

    public String getContent() {
        return content;
    }

    public String getPreview() {
        return preview;
    }

    public String getSearchContent() {
        return searchContent;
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

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Each setter returns this, so a snapshot can be built in one chain, for example new
     * WikiPageVersion(page).setContent(text).setYn(1).
     */
    public WikiPageVersion setId(Long id) {
        this.id = id;
        return this;
    }

    public WikiPageVersion setVersionId(Long versionId) {
        this.versionId = versionId;
        return this;
    }

    public WikiPageVersion setPageId(Long pageId) {
        this.pageId = pageId;
        return this;
    }

    public WikiPageVersion setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }

    public WikiPageVersion setParentId(Long parentId) {
        this.parentId = parentId;
        return this;
    }

    public WikiPageVersion setName(String name) {
        this.name = name;
        return this;
    }

    public WikiPageVersion setSeqNo(Integer seqNo) {
        this.seqNo = seqNo;
        return this;
    }

    public WikiPageVersion setEditorType(Integer editorType) {
        this.editorType = editorType;
        return this;
    }

    public WikiPageVersion setContent(String content) {
        this.content = content;
        return this;
    }

    public WikiPageVersion setPreview(String preview) {
        this.preview = preview;
        return this;
    }

    public WikiPageVersion setSearchContent(String searchContent) {
        this.searchContent = searchContent;
        return this;
    }

    public WikiPageVersion setCreated(Date created) {
        this.created = created;
        return this;
    }

    public WikiPageVersion setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public WikiPageVersion setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public WikiPageVersion setModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public WikiPageVersion setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }

    public WikiPageVersion setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    /**
     * isRemoved reads this field, so storing anything but 1 here, or leaving it null, makes the
     * version count as removed.
     */
    public WikiPageVersion setYn(Integer yn) {
        this.yn = yn;
        return this;
    }

    /**
     * The constructor copies fileExtension in from the page and toWikiPage copies it back out, so
     * a value set here reaches the rebuilt WikiPage.
     */
    public WikiPageVersion setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }
}
