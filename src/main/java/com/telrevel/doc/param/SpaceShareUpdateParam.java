/*
 * A serializable holder of share fields keyed by id, with getters, setters, equals, hashCode and
 * toString generated by Lombok @Data.
 */
package com.telrevel.doc.param;

import lombok.Data;

import java.io.Serializable;

@Data
public class SpaceShareUpdateParam implements Serializable {

	private Long id;
	/**
	 * The Integer options are boxed, so a value the caller leaves unset stays null instead of
	 * zero.
	 */
	private Integer openDoc;
	private String sharePassword;
	private String sharePasswordTips;
	private String visitDomain;
	private String fsVisitDomain;
	private Integer shareEnablePassword;
	private Integer shareEnableProbation;
	private String shareProbationIds;
	private String shareDisplay;
	private Integer shareEnablePayment;
	private Long sharePrice;
	private Integer shareSingleVisit;
	private Integer shareAllowUseNum;
	private Integer shareExpiryDay;
	private String statisticsKey;

}
