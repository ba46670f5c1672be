/*
 * Describes a shared wiki space with its name, images, explanation, integer settings for
 * documents, versions, copying and AI sync, and a list of API environments.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Equality and hashing compare every non-static field, envList included.
 */
@EqualsAndHashCode
@Data
@ToString
public class ShareWikiSpaceVo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String name;
	private String logoUrl;
	private String coverUrl;
	private String spaceExplain;
	private Integer openDoc;
	private String uuid;
	private String statisticsKey;
	private Integer versionControl;
	private String shareDisplay;
	private Integer copyControl;
	private Integer copyControlLine;
	private String globalVariables;
	private Integer aiSyncEnable;
	private List<ApiEnvironmentVo> envList;
}
