/*
 * Mirrors a Feishu organization into the local department and user tables. The async entry point
 * seeds a cached progress record and installs the caller into UserContext, then clears both in
 * finally. syncDepartments gets a tenant token and maps the active local departments by external
 * id. It then walks the tree from root "0", inserting or updating each child with its position,
 * paging in its users and descending into its children. Both department and user listings page
 * through page_token by recursion. No visited set is kept, so a department is processed once per
 * time it is listed.
 */
package com.telrevel.doc.sync;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.mapper.DepartmentMapper;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SyncExternalDeptStatus;
import com.telrevel.doc.weixin.model.DepartmentResponse;
import com.telrevel.doc.weixin.model.DepartmentUserResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 飞书部门同步
 */
@Service
public class FeishuDeptSync {
	private static Logger logger = LoggerFactory.getLogger(FeishuDeptSync.class);

	@Resource
	DepartmentService departmentService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	DepartmentMapper departmentMapper;
	@Resource
	UserDepartmentService userDepartmentService;

	/**
	 * Runs on Spring's async executor; the caller's identity is passed in and installed here, and
	 * the cached progress key is removed in finally whether or not the sync succeeds.
	 */
	@Async
	public void syncFeishu(DocUserDetails user, SyncExternalParam param) {
		try {
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", new SyncExternalDeptStatus());
			UserContext.setCurrentUser(user.getAccessToken(), user);
			syncDepartments(param);
			logger.info("同步飞书部门完成");
		} catch (Exception e) {
			// Any failure, including a token or department-listing error, ends up here and is only
			// logged.
			logger.error("同步飞书部门异常", e);
		} finally {
			UserContext.clean();
			CacheHelper.remove("SYNC_EXTERNAL_DEPT_STATUS");
		}
	}

	/**
	 * 开始同步部门和用户数据
	 *
	 */
	public void syncDepartments(SyncExternalParam param) {
		// 获取飞书访问令牌
		String accessToken = fetchTenantAccessToken(param);
		// 获取已存在的部门列表
		LambdaQueryWrapper<Department> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(Department::getYn, 1);
		// Only active (yn = 1) rows can be matched. When two active rows share an external id, the
		// first one wins instead of toMap throwing on the duplicate key.
		Map<String, Department> existingDepartments = departmentService.list(queryWrapper)
				.stream()
				.collect(Collectors.toMap(Department::getExternalId, Function.identity(), (a, b) -> a));

		// 递归同步部门树
		syncDepartmentTree(accessToken, "0", 0L, param.getInitialPassword(), "", existingDepartments);
	}

	/**
	 * 获取飞书访问令牌
	 *
	 */
	private String fetchTenantAccessToken(SyncExternalParam param) {
		// Credentials are posted as JSON; the token comes from tenant_access_token.
		String tokenUrl = "https://open.feishu.cn/open-apis/auth/v3/tenant_access_token/internal";
		JSONObject body = new JSONObject()
				.fluentPut("app_id", param.getAppKey())
				.fluentPut("app_secret", param.getAppSecret());
		HttpRequest request = HttpRequest.post(tokenUrl).body(body.toJSONString())
				.header("Content-Type", "application/json").timeout(5000);
		String responseStr = request.execute().body();
		JSONObject response = JSON.parseObject(responseStr);
		// getString turns a numeric code 0 into "0", so a numeric success code passes, while a
		// missing code gives null and aborts the sync.
		if (!"0".equals(response.getString("code"))) {
			logger.error("feishu token获取失败：{}", responseStr);
			throw new RuntimeException("get feishu token failed.");
		}
		return response.getString("tenant_access_token");
	}

