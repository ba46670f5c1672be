/*
 * Exposes the open API under /openApi/v1: token login, user and department maintenance, and AI
 * chat and application queries. Most endpoints take a raw content string, turn it into a typed
 * parameter object with SecurityUtil.parseOpenApiParam, and hand it to one service call. Fourteen
 * of the fifteen endpoints carry @OpenApiAccess with their own ApiAction. The streaming chat
 * endpoint has no such annotation and checks its key, content and signature itself. Login ties the
 * services together: it looks the account up, runs the password login, applies the licensed user
 * limit, resets the user's state, and binds a DocUserDetails to a newly generated token in
 * UserContext.
 */
package com.telrevel.doc.auth.login;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.UserAuthService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.openapi.param.OpenUpdateUserDeptParam;
import com.telrevel.doc.openapi.param.OpenUserSearchParam;
import com.telrevel.doc.openapi.param.OpenUserUpdateParam;
import com.telrevel.doc.openapi.param.UserInfoParam;
import com.telrevel.doc.openapi.param.OpenDeptMoveParam;
import com.telrevel.doc.openapi.param.OpenDeptUpdateParam;
import com.telrevel.doc.openapi.param.OpenRemoveUserDeptParam;
import com.telrevel.doc.openapi.param.OpenLoginParam;
import com.telrevel.doc.openapi.param.AiAppCreateChatParam;
import com.telrevel.doc.vo.UserDepartmentVo;
import com.telrevel.doc.vo.OpenUserInfo;
import com.telrevel.doc.vo.SsoLoginResult;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.app.auth.PasswordLogin;
import com.telrevel.doc.ai.chat.AiChatService;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.ChatsSyncResult;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.enums.ApiAction;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.annotation.OpenApiAccess;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 开放接口控制器
 */
@RestController
@RequestMapping("/openApi/v1")
public class OpenApiController {
	
	@Resource
	private UserInfoService userInfoService;
	@Resource
	private UserAuthService userAuthService;
	/**
	 * Supplies the licensed user count that login checks; a null or non-positive value means no
	 * limit.
	 */
	@Resource
	private LicenseService systemAuthService;
	/**
	 * Runs the password login step inside the open login flow.
	 */
	@Resource
	private PasswordLogin telrevelLogin;
	@Resource
	AiChatService aiChatService;
	@Resource
	UserDepartmentService userDepartmentService;
	@Resource
	AiApplicationService aiApplicationService;
	@Resource
	DepartmentService departmentService;
	
	/**
	 * 登录，获取token用于访问系统接口
	 */
	@OpenApiAccess(action = ApiAction.LOGIN)
	@PostMapping("/login")
	public Result<Object> login(String content) {
		// The username from this parameter is used twice: once for the account lookup and once for
		// the login call.
		OpenLoginParam loginParam = SecurityUtil.parseOpenApiParam(content, OpenLoginParam.class);
		// 获取用户信息
		UserInfo userInfo = userInfoService.findUserByAccount(loginParam.getUsername());
		// An unknown account gets the same generic error as a failed password login, so the reply
		// does not reveal which check failed.
		if (userInfo == null) {
			return ApiResult.warn(ErrorMessage.USERNAME_OR_PASSWORD_ERROR);
		}
		userInfo.setPassword(SecurityUtil.md5Salt("open-login"));
		SsoLoginResult ssoLoginResult = telrevelLogin.login(userInfo, loginParam.getUsername(), "open-login");
		if (!ssoLoginResult.isSuccess()) {
			// The login result's message is read through getErrMsg, with
			// USERNAME_OR_PASSWORD_ERROR passed as the argument.
			return ApiResult.warn(ssoLoginResult.getErrMsg(ErrorMessage.USERNAME_OR_PASSWORD_ERROR));
		}
		// 有授权用户数限制时，用户必须在授权范围内
		Integer authUserNum = systemAuthService.getAuthUserNum();
		// The limit applies only for a positive count. With authUserNum null or 0 the whole block
		// is skipped, and removeUserTokenById is not called.
		if (authUserNum != null && authUserNum > 0) {
			// Asks the user service for the ids allowed under the licence for this count; a user
			// outside that set is refused with the 401 variant of the error.
			Set<Long> allowUserIds = userInfoService.listUserIdsByType(authUserNum);
			if (allowUserIds.contains(userInfo.getId())) {
				// An allowed user's id is passed to UserContext.removeUserTokenById before the new
				// token is bound further down.
				UserContext.removeUserTokenById(userInfo.getId());
			} else {
				return ApiResult.warn(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401);
			}
		}
		// 初始化用户错误次数以及锁定时间
		userInfoService.resetUserState(userInfo.getId());
		// 返回保存用户信息
		List authList = userAuthService.listUserAuthInfos(userInfo.getId());
		UserDepartmentVo deptInfo = userDepartmentService.loadUserDepartmentItem(userInfo.getId());
		// The session details combine three parts: the user row, the department item and the
		// authority list, all loaded by the same user id.
		DocUserDetails userDetails = new DocUserDetails(userInfo, deptInfo, authList);
		// 绑定token与用户信息
		String userToken = IdGenerator.generateId();
		UserContext.setCurrentUser(userToken, userDetails);
		return ApiResult.ok(userToken);
	}
	
