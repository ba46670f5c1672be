/*
 * Copies the enterprise WeChat department list and each department's members into local
 * Department, UserInfo and user-department records over HTTP. The async entry point first puts a
 * progress status into CacheHelper and binds the caller in UserContext. The sync then fetches an
 * access token and builds a tree from the flat department list. It walks that tree depth-first,
 * saving each department, then its users, then its children. The shared status under
 * SYNC_EXTERNAL_DEPT_STATUS holds the total count and advances once per saved department; it is
 * removed and the context cleaned when the run ends, whether it failed or not.
 */
package com.telrevel.doc.sync;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.mapper.DepartmentMapper;
import com.telrevel.doc.weixin.model.WeixinDepartmentRes;
import com.telrevel.doc.weixin.model.WeixinDepartmentRes.WeixinDepartment;
import com.telrevel.doc.weixin.model.WeixinDepartmentUserRes;
import com.telrevel.doc.weixin.model.WeixinDepartmentUserRes.WeixinDepartmentUser;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SyncExternalDeptStatus;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class WxDepartmentSync {
	private static Logger logger = LoggerFactory.getLogger(WxDepartmentSync.class);
	@Resource
	DepartmentService departmentService;
	@Resource
	UserInfoService userInfoService;
	@Resource
	DepartmentMapper departmentMapper;
	@Resource
	UserDepartmentService userDepartmentService;
	
	/**
	 * Exceptions are logged here rather than thrown, so the caller learns of progress only through
	 * the cached status object.
	 */
	@Async
	public void syncDepartmentsAsync(DocUserDetails currentUser, SyncExternalParam syncExternalParam) {
		try {
			// The status must exist before the sync runs, because syncDepartmentList and
			// saveDepartmentTree update it only when they find it in the cache.
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", new SyncExternalDeptStatus());
			UserContext.setCurrentUser(currentUser.getAccessToken(), currentUser);
			syncDepartments(syncExternalParam);
			logger.info("同步微信部门完成");
		} catch (Exception e) {
			logger.error("同步微信部门异常", e);
		} finally {
			UserContext.clean();
			// Removing the status on both success and failure tells anyone polling the cache that
			// the run has ended.
			CacheHelper.remove("SYNC_EXTERNAL_DEPT_STATUS");
		}
	}
	
	public void syncDepartments(SyncExternalParam syncExternalParam) {
		String token = fetchAccessToken(syncExternalParam);
		this.syncDepartmentList(token, syncExternalParam.getInitialPassword());
	}
	
	private String fetchAccessToken(SyncExternalParam param) {
		String tokenUrl = String.format("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s",
				param.getWxCorpid(), param.getWxCorpsecret());
		String response = HttpUtil.get(tokenUrl, 5000);
		JSONObject tokenRes = JSON.parseObject(response);
		// errcode is compared as the string "0"; any other value, or a missing errcode, throws and
		// stops the whole sync.
		if (Objects.equals(tokenRes.getString("errcode"), "0")) {
			return tokenRes.getString("access_token");
		} else {
			logger.error("获取微信token失败：{}", response);
			throw new RuntimeException("获取微信token失败");
		}
	}
	
	private void syncDepartmentList(String tokenStr, String defaultPassword) {
		String departUrl = String.format("https://qyapi.weixin.qq.com/cgi-bin/department/list?access_token=%s",
				tokenStr);
		String departResponse = HttpUtil.get(departUrl, 10000);
		WeixinDepartmentRes departmentRes = JSON.parseObject(departResponse, WeixinDepartmentRes.class);
		if (!departmentRes.isSuccess()) {
			logger.error("获取微信部门列表失败：{}", departResponse);
			throw new RuntimeException("获取微信部门列表失败");
		}
		List<WeixinDepartment> departmentList = departmentRes.getDepartment();
		// An empty list ends the sync without touching local data.
		if (CollectionUtils.isEmpty(departmentList)) {
			logger.error("微信部门列表为空");
			return;
		}
		// 生成索引
		Map<String, WeixinDepartment> departmentIndexMap = departmentList.stream().collect(Collectors.toMap(WeixinDepartment::getId, Function.identity()));
		// 顶级节点
		Set<String> topNodeIds = departmentList.stream().filter(item -> StringUtils.isBlank(item.getParentid()) || Objects.equals(item.getParentid(), "0"))
				.collect(Collectors.toList())
				.stream().map(WeixinDepartment::getId).collect(Collectors.toSet());
		// If no department has a blank or "0" parent but some have parent "1", then "1" is treated
		// as the top node; otherwise the sync aborts.
		if (CollectionUtils.isEmpty(topNodeIds)) {
			if (departmentList.stream().anyMatch(item -> Objects.equals(item.getParentid(), "1"))) {
				topNodeIds.add("1");
			} else {
				logger.error("部门节点数据异常：{}", departResponse);
				throw new RuntimeException("微信部门根节点不存在，取消同步");
			}
		}
		SyncExternalDeptStatus syncExternalDeptStatus = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
		if (syncExternalDeptStatus != null) {
			// deptNum counts every listed department, including top nodes, which are never saved
			// themselves.
			syncExternalDeptStatus.setDeptNum(departmentList.size());
			CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", syncExternalDeptStatus);
		}
		List<WeixinDepartment> rootDepartmentList = new LinkedList<>();
		// 设置部门的子部门
		for (WeixinDepartment item : departmentList) {
			// Example: root id "1" with parent "0" gives topNodeIds {"1"}, so departments under
			// "1" become roots. The root itself has parent "0", which is missing from the index,
			// so it is skipped. Any department whose parent is not listed is dropped along with
			// its subtree.
			if (topNodeIds.contains(item.getParentid())) {
				rootDepartmentList.add(item);
			} else {
				WeixinDepartment parentItem = departmentIndexMap.get(item.getParentid());
				if (parentItem != null) {
					if (parentItem.getChildren() == null) {
						parentItem.setChildren(new LinkedList<>());
					}
					parentItem.getChildren().add(item);
				}
			}
		}
		// 现有部门数据
		LambdaQueryWrapper<Department> departmentQuery = new LambdaQueryWrapper<>();
		// Only active rows (Yn = 1) are matched; an inactive row with the same external id leads
		// to a new row being inserted.
		departmentQuery.eq(Department::getYn, 1);
		List<Department> departmentExistList = departmentService.list(departmentQuery);
		// Keyed by external id, keeping the first row when several share one.
		Map<String, Department> existDepartmentMap = departmentExistList.stream().collect(
				Collectors.toMap(Department::getExternalId,
						Function.identity(), (o1, o2) -> o1));
		// 保存部门树状结构的所有数据
		this.saveDepartmentTree(tokenStr, rootDepartmentList, existDepartmentMap, 0L, defaultPassword);
	}
	
	/**
	 * 保存部门树状结构的所有数据
	 */
	private void saveDepartmentTree(String tokenStr, List<WeixinDepartment> departmentList, Map<String, Department> existDepartmentMap, Long parentId, String initPassword) {
		// A null or empty children list ends this branch of the recursion.
		if (CollectionUtils.isEmpty(departmentList)) {
			return;
		}
		// Siblings get seq 9999, 10000, 10001 and so on, in list order. updateChildrenSeq then
		// runs once for the parent after all of them are saved.
		int seq = 9999;
		for (WeixinDepartment item : departmentList) {
			Department exitsItem = existDepartmentMap.get(item.getId());
			if (exitsItem == null) {
				exitsItem = new Department();
				exitsItem.setExternalId(item.getId());
				exitsItem.setDepartmentName(item.getName());
				exitsItem.setParentId(parentId);
				exitsItem.setSeqNo(seq);
				exitsItem.setYn(1);
				exitsItem.setCreateTime(new Date());
				// exitsItem's id is read afterwards as the local id for users and children, so
				// save must fill it in.
				departmentService.save(exitsItem);
			} else {
				// A fresh entity carries only id, name, parent and seq, so updateById leaves the
				// other columns unchanged.
				Department updateItem = new Department();
				updateItem.setId(exitsItem.getId());
				updateItem.setDepartmentName(item.getName());
				updateItem.setParentId(parentId);
				updateItem.setSeqNo(seq);
				departmentService.updateById(updateItem);
			}
			// 保存部门用户
			syncDepartmentUsers(tokenStr, item.getId(), exitsItem.getId(), initPassword);
			// 修改更新状态
			SyncExternalDeptStatus syncExternalDeptStatus = CacheHelper.get("SYNC_EXTERNAL_DEPT_STATUS", SyncExternalDeptStatus.class);
			if (syncExternalDeptStatus != null) {
				syncExternalDeptStatus.addCurrentNum();
				CacheHelper.put("SYNC_EXTERNAL_DEPT_STATUS", syncExternalDeptStatus);
			}
			// 保存子部门
			saveDepartmentTree(tokenStr, item.getChildren(), existDepartmentMap, exitsItem.getId(), initPassword);
			seq++;
		}
		departmentMapper.updateChildrenSeq(parentId);
	}
	
	/**
	 * 保存部门用户
	 */
	private void syncDepartmentUsers(String tokenStr, String externalId, Long id, String defaultPassword) {
		// 部门用户列表
		String userUrl = String.format("https://qyapi.weixin.qq.com/cgi-bin/user/list?access_token=%s&department_id=%s",
				tokenStr, externalId);
		String userResponse = HttpUtil.get(userUrl, 10000);
		WeixinDepartmentUserRes userRes = JSON.parseObject(userResponse, WeixinDepartmentUserRes.class);
		// A failed user request is only logged; the department keeps its saved row and the sync
		// continues.
		if (!userRes.isSuccess()) {
			logger.error("获取微信部门用户列表失败：{}", userResponse);
			return;
		}
		if (CollectionUtils.isEmpty(userRes.getUserlist())) {
			return;
		}
		List<WeixinDepartmentUser> departmentUserList = userRes.getUserlist();
		for (WeixinDepartmentUser item : departmentUserList) {
			UserInfo userInfo = item.toUserInfo();
			// A match on user number, email or phone counts as an existing user.
			UserInfo exitsUserInfo = userInfoService.authenticateUser(userInfo.getUserNo(), userInfo.getEmail(), userInfo.getPhone());
			// 用户已经存在时更新信息并关联部门
			if (exitsUserInfo != null) {
				// userNo is cleared so updateById does not overwrite the existing user's number.
				userInfo.setUserNo(null);
				userInfo.setId(exitsUserInfo.getId());
				userInfoService.updateById(userInfo);
				// 关联部门
				userDepartmentService.bindUserDepartment(userInfo.getId(), id);
			} else {
				// 排除状态为5的用户
				if (!Objects.equals(item.getStatus(), 5)) {
					userInfo.setDelFlag(0);
					userInfo.setCreationTime(new Date());
					// Every new user in this run gets the same initial password, hashed with
					// md5Salt.
					userInfo.setPassword(SecurityUtil.md5Salt(defaultPassword));
					userInfoService.save(userInfo);
					// 关联部门
					userDepartmentService.bindUserDepartment(userInfo.getId(), id);
				}
			}
		}
	}
}
