/*
 * Space and page roles with numeric codes 2 to 6, plus fixed code lists that group roles for
 * access checks.
 */
package com.telrevel.doc.commerce;

import java.util.Arrays;
import java.util.List;

public class Roles {
	public enum Role2{
		SPACE_MANAGE(2, "空间管理员"),
		SPACE_EDITOR(3, "空间协作者"),
		SPACE_VIEWER(4, "空间查看者"),
		PAGE_EDITOR(5, "页面协作者"),
		PAGE_VIEWER(6, "页面查看者"),
		;

		/**
		 * These lists read .code in static initialisers, which works because the enum constants
		 * are constructed first; Arrays.asList gives fixed-size lists, so add or remove throws
		 * UnsupportedOperationException.
		 */
		public static final List<Integer> spaceAccess = Arrays.asList(
				Role2.SPACE_MANAGE.code,
				Role2.SPACE_EDITOR.code,
				Role2.SPACE_VIEWER.code
		);
		public static final List<Integer> spaceEdit = Arrays.asList(
				Role2.SPACE_MANAGE.code,
				Role2.SPACE_EDITOR.code
		);
		public static final List<Integer> spaceAndPageEdit = Arrays.asList(
				Role2.SPACE_MANAGE.code,
				Role2.SPACE_EDITOR.code,
				Role2.PAGE_EDITOR.code
		);
		public static final List<Integer> pageEdit = Arrays.asList(
				Role2.PAGE_EDITOR.code,
				Role2.PAGE_VIEWER.code
		);
		/**
		 * Holds all five codes, space and page editors listed before the viewers rather than in
		 * declaration order.
		 */
		public static final List<Integer> allAccess = Arrays.asList(
				Role2.SPACE_MANAGE.code,
				Role2.SPACE_EDITOR.code,
				Role2.PAGE_EDITOR.code,
				Role2.SPACE_VIEWER.code,
				Role2.PAGE_VIEWER.code
		);

		public static Role2[] getAll(){
			return values().clone();
		}

		public static Role2 fromName(String name) {
			return Enum.valueOf(Role2.class, name);
		}

		/**
		 * Codes start at 2, so nothing in this enum uses 1.
		 */
		private final int code;
		private final String desc;

		private Role2(int code, String desc) {
			this.code = code;
			this.desc = desc;
		}

		public int getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}
	}
}
