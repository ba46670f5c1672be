/*
 * Serves the current user's inbox of messages under /user/message, with every query and update
 * limited to rows whose accept user id is that user. The list endpoint returns a page with unread
 * messages first and, for each message on that page that someone else caused, hands it to
 * sendUserMessage. The refresh endpoint counts messages still in status 0. The read and delete
 * endpoints both go through update, which only changes the msgStatus column (1 or 2), so delete
 * does not remove rows.
 */
package com.telrevel.doc.auth.login;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telrevel.doc.data.repository.manage.entity.UserMessage;
import com.telrevel.doc.service.UserMessageService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 用户消息 前端控制器
 * </p>
 */
@Permission
@RestController
@RequestMapping("/user/message")
public class UserMessageController {
	@Resource
	UserMessageService userMessageService;
	
	@PostMapping("/list")
	public Result<List<UserMessage>> list(Long pageNum, Long pageSize) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The third argument asks MyBatis-Plus to also run a count query, so the returned page
		// carries the total as well as the records.
		IPage<UserMessage> page = new Page<>(pageNum, pageSize, true);
		LambdaQueryWrapper<UserMessage> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(UserMessage::getAcceptUserId, currentUser.getUserId());
		// Status ascending puts 0 before 1 before 2, and within one status the newest come first;
		// for example, an unread message from yesterday sorts above a read one from today.
		queryWrapper.orderByAsc(UserMessage::getMsgStatus).orderByDesc(UserMessage::getCreationTime);
		// The service fills the page object in place, and the loop and the response below read the
		// records from it.
		userMessageService.page(page, queryWrapper);
		if (CollectionUtils.isNotEmpty(page.getRecords())) {
			for (UserMessage userMessage : page.getRecords()) {
				// Objects.equals also covers a null operator id; messages the user caused
				// themselves are not handed to sendUserMessage.
				if (!Objects.equals(userMessage.getOperatorUserId(), currentUser.getUserId())) {
					userMessageService.sendUserMessage(userMessage);
				}
			}
		}
		return ApiResult.ok(page);
	}
	
	@PostMapping("/refresh")
	public Result<Long> refresh() {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		LambdaQueryWrapper<UserMessage> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(UserMessage::getAcceptUserId, currentUser.getUserId());
		queryWrapper.eq(UserMessage::getMsgStatus, 0);
		// Status 0 is the value that update never writes, so this counts the messages not yet
		// marked read or deleted.
		return ApiResult.ok(userMessageService.count(queryWrapper));
	}
	
	@PostMapping("/read")
	public Result<Object> read(String ids) {
		this.update(ids, 1);
		return ApiResult.ok();
	}
	
	@PostMapping("/delete")
	public Result<Object> delete(String ids) {
		this.update(ids, 2);
		return ApiResult.ok();
	}
	
	/**
	 * A blank or null ids string returns at once without touching the database.
	 */
	public void update(String ids, Integer status) {
		if (StringUtils.isBlank(ids)) {
			return;
		}
		DocUserDetails currentUser = UserContext.getCurrentUser();
		QueryWrapper<UserMessage> queryWrapper = new QueryWrapper<>();
		// The ids are split on commas and passed as strings, so "3,7" becomes an IN list of "3"
		// and "7".
		queryWrapper.in("id", Arrays.asList(ids.split(",")));
		// Ids that belong to another user's messages match no row and are left unchanged.
		queryWrapper.eq("accept_user_id", currentUser.getUserId());
		// Only msgStatus is set on this entity, so under MyBatis-Plus's default field strategy the
		// update writes just that column for the matched rows.
		UserMessage userMessage = new UserMessage();
		userMessage.setMsgStatus(status);
		userMessageService.update(userMessage, queryWrapper);
	}
}
