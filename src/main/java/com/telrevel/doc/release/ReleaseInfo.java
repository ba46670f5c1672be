/*
 * Holds a version string and its release date as text, with Lombok-generated accessors and
 * constructors.
 */
package com.telrevel.doc.release;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 版本发布信息，releaseDate格式为yyyy-MM-dd
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReleaseInfo {
	private String version;
	private String releaseDate;
}
