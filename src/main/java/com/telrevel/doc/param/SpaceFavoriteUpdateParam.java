/*
 * A Lombok @Data bean pairing a space id with an Integer delFlag.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class SpaceFavoriteUpdateParam {
    private Long spaceId;
    private Integer delFlag;
}
