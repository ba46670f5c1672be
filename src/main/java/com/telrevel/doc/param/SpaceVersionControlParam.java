/*
 * Groups sourceId, sourceType, sourceUuid and versionControl with Lombok-generated accessors.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SpaceVersionControlParam {

	private Long sourceId;
	private Integer sourceType;
	private String sourceUuid;
	private Integer versionControl;

}
