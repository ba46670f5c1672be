/*
 * Mirrors a DingTalk organization into the local department and user tables. The async entry point
 * stores a fresh progress record in the cache and installs the caller into UserContext. It then
 * runs the sync and clears both in finally. syncDepartments gets an access token and maps the
 * active local departments by external id. It then walks the remote tree depth first, starting
 * from the root id "". Each listed child is inserted or updated with its 1-based position, its
 * users are paged in by syncUsers, and the progress counters are bumped before descending. A
 * shared set of visited DingTalk ids stops any department from being fetched twice.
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
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SyncExternalDeptStatus;
import com.telrevel.doc.weixin.model.DingdingDepartmentRes;
import com.telrevel.doc.weixin.model.DingdingDepartmentUserRes;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 钉钉组织同步
 */
@Service
public class DingTalkDeptSync {
	private static Logger logger = LoggerFactory.getLogger(DingTalkDeptSync.class);

	@Resource
	DepartmentService departmentService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	DepartmentMapper departmentMapper;
	@Resource
	UserDepartmentService userDepartmentService;

	/**
	 * Runs on Spring's async executor, so the caller returns at once; the caller's identity
	 * arrives as a parameter and is installed into UserContext here rather than taken from the
	 * calling request.
	 */
	@Async
	public void syncDingTalk(DocUserDetails user, SyncExternalParam param) {
		try {
			// Creates the progress record that syncDepartmentTree reads, updates and writes back
			// under the same key; it is removed in finally, so the key disappears whether the sync
			// ends normally or by exception.
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", new SyncExternalDeptStatus());
			UserContext.setCurrentUser(user.getAccessToken(), user);
			syncDepartments(param);
			logger.info("同步钉钉部门完成");
		} catch (Exception e) {
			// Exceptions are logged and swallowed; because the method is void and async, a failed
			// sync shows only in the log and in the progress key being removed.
			logger.error("同步钉钉部门异常", e);
		} finally {
			UserContext.clean();
			CacheHelper.remove("SYNC_EXTERNAL_DEPT_STATUS");
		}
	}

	/**
	 * 同步所有部门和用户数据
	 *
	 */
	public void syncDepartments(SyncExternalParam param) {
		// 获取钉钉访问令牌
		String accessToken = fetchAccessToken(param);
		// 获取已存在的部门列表
		LambdaQueryWrapper<Department> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(Department::getYn, 1);
		// Only rows with yn = 1 are matched, so a remote id whose local row is inactive gets a new
		// row. The merge function (a, b) -> a keeps the first row when two active rows share an
		// external id, instead of letting toMap throw.
		Map<String, Department> existingDepartments = departmentService.list(queryWrapper)
				.stream()
				.collect(Collectors.toMap(Department::getExternalId, Function.identity(), (a, b) -> a));
		// 检测部门树是否存在相同id的部门
		Set<String> departmentIdCache = new HashSet<>();

		// 递归同步部门树
		syncDepartmentTree(accessToken, "", 0L, param.getInitialPassword(), departmentIdCache, existingDepartments);
	}

	/**
	 * 获取钉钉访问令牌
	 *
	 */
	private String fetchAccessToken(SyncExternalParam param) {
		// The app key and secret travel as query parameters of a GET; the token is read from
		// access_token only when errcode is 0.
		String tokenUrl = "https://oapi.dingtalk.com/gettoken?appkey=" + param.getAppKey() + "&appsecret=" + param.getAppSecret();
		HttpRequest request = HttpRequest.get(tokenUrl)
				.header("Content-Type", "application/json").timeout(5000);
		String responseStr = request.execute().body();
		JSONObject response = JSON.parseObject(responseStr);
		// Objects.equals treats a missing errcode (null) as failure, so a body without that field
		// also aborts the sync.
		if (!Objects.equals(response.getInteger("errcode"), 0)) {
			logger.error("get dingding token failed. {}", responseStr);
			throw new RuntimeException("get dingding token failed.");
		}
		return response.getString("access_token");
	}

