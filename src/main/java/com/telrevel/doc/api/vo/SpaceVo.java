/*
 * Builds the space list view from a WikiSpace by copying every field the view shares with the
 * entity. favorite, favoriteTime, isManager and isEditor are not read from the entity. They keep
 * their defaults (0, 0, null, null) until the caller sets them.
 */
package com.telrevel.doc.api.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiSpace;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * 空间列表VO
 */
@Data
@NoArgsConstructor
public class SpaceVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String uuid;
	private String name;
	private Integer type;
	private Long groupId;
	private Integer seqNo;
	private Integer delFlag;
	private Integer editType;
	private String logoUrl;
	private String coverUrl;
	private String spaceExplain;
	private Integer openDoc;
	private Integer versionControl;
	private Integer annexOpenType;
	private Integer copyControl;
	private Integer copyControlLine;
	private Integer newPagePosition;
	private Integer viewerAllowedExport;
	private Integer releaseControl;
	private Integer aiSyncEnable;
	private Long createUserId;
	private String createUserName;
	private Date createTime;
	private Date modified;
	// 是否收藏
	private int favorite;
	// 收藏时间
	private long favoriteTime;
	// 是否管理员
	private Boolean isManager;
	// 是否可编辑
	private Boolean isEditor;

	/**
	 * Every getter result is stored as is, so null entity fields stay null in the view. wikiSpace
	 * itself must not be null.
	 */
	public SpaceVo(WikiSpace wikiSpace) {
		this.id = wikiSpace.getId();
		this.uuid = wikiSpace.getUuid();
		this.name = wikiSpace.getName();
		this.type = wikiSpace.getType();
		this.groupId = wikiSpace.getGroupId();
		this.seqNo = wikiSpace.getSeqNo();
		this.delFlag = wikiSpace.getDelFlag();
		this.editType = wikiSpace.getEditType();
		this.logoUrl = wikiSpace.getLogoUrl();
		this.coverUrl = wikiSpace.getCoverUrl();
		this.spaceExplain = wikiSpace.getSpaceExplain();
		this.openDoc = wikiSpace.getOpenDoc();
		this.versionControl = wikiSpace.getVersionControl();
		this.annexOpenType = wikiSpace.getAnnexOpenType();
		this.copyControl = wikiSpace.getCopyControl();
		this.copyControlLine = wikiSpace.getCopyControlLine();
		this.newPagePosition = wikiSpace.getNewPagePosition();
		this.viewerAllowedExport = wikiSpace.getViewerAllowedExport();
		this.releaseControl = wikiSpace.getReleaseControl();
		this.aiSyncEnable = wikiSpace.getAiSyncEnable();
		this.createUserId = wikiSpace.getCreateUserId();
		this.createUserName = wikiSpace.getCreateUserName();
		this.createTime = wikiSpace.getCreateTime();
		this.modified = wikiSpace.getModified();
	}
}
