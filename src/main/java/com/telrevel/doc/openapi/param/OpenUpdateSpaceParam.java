/*
 * Space settings from an open-API update request, mapped by toWikiSpace onto a new WikiSpace
 * entity. The mapping is one-to-one, except that the charge user becomes the entity's creator.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenUpdateSpaceParam extends BaseOpenParam {
	/**
	 * 空间ID
	 */
	private Long id;
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 类型，0文档空间，1项目管理空间
	 */
	private Integer type;
	/**
	 * 空间描述
	 */
	private String spaceExplain;
	/**
	 * UUID作为唯一编码，分享链接不暴露ID
	 */
	private String uuid;
	/**
	 * 空间所属的分组ID
	 */
	private Long groupId;
	/**
	 * 排序序号
	 */
	private Integer seqNo;
	/**
	 * 版本控制
	 */
	private Integer versionControl;
	/**
	 * 空间访客允许导出
	 */
	private Integer viewerAllowedExport;
	/**
	 * 可复制控制
	 */
	private Integer copyControl;
	/**
	 * 负责人ID，作为空间的创建人
	 */
	private Long chargeUserId;

	/**
	 * Fields that are null here stay null on the returned entity, and the inherited BaseOpenParam
	 * fields are not copied.
	 */
	public WikiSpace toWikiSpace() {
		WikiSpace wikiSpace = new WikiSpace();
		wikiSpace.setId(this.id);
		wikiSpace.setName(this.name);
		wikiSpace.setType(this.type);
		wikiSpace.setSpaceExplain(this.spaceExplain);
		wikiSpace.setUuid(this.uuid);
		wikiSpace.setGroupId(this.groupId);
		wikiSpace.setSeqNo(this.seqNo);
		wikiSpace.setVersionControl(this.versionControl);
		wikiSpace.setViewerAllowedExport(this.viewerAllowedExport);
		wikiSpace.setCopyControl(this.copyControl);
		// chargeUserId is written to createUserId, not to a field with its own name.
		wikiSpace.setCreateUserId(this.chargeUserId);
		return wikiSpace;
	}
}