	/**
	 * 递归同步部门树
	 *
	 * @param accessToken        访问令牌
	 * @param feishuDepartmentId 部门ID
	 * @param localDepartmentId  上级部门ID
	 * @param initialPassword    初始密码
	 * @param pageToken          页码
	 * @param existingDepartments 已存在的部门列表
	 */
	private void syncDepartmentTree(String accessToken, String feishuDepartmentId, Long localDepartmentId, String initialPassword, String pageToken, Map<String, Department> existingDepartments) {
		// The department id goes into the path. form() on a GET makes Hutool append the body map
		// as query parameters, so requestBody travels in the URL rather than as a JSON body.
		String departmentUrl = String.format("https://open.feishu.cn/open-apis/contact/v3/departments/%s/children", feishuDepartmentId);
		JSONObject requestBody = new JSONObject()
				.fluentPut("department_id", feishuDepartmentId)
				.fluentPut("page_size", 50)
				.fluentPut("page_token", pageToken)
				.fluentPut("fetch_child", false)
				.fluentPut("user_id_type", "user_id")
				.fluentPut("department_id_type", "open_department_id");

		HttpRequest request = HttpUtil.createGet(departmentUrl).timeout(10000).header("Content-Type", "application/json; charset=utf-8")
				.header("Authorization", "Bearer " + accessToken).form(requestBody);
		String string = request.executeAsync().body();
		DepartmentResponse departmentResponse = JSON.parseObject(string, DepartmentResponse.class);
		// A failed listing throws, so the rest of the tree is abandoned. A failed user page, by
		// contrast, only skips that department's users.
		if (!departmentResponse.isSuccess()) {
			logger.error("获取飞书部门列表失败：{}", string);
			throw new RuntimeException("获取飞书部门列表失败");
		}
		// A null data block or an empty page is a leaf and returns before pagination and
		// updateChildrenSeq are reached.
		if (departmentResponse.getData() == null || CollectionUtils.isEmpty(departmentResponse.getData().getItems())) {
			return;
		}
		List<DepartmentResponse.DepartmentItem> departmentItemList = departmentResponse.getData().getItems();
		if (CollectionUtils.isEmpty(departmentItemList)) {
			logger.error("飞书部门列表为空");
			return;
		}

		// 保存进度
		SyncExternalDeptStatus statusCache = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
		if (statusCache != null) {
			// Adds this page's child count to the expected total, which grows as pages and levels
			// are discovered.
			statusCache.addDeptNum(departmentItemList.size());
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", statusCache);
		}
		// The 1-based order of the child within this page of the listing.
		int seq = 1;
		for (DepartmentResponse.DepartmentItem item : departmentItemList) {
			Department existingDept = existingDepartments.get(item.getOpen_department_id());
			// Shared by both branches. On update, only id, name, parent and seq are set, so the
			// default non-null update strategy keeps the stored external id and yn.
			Department newDept = new Department();
			if (existingDept == null) {
				newDept.setExternalId(item.getOpen_department_id());
				newDept.setDepartmentName(item.getName());
				newDept.setParentId(localDepartmentId);
				newDept.setSeqNo(seq);
				newDept.setYn(1);
				newDept.setCreateTime(new Date());
				// The generated id is written back into newDept, so newDept.getId() is valid below
				// as the parent id and binding target.
				departmentService.save(newDept);
			} else {
				newDept.setId(existingDept.getId());
				newDept.setDepartmentName(item.getName());
				newDept.setParentId(localDepartmentId);
				newDept.setSeqNo(seq);
				departmentService.updateById(newDept);
			}
			// 同步部门下用户
			syncUsers(accessToken, item.getOpen_department_id(), newDept.getId(), initialPassword, "");
			// The done counter is bumped once per department, after its users are stored, by
			// re-reading and re-putting the cached record.
			statusCache = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
			if (statusCache != null) {
				statusCache.addCurrentNum();
				CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", statusCache);
			}

			// 递归同步子部门
			syncDepartmentTree(accessToken, item.getOpen_department_id(), newDept.getId(), initialPassword, "", existingDepartments);
			seq++;
		}
		String nextPageToken = departmentResponse.getData().getPage_token();
		boolean hasMore = departmentResponse.getData().isHas_more();
		// The next page is requested only after every child on this page and its subtree are done,
		// and it keeps the same remote and local parent ids.
		if (hasMore && StringUtils.isNotBlank(nextPageToken)) {
			syncDepartmentTree(accessToken, feishuDepartmentId, localDepartmentId, initialPassword, nextPageToken, existingDepartments);
		}

		// Runs once per page call, after the recursive next-page call returns; for example, 120
		// children in pages of 50, 50 and 20 give three calls, the last page's first.
		departmentMapper.updateChildrenSeq(localDepartmentId);
	}

	/**
	 * 同步部门用户
	 *
	 * @param feishuDepartmentId 部门ID
	 * @param localDepartmentId  部门ID
	 * @param initialPassword    初始密码
	 * @param pageToken          页码
	 */
	private void syncUsers(String accessToken, String feishuDepartmentId, Long localDepartmentId, String initialPassword, String pageToken) {
		// The department to list is passed as a query parameter via form(), with 50 users per
		// page.
		String getUserUrl = "https://open.feishu.cn/open-apis/contact/v3/users/find_by_department";
		JSONObject requestBody = new JSONObject()
				.fluentPut("department_id", feishuDepartmentId)
				.fluentPut("page_size", 50)
				.fluentPut("page_token", pageToken)
				.fluentPut("fetch_child", false)
				.fluentPut("user_id_type", "user_id")
				.fluentPut("department_id_type", "open_department_id");

		HttpRequest request = HttpUtil.createGet(getUserUrl).timeout(10000).header("Content-Type", "application/json; charset=utf-8")
				.header("Authorization", "Bearer " + accessToken).form(requestBody);
		String userRes = request.executeAsync().body();
		DepartmentUserResponse userResponse = JSON.parseObject(userRes, DepartmentUserResponse.class);
		// A failed user page only stops this department's users; the tree walk carries on.
		if (!userResponse.isSuccess()) {
			logger.error("获取飞书部门用户列表失败：{}", userRes);
			return;
		}
		if (userResponse.getData() == null || CollectionUtils.isEmpty(userResponse.getData().getItems())) {
			return;
		}
		for (DepartmentUserResponse.DepartmentUserItem item : userResponse.getData().getItems()) {
			UserInfo userInfo = item.toUserInfo();
			// 通过userNo、邮箱、手机号匹配已存在用户信息
			UserInfo oldUser = userInfoService.authenticateUser(userInfo.getUserNo(), userInfo.getEmail(), userInfo.getPhone());
			if (oldUser != null) {
				// 存在用户更新机构绑定信息
				userInfo.setUserNo(null);
				userInfo.setId(oldUser.getId());
				userInfoService.updateById(userInfo);

				// oldUser's id equals userInfo's id here, so the binding targets the existing row.
				userDepartmentService.bindUserDepartment(oldUser.getId(), localDepartmentId);
			} else {
				// 未存在用户新建用户
				userInfo.setSex(2);
				userInfo.setDelFlag(0);
				userInfo.setCreationTime(new Date());
				userInfo.setPassword(SecurityUtil.md5Salt(initialPassword));
				userInfoService.save(userInfo);

				userDepartmentService.bindUserDepartment(userInfo.getId(), localDepartmentId);
			}
		}
		String nextPageToken = userResponse.getData().getPage_token();
		boolean hasMore = userResponse.getData().isHas_more();
		// One recursive call per page; it stops when has_more is false or the returned token is
		// blank.
		if (hasMore && StringUtils.isNotBlank(nextPageToken)) {
			syncUsers(accessToken, feishuDepartmentId, localDepartmentId, initialPassword, nextPageToken);
		}
	}
}
