/*
 * Space kinds with a numeric code; the only constant, WIKI, has code 2, which setCode changes for
 * every holder of WIKI.
 */
package com.telrevel.doc.commerce;

/**
 * 空间类型
 */
public enum SpaceType {
	WIKI(2)
	;

	public static SpaceType[] getAll(){
		return values().clone();
	}

	public static SpaceType fromName(String name) {
		return Enum.valueOf(SpaceType.class, name);
	}

	private SpaceType(int Code) {
		this.code = Code;
	}

	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