	/**
	 * 查询用户
	 */
	@OpenApiAccess(action = ApiAction.SEARCH_USER)
	@PostMapping("/user/search")
	public Result<List<OpenUserInfo>> searchUser(String content) {
		OpenUserSearchParam loginParam = SecurityUtil.parseOpenApiParam(content, OpenUserSearchParam.class);
		// The whole search parameter goes straight to listUserItems, and the list it returns is
		// wrapped as the result data.
		return ApiResult.ok(userInfoService.listUserItems(loginParam));
	}
	
	/**
	 * 修改用户
	 */
	@OpenApiAccess(action = ApiAction.UPDATE_USER)
	@PostMapping("/user/update")
	public Result<UserInfo> updateUser(String content) {
		OpenUserUpdateParam userUpdateParam = SecurityUtil.parseOpenApiParam(content, OpenUserUpdateParam.class);
		UserInfoParam userInfoParam = userUpdateParam.toUserInfoParam();
		// The service's Result is returned as it is instead of being wrapped with ApiResult.ok.
		return userInfoService.queryUserInfo(userInfoParam);
	}
	
	/**
	 * 添加用户部门关系
	 */
	@OpenApiAccess(action = ApiAction.USER_ADD_DEPT)
	@PostMapping("/user/addDept")
	public Result<Object> changeAddDept(String content) {
		OpenUpdateUserDeptParam deptInfoItem = SecurityUtil.parseOpenApiParam(content, OpenUpdateUserDeptParam.class);
		List<Long> userIds = deptInfoItem.getUserIds();
		Long departmentId = deptInfoItem.getDepartmentId();
		// All listed user ids are assigned to the single given department in one service call.
		departmentService.assignDepartments(userIds, departmentId);
		return ApiResult.ok();
	}
	
	/**
	 * 移除用户部门关系
	 */
	@OpenApiAccess(action = ApiAction.USER_REMOVE_DEPT)
	@PostMapping("/user/removeDept")
	public Result<Object> removeUserDept(String content) {
		OpenRemoveUserDeptParam deptInfoItem = SecurityUtil.parseOpenApiParam(content, OpenRemoveUserDeptParam.class);
		Long userId = deptInfoItem.getUserId();
		Long departmentId = deptInfoItem.getDepartmentId();
		// Unlike addDept, this removes the link between one user and one department.
		userDepartmentService.unbindUserDepartment(userId, departmentId);
		return ApiResult.ok();
	}
	
	/**
	 * 部门列表
	 */
	@OpenApiAccess(action = ApiAction.DEPT_LIST)
	@PostMapping("/dept/list")
	public Result<Object> deptList() {
		// There is no content parameter, so nothing is parsed before listing.
		return ApiResult.ok(departmentService.listDepartmentVos());
	}
	
	/**
	 * 部门修改
	 */
	@OpenApiAccess(action = ApiAction.DEPT_UPDATE)
	@PostMapping("/dept/update")
	public Result<Object> deptUpdate(String content) {
		OpenDeptUpdateParam deptInfoItem = SecurityUtil.parseOpenApiParam(content, OpenDeptUpdateParam.class);
		// Converts the parameter into a department entity and returns what saveDepartment gives
		// back as the data.
		return ApiResult.ok(departmentService.saveDepartment(deptInfoItem.toDepartment()));
	}
	
	/**
	 * 部门删除
	 */
	@OpenApiAccess(action = ApiAction.DEPT_DELETE)
	@PostMapping("/dept/delete")
	public Result<Object> deptDelete(String content) {
		// Reuses the update parameter type, but only its id is read.
		OpenDeptUpdateParam deptInfoItem = SecurityUtil.parseOpenApiParam(content, OpenDeptUpdateParam.class);
		departmentService.deleteDepartment(deptInfoItem.getId());
		return ApiResult.ok();
	}
	
	/**
	 * 部门移动
	 */
	@OpenApiAccess(action = ApiAction.DEPT_MOVE)
	@PostMapping("/dept/move")
	public Result<Object> deptMove(String content) {
		OpenDeptMoveParam deptMoveItem = SecurityUtil.parseOpenApiParam(content, OpenDeptMoveParam.class);
		// Passes the moved department's id, the target id and the target type, in that order.
		departmentService.moveDepartment(deptMoveItem.getId(), deptMoveItem.getTargetId(), deptMoveItem.getTargetType());
		return ApiResult.ok();
	}
	
