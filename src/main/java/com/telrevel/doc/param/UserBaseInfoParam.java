/*
 * Holds one search string; Lombok @Data generates its getter and setter.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class UserBaseInfoParam {

	private String search;

}
