/*
 * Holds an id, an IP address string and an md5 string.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class SharePasswordVo implements Serializable {
	private Long id;
	private String ip;
	private String md5;
}
