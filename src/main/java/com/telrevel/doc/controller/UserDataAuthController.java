/*
 * Handles per-user data authorization for spaces and pages under /doc-wiki/user/data/auth, with
 * parallel space and page groups of list, update and delete endpoints. Both list endpoints call
 * listDataAuthItemsByRole and differ only in their arguments. The space list passes the request's
 * authType, third argument 1 and a null space id, while the page list passes a null authType,
 * third argument 2 and the request's spaceId. Every handler returns the service's Result directly.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.param.UserDataAuthListParam;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.vo.UserDataAuthVo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/user/data/auth")
public class UserDataAuthController {

	@Resource
	UserDataAuthService userDataAuthService;
	//用户空间列表
	@PostMapping(value = "/space/list")
	public Result<List<UserDataAuthVo>> spaceList(UserDataAuthListParam param) {
		// Space listing fixes the third argument at 1 and passes null for the space id, taking
		// only sysModuleId and authType from the request.
		return userDataAuthService.listDataAuthItemsByRole(param.getSysModuleId(), param.getAuthType(), 1, null);
	}
	//管理员的空间列表
	@PostMapping(value = "/space/manager")
	public Result<List<UserDataAuthVo>> spaceManager(UserDataAuthListParam param) {
		// Only sysModuleId is read, so any authType or spaceId sent with the request has no effect
		// here.
		return userDataAuthService.listDataAuthItemsByUser(param.getSysModuleId());
	}
	//更新空间权限
	@PostMapping(value = "/space/update")
	public Result<Object> spaceUpdate(UserDataAuthParam authParam) {
		// Space updates go through checkDataAuth with the whole bound UserDataAuthParam.
		return userDataAuthService.checkDataAuth(authParam);
	}
	//删除
	@PostMapping(value = "/space/delete")
	public Result<Object> spaceDelete(IdParam param) {
		// Only the id is taken from the request and given to revokeDataAuth.
		return userDataAuthService.revokeDataAuth(param.getId());
	}

	//展示页面权限 使用空间参数
	@PostMapping(value = "/page/list")
	public Result<List<UserDataAuthVo>> pageList(UserDataAuthListParam param) {
		// The same service method serves pages, with authType null, the third argument 2 and the
		// request's spaceId.
		return userDataAuthService.listDataAuthItemsByRole(param.getSysModuleId(), null, 2, param.getSpaceId());
	}
	//更新展示页面权限
	@PostMapping(value = "/page/update")
	public Result<Object> pageUpdate(UserDataAuthParam authParam) {
		// Page updates use modifyDataAuth rather than the checkDataAuth call made for spaces, with
		// the same parameter type.
		return userDataAuthService.modifyDataAuth(authParam);
	}
	//删除
	@PostMapping(value = "/page/delete")
	public Result<Object> pageDelete(IdParam param) {
		// The page id is passed to clearDataAuthCache, and its Result is returned as is.
		return userDataAuthService.clearDataAuthCache(param.getId());
	}

}
