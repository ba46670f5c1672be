/*
 * Serializable value object holding content and extraInfo with id, kbId, docId and segmentId;
 * Lombok generates accessors and equality.
 */
package com.telrevel.doc.vector;

import java.io.Serializable;

import lombok.Data;

@Data
public class DocPage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long kbId;
    private Long docId;
    private Long segmentId;
    private String extraInfo;
    private String content;
}
