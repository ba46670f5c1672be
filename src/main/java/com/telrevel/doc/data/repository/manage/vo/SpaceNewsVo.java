/*
 * Holds one space page's metadata, counters and authorship for display, plus optional
 * search-result fields; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.telrevel.doc.data.repository.manage.vo;

import com.telrevel.doc.apiquery.SearchParagraph;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class SpaceNewsVo {
	// 空间的名字
	private String space;
	// 空间页面的UUID
	private String spacePageUuid;
	// 空间ID
	private Long spaceId;
	// 页面ID
	private Long pageId;
	// 点赞次数
	private Integer zanNum;
	// 浏览次数
	private Integer viewNum;
	// 编辑器类型
	private Integer editorType;
	// 创建人名字
	private String createUserName;
	// 更新人
	private String updateUserName;
	// 创建日期
	private Date createTime;
	// 更新日期
	private Date updateTime;
	// 空间名字
	private String spaceName;
	// 页面标题
	private String pageTitle;
	
	// 搜索结果相关字段
	private String previewContent;
	/**
	 * Paragraphs matched by a search; null until set.
	 */
	private List<SearchParagraph> paragraphList;
	/**
	 * Boxed Integer, so an unscored result holds null rather than zero.
	 */
	private Integer matchScore;
	private Integer continuousScore;
}
