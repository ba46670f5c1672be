/*
 * Holds a space's share settings as a serializable bean; Lombok @Data generates accessors, equals,
 * hashCode and toString, with no logic of its own.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 空间分享设置
 *
 */
@Data
public class SpaceShareVo implements Serializable {
    private String uuid;
    private String visitDomain;
    private String fsVisitDomain;
    private Integer openDoc;
    private Integer openByIntegrate;
    private Integer shareEnablePassword;
    private String sharePassword;
    private String sharePasswordTips;
    private Integer shareEnableProbation;
    private String shareProbationIds;
    private Integer shareEnablePayment;
    /**
     * Long holds whole numbers only, so the price carries no fractional part here.
     */
    private Long sharePrice;
    private Integer shareSingleVisit;
    private Integer shareAllowUseNum;
    private Integer shareExpiryDay;
    private String shareDisplay;
    private String statisticsKey;
}