	/**
	 * 递归同步部门树
	 *
	 * @param accessToken        访问令牌
	 * @param feishuDepartmentId 部门ID
	 * @param localDepartmentId  上级部门ID
	 * @param initialPassword    初始密码
	 * @param cache              部门去重缓存
	 * @param existingDepartments 已存在的部门列表
	 */
	private void syncDepartmentTree(String accessToken, String feishuDepartmentId, Long localDepartmentId, String initialPassword, Set<String> cache, Map<String, Department> existingDepartments) {
		// 已处理过的部门直接跳过
		if (cache.contains(feishuDepartmentId)) {
			return;
		}
		cache.add(feishuDepartmentId);

		String departmentUrl = String.format("https://oapi.dingtalk.com/topapi/v2/department/listsub?access_token=%s", accessToken);
		JSONObject requestBody = new JSONObject().fluentPut("dept_id", feishuDepartmentId);

		HttpRequest request = HttpUtil.createPost(departmentUrl).timeout(10000)
				.body(requestBody.toJSONString());
		// body() reads the response here, so the call has finished before the JSON is parsed.
		String departmentRes = request.executeAsync().body();
		DingdingDepartmentRes departmentResponse = JSON.parseObject(departmentRes, DingdingDepartmentRes.class);
		// A failed department listing throws and aborts the whole remaining sync, whereas a failed
		// user listing only skips that department's users.
		if (!departmentResponse.isSuccess()) {
			logger.error("获取钉钉部门列表失败：{}", departmentRes);
			throw new RuntimeException("获取钉钉部门列表失败");
		}
		List<DingdingDepartmentRes.DingdingDepartment> departmentItemList = departmentResponse.getResult();
		// An empty listing marks a leaf; it returns before updateChildrenSeq, so that call runs
		// only for departments that have children.
		if (CollectionUtils.isEmpty(departmentItemList)) {
			logger.error("钉钉部门列表为空");
			return;
		}

		// 保存进度
		SyncExternalDeptStatus statusCache = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
		if (statusCache != null) {
			// Adds this level's child count to the expected total, so the total grows as the tree
			// is discovered rather than being known up front.
			statusCache.addDeptNum(departmentItemList.size());
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", statusCache);
		}
		// Position of the child within this listing, in the order DingTalk returns them; for
		// children A, B, C the seq values are 1, 2, 3, and A's whole subtree is synced before B.
		int seq = 1;
		for (DingdingDepartmentRes.DingdingDepartment item : departmentItemList) {
			Department existingDept = existingDepartments.get(item.getDept_id());
			// The same fresh object serves both branches. On update, only id, name, parent and seq
			// are set, so with MyBatis-Plus's default non-null update strategy the stored external
			// id and yn stay unchanged.
			Department newDept = new Department();
			if (existingDept == null) {
				newDept.setExternalId(item.getDept_id());
				newDept.setDepartmentName(item.getName());
				newDept.setParentId(localDepartmentId);
				newDept.setSeqNo(seq);
				newDept.setYn(1);
				newDept.setCreateTime(new Date());
				// MyBatis-Plus writes the generated key back into newDept on save, which makes
				// newDept.getId() usable as the local id for the user sync and the recursion
				// below.
				departmentService.save(newDept);
			} else {
				newDept.setId(existingDept.getId());
				newDept.setDepartmentName(item.getName());
				newDept.setParentId(localDepartmentId);
				newDept.setSeqNo(seq);
				departmentService.updateById(newDept);
			}
			// 同步部门下用户
			syncUsers(accessToken, item.getDept_id(), newDept.getId(), initialPassword, 0L);
			// The current counter is incremented once per department, after its users are stored;
			// the record is re-read and put back each time because the cache holds it by key.
			statusCache = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
			if (statusCache != null) {
				statusCache.addCurrentNum();
				CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", statusCache);
			}

			// 递归同步子部门
			syncDepartmentTree(accessToken, item.getDept_id(), newDept.getId(), initialPassword, cache, existingDepartments);
			seq++;
		}

		// Runs after every child and its whole subtree have been stored; for the top-level call,
		// localDepartmentId is 0L.
		departmentMapper.updateChildrenSeq(localDepartmentId);
	}

	/**
	 * 同步部门用户
	 *
	 * @param feishuDepartmentId 部门ID
	 * @param localDepartmentId  部门ID
	 * @param initialPassword    初始密码
	 * @param cursor             页码
	 */
	private void syncUsers(String accessToken, String feishuDepartmentId, Long localDepartmentId, String initialPassword, Long cursor) {
		String getUserUrl = String.format("https://oapi.dingtalk.com/topapi/v2/user/list?access_token=%s", accessToken);
		// Up to 100 users per page ordered by entry time; cursor is the paging position returned
		// by the previous page.
		JSONObject requestBody = new JSONObject()
				.fluentPut("size", 100)
				.fluentPut("cursor", cursor)
				.fluentPut("dept_id", feishuDepartmentId)
				.fluentPut("order_field", "entry_asc")
				.fluentPut("contain_access_limit", false);

		HttpRequest request = HttpUtil.createPost(getUserUrl).timeout(10000)
				.body(requestBody.toJSONString());
		String userRes = request.executeAsync().body();
		DingdingDepartmentUserRes userResponse = JSON.parseObject(userRes, DingdingDepartmentUserRes.class);
		// A failed or empty page only ends this department's user sync; the department itself
		// stays saved and the tree walk continues.
		if (!userResponse.isSuccess()) {
			logger.error("获取钉钉部门用户列表失败：{}", userRes);
			return;
		}
		if (userResponse.getResult() == null || CollectionUtils.isEmpty(userResponse.getResult().getList())) {
			return;
		}
		for (DingdingDepartmentUserRes.DepartmentUser item : userResponse.getResult().getList()) {
			UserInfo userInfo = item.toUserInfo();
			// 通过userNo、邮箱、手机号匹配已存在用户信息
			UserInfo oldUser = userInfoService.authenticateUser(userInfo.getUserNo(), userInfo.getEmail(), userInfo.getPhone());
			if (oldUser != null) {
				// 存在用户更新机构绑定信息
				userInfo.setUserNo(null);
				userInfo.setId(oldUser.getId());
				userInfo.setUserStatus(1);
				userInfoService.updateById(userInfo);

				userDepartmentService.bindUserDepartment(userInfo.getId(), localDepartmentId);
			} else {
				// 未存在用户新建用户
				userInfo.setSex(2);
				userInfo.setUserStatus(1);
				userInfo.setDelFlag(0);
				userInfo.setCreationTime(new Date());
				userInfo.setPassword(SecurityUtil.md5Salt(initialPassword));
				userInfoService.save(userInfo);

				userDepartmentService.bindUserDepartment(userInfo.getId(), localDepartmentId);
			}
		}
		Long nextCursor = userResponse.getResult().getNext_cursor();
		// Recurses once per page and stops when has_more is false or the next cursor is not above
		// 0; for example, 250 users take three calls of 100, 100 and 50.
		if (userResponse.getResult().isHas_more() && NumberHelper.greaterThan(nextCursor, 0L)) {
			syncUsers(accessToken, feishuDepartmentId, localDepartmentId, initialPassword, nextCursor);
		}
	}
}
