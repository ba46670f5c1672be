/*
 * A Lombok @Data bean carrying one Integer page type, which is null until set.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class RecentlyPageListParam {
    private Integer pageType;
}
