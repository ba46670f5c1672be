/*
 * Lists user login log entries page by page. The paging and filtering are left to
 * UserLoginLogService, and its result is returned to the caller unchanged. The class-level
 * Permission annotation has no value, unlike the other controllers.
 */
package com.telrevel.doc.auth.login;

import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.UserLoginLogParam;
import com.telrevel.doc.service.UserLoginLogService;
import com.telrevel.doc.x.result.Result;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/user/loginLog")
public class UserLoginLogController {
	
	@Resource
	UserLoginLogService userLoginLogService;
	
	@PostMapping("/list")
	public Result<List<UserLoginLog>> list(UserLoginLogParam qo, PageRequest<UserLoginLog> pageRequest) {
		return userLoginLogService.pageLoginLogs(qo, pageRequest);
	}
	
}
