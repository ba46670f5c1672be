/*
 * Flattens a page into a display object, built either from a live page record (full or reduced) or
 * from a stored version record. Fields that no constructor fills, such as spaceName, favorite,
 * spaceUuid, canEdit, canCreate and children, stay null until callers set them through the
 * Lombok-generated setters. The children list lets callers nest views into a tree.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@Data
@NoArgsConstructor
public class WikiPageVo {
    private Long id;
    private Long spaceId;
	private String spaceName;
	private String name;
	private Long parentId;
	private Integer nodeType;
	private Integer zanNum;
	private Integer editType;
	private Integer favorite;
	private Long createUserId;
	private String createUserName;
	private Date createTime;
	private Long updateUserId;
	private String updateUserName;
	private Date updateTime;
	private Integer delFlag;
	private Integer viewNum;
	private Integer seqNo;
	private Integer editorType;
	private Integer shareFlag;
	private Date shareExpirationDate;
	private String uuid;
	private String spaceUuid;
	private String sharePassword;
	private String fileExtension;
	private Integer shareIncludeChildren;
	private Boolean canEdit;
	private Boolean canCreate;

	/**
	 * No constructor fills this, so it stays null until a caller attaches child views.
	 */
	private List<WikiPageVo> children;

	/**
	 * Only id and name are set and every other field stays null, which gives a minimal placeholder
	 * entry.
	 */
	public WikiPageVo(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public WikiPageVo(WikiPage wikiPage) {
		// Passing false selects the full copy, including creator, updater, uuid and share
		// settings.
		this(wikiPage, false);
	}

    public WikiPageVo(WikiPage wikiPage, boolean simple) {
        this.id = wikiPage.getId();
        this.spaceId = wikiPage.getSpaceId();
        this.name = wikiPage.getName();
        this.parentId = wikiPage.getParentId();
        this.nodeType = wikiPage.getNodeType();
        this.editType = wikiPage.getEditType();
        this.delFlag = wikiPage.getDelFlag();
        this.viewNum = wikiPage.getViewNum();
        this.seqNo = wikiPage.getSeqNo();
        this.editorType = wikiPage.getEditorType();
        this.createTime = wikiPage.getCreateTime();
        this.updateTime = wikiPage.getUpdateTime();
        this.fileExtension = wikiPage.getFileExtension();
        // With simple true, only the thirteen fields above are copied, and the like count, user
        // ids and names, uuid and all share fields, including sharePassword, remain null.
        if (!simple) {
            this.zanNum = wikiPage.getZanNum();
            this.createUserId = wikiPage.getCreateUserId();
            this.createUserName = wikiPage.getCreateUserName();
            this.updateUserId = wikiPage.getUpdateUserId();
            this.updateUserName = wikiPage.getUpdateUserName();
            this.uuid = wikiPage.getUuid();
            this.shareFlag = wikiPage.getShareFlag();
            this.sharePassword = wikiPage.getSharePassword();
            this.shareExpirationDate = wikiPage.getShareExpirationDate();
            this.shareIncludeChildren = wikiPage.getShareIncludeChildren();
        }
    }

    /**
     * The id is taken from the version's pageId, so the view identifies the page rather than the
     * version row. The created and modified values map to createTime and updateTime, while
     * nodeType, delFlag and the user and share fields stay null.
     */
    public WikiPageVo(WikiPageVersion wikiPageVersion) {
        this.id = wikiPageVersion.getPageId();
        this.spaceId = wikiPageVersion.getSpaceId();
        this.name = wikiPageVersion.getName();
        this.parentId = wikiPageVersion.getParentId();
        this.seqNo = wikiPageVersion.getSeqNo();
        this.editorType = wikiPageVersion.getEditorType();
        this.createTime = wikiPageVersion.getCreated();
        this.updateTime = wikiPageVersion.getModified();
        this.fileExtension = wikiPageVersion.getFileExtension();
    }

}
