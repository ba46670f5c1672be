/*
 * Filters for querying page view logs by space, page, time window, view source and viewer.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * wiki页面浏览日志查询参数
 *
 */
@Data
public class PageViewLogListParam implements Serializable {
    /**
     * A fixed serial version keeps serialized forms compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 空间id
     */
    private Long spaceId;

    /**
     * 页面id
     */
    private Long pageId;

    /**
     * 浏览日期-开始时间
     */
    private Date startTime;

    /**
     * 浏览日期-结束时间
     */
    private Date endTime;

    /**
     * 浏览来源
     */
    private Integer viewSource;

    /**
     * 浏览人
     */
    private String viewUserId;
}
