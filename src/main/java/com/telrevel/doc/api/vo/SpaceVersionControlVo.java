/*
 * Carries a source's version-control setting; Lombok @Data supplies all accessors.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

/**
 * 版本控制设置
 *
 */
@Data
public class SpaceVersionControlVo {
    private Long sourceId;
    private Integer sourceType;
    private Integer versionControl;
}
