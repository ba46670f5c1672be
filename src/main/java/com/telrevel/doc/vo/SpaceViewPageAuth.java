/*
 * Describes which pages of a space a user may view. The static factories build one of three
 * shapes: no access, full access, or an explicit list of page ids.
 */
package com.telrevel.doc.vo;

import lombok.Data;

import java.util.List;

/**
 * 空间页面权限（视图）
 *
 */
@Data
public class SpaceViewPageAuth {
	// 有权限的页面ID列表
	private List<Long> pageIdList;
	// 没有权限
	private boolean noAuth;
	// 拥有全部权限
	private boolean haveAllAuth;

	public static SpaceViewPageAuth noAuth() {
		SpaceViewPageAuth spaceViewPageAuth = new SpaceViewPageAuth();
		spaceViewPageAuth.setNoAuth(true);
		return spaceViewPageAuth;
	}

	public static SpaceViewPageAuth allAuth() {
		SpaceViewPageAuth spaceViewPageAuth = new SpaceViewPageAuth();
		spaceViewPageAuth.setHaveAllAuth(true);
		return spaceViewPageAuth;
	}

	/**
	 * Both flags stay false here, so readers should check noAuth and haveAllAuth before using the
	 * list. A null or empty list is stored as given.
	 */
	public static SpaceViewPageAuth auth(List<Long> pageIdList) {
		SpaceViewPageAuth spaceViewPageAuth = new SpaceViewPageAuth();
		spaceViewPageAuth.setPageIdList(pageIdList);
		return spaceViewPageAuth;
	}
}
