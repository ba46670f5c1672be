/*
 * Holds one point of an AI app's usage trend, keyed by the dt string.
 */
package com.telrevel.doc.vo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统计趋势
 */
@Data
@NoArgsConstructor
public class AiAppStatisticTrendVo {
    private String dt;
    // 活跃用户
    private Integer userNum;
    // 新增用户
    private Integer newUserNum;
    // 对话数
    private Integer questionNum;
    // 使用Token数
    private Long tokenNum;

    /**
     * Only dt is set here, and every count stays null until filled.
     */
    public AiAppStatisticTrendVo(String dt) {
        this.dt = dt;
    }

}
