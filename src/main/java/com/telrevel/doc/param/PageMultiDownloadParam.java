/*
 * Lombok data holder for a multi-page download: space, page selection and format fields.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class PageMultiDownloadParam {
    private Long spaceId;
    private String pageIds;
    private String pageList;
    private String mdType;
    private String richType;
    private String downloadType;
    private String fileType;
}
