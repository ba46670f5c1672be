package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.UserDataAuth;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 空间页面权限
 *
 */
@Data
public class SpacePageAuth {
	// 页面ID对应的权限
	private Map<Long, UserDataAuth> pageAuthMap;
	// 空间权限列表
	private List<Integer> spaceAuthList;
	// 没有权限
	private boolean noAuth;
	// 拥有全部权限
	private boolean haveAllAuth;
}
