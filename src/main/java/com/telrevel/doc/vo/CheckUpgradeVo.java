/*
 * Carries upgrade-check results as a Lombok @Data bean; upgradeExpired is a primitive, so it
 * defaults to false.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.util.Date;

@Data
public class CheckUpgradeVo {
	private String lastVersion;
	private String downloadUrl;
	private String fileSha256;
	private String upgradeDesc;
	private Date upgradeDate;
	private boolean upgradeExpired;
}
