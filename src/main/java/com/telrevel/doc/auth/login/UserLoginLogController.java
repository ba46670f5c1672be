package com.telrevel.doc.auth.login;

import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;
import com.telrevel.doc.auth.annotation.AuthCheck;
import com.telrevel.doc.auth.json.ResponseJson;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.auth.model.UserLoginLogQuery;
import com.telrevel.doc.service.UserLoginLogService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AuthCheck
@RestController
@RequestMapping("/user/loginLog")
public class UserLoginLogController {
	
	@Resource
	UserLoginLogService userLoginLogService;
	
	@PostMapping("/list")
	public ResponseJson<List<UserLoginLog>> list(UserLoginLogQuery qo, PageRequest<UserLoginLog> pageRequest) {
		return userLoginLogService.pageLoginLogs(qo, pageRequest);
	}
	
}
