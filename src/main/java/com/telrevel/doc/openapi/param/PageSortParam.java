/*
 * Holds sort and paging input, where sorting applies only when both the column and the order are
 * non-blank.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 排序基础参数
 *
 */
@Data
public class PageSortParam {
    private String sortColumn;
    private String sortOrder;
    private Long pageNum;
    private Long pageSize;

    /**
     * 是否需要排序
     */
    public boolean isNeedOrderBy() {
        return StringUtils.isNoneBlank(sortOrder, sortColumn);
    }

    /**
     * 是否根据指定字段排序
     */
    public boolean isOrderBy(String column) {
        return StringUtils.equals(column, sortColumn);
    }

    /**
     * 是否升序
     */
    public boolean isSortAsc() {
        // Any other order value, including null or "descending", makes this false, so it reads as
        // not ascending.
        return StringUtils.equalsAny(sortOrder, "ascending", "ascend");
    }
}
