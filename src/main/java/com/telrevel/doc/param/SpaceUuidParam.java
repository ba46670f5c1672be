/*
 * Carries one String field, space, with Lombok-generated getter and setter.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * 文档目录UUID参数类
 */
@Data
public class SpaceUuidParam {

	private String space;

}