	/**
	 * 同步聊天
	 */
	@OpenApiAccess(action = ApiAction.AI_CHATS_SYNC)
	@PostMapping("/ai/chats/sync")
	public Result<ChatsSyncResult> aiChats(HttpServletRequest request, String content) {
		AiChatsStreamParam streamParam = SecurityUtil.parseOpenApiParam(content, AiChatsStreamParam.class);
		// Marks the request as coming from the open API and fills the token field from the
		// parameter's salt value before the chat service sees it.
		streamParam.setFromOpenApi(true);
		streamParam.setToken(streamParam.getSalt());
		// The chat service's Result is returned directly.
		return aiChatService.chatsSync(request, streamParam);
	}
	
	/**
	 * 流式聊天
	 */
	@PostMapping("/ai/chats/stream")
	public SseEmitter aiChatsStream(HttpServletRequest request, HttpServletResponse response, @RequestBody String paramJson) {
		// The event-stream content type is set first, before parsing or validation can throw.
		response.setContentType("text/event-stream");
		// With no @OpenApiAccess here, the JSON body is parsed by hand to get the fields the
		// access check needs.
		JSONObject jsonObject = JSON.parseObject(paramJson);
		String key = jsonObject.getString("key");
		String content = jsonObject.getString("content");
		String signature = jsonObject.getString("signature");
		String encrypt = jsonObject.getString("encrypt");
		// The encrypt field is used when signature is null, empty or whitespace. For example,
		// signature "" with encrypt "abc" gives "abc".
		signature = StringUtils.defaultIfBlank(signature, encrypt);
		ApiResult<Object> apiResult = SecurityUtil.validateOpenApiParam(key, content, signature, ApiAction.AI_CHATS_STREAM);
		if (!apiResult.isOk()) {
			// The return type is SseEmitter, so a failed check is reported by throwing
			// AssertionException with the validation message instead of returning a Result.
			throw new AssertionException(apiResult.getErrMsg());
		}
		// The content is parsed only after validation succeeds, and then goes through the same
		// preparation as the sync endpoint.
		AiChatsStreamParam streamParam = SecurityUtil.parseOpenApiParam(content, AiChatsStreamParam.class);
		streamParam.setFromOpenApi(true);
		streamParam.setToken(streamParam.getSalt());
		return aiChatService.chatsStream(request, streamParam);
	}
	
	/**
	 * 获取应用详情
	 */
	@OpenApiAccess(action = ApiAction.AI_APP_DETAIL)
	@PostMapping("/ai/app/detail")
	public Result<AiApplication> aiAppDetail(String content) {
		AiAppCreateChatParam streamParam = SecurityUtil.parseOpenApiParam(content, AiAppCreateChatParam.class);
		return ApiResult.ok(aiApplicationService.findAppByName(streamParam.getAppUuid()));
	}
	
	/**
	 * 应用聊天列表
	 */
	@OpenApiAccess(action = ApiAction.AI_APP_CHAT_LIST)
	@PostMapping("/ai/app/chatList")
	public Result<List<AiAppChat>> aiAppChatList(String content) {
		// The whole parsed parameter is passed to listChats, and the list it returns becomes the
		// result data.
		AiAppCreateChatParam streamParam = SecurityUtil.parseOpenApiParam(content, AiAppCreateChatParam.class);
		return ApiResult.ok(aiApplicationService.listChats(streamParam));
	}
	
	/**
	 * 应用聊天消息
	 */
	@OpenApiAccess(action = ApiAction.AI_APP_CHAT_MSG_LIST)
	@PostMapping("/ai/app/chatMsgList")
	public Result<List<AiAppChatMsg>> aiAppChatMsgList(String content) {
		// Uses the same parameter type as the other application endpoints and passes it whole to
		// listChatMessages.
		AiAppCreateChatParam streamParam = SecurityUtil.parseOpenApiParam(content, AiAppCreateChatParam.class);
		return ApiResult.ok(aiApplicationService.listChatMessages(streamParam));
	}
	
	/**
	 * 创建应用聊天
	 */
	@OpenApiAccess(action = ApiAction.AI_APP_CREATE_CHAT)
	@PostMapping("/ai/app/createChat")
	public Result<String> aiAppCreateChat(String content) {
		AiAppCreateChatParam streamParam = SecurityUtil.parseOpenApiParam(content, AiAppCreateChatParam.class);
		return ApiResult.ok(aiApplicationService.exportAppKey(streamParam));
	}
	
}
