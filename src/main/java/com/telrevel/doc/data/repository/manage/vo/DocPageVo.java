/*
 * Serializable Lombok data holder for one segment, keyed by kbId, docId and segmentId, carrying
 * its content and a score.
 */
package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 段落vo
 *
 */
@Data
public class DocPageVo implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable after recompiling.
	 */
	private static final long serialVersionUID = 1L;
	private Long kbId;
	private Long docId;
	private Long segmentId;
	private String extraInfo;
	private String content;
	private Float score;
}
