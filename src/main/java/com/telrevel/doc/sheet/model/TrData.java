/*
 * Lombok bean with two nullable Integers, built either empty or with both values in the order a,
 * v.
 */
package com.telrevel.doc.sheet.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrData {
	private Integer a;
	private Integer v;
}
