/*
 * Request to create a version of a space; toVersionControl builds a WikiVersionControl from the
 * space id and version name.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 创建版本
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpaceCreateVersionParam extends OpenQueryParam {
	/**
	 * 空间id
	 */
	private Long spaceId;
	/**
	 * 版本名称
	 */
	private String versionName;
	
	public WikiVersionControl toVersionControl() {
		WikiVersionControl versionControl = new WikiVersionControl();
		// Source type is fixed at 1 for every request, with spaceId stored as the source id.
		versionControl.setSourceType(1);
		versionControl.setSourceId(spaceId);
		versionControl.setVersionName(versionName);
		return versionControl;
	}
}
