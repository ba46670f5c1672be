/*
 * Handles self-service account flows: registration, activation by emailed link, and password
 * reset. Every endpoint first checks that registration is enabled in the register config. Each
 * flow works on the user row's verify code, send-code time and status, where status 0 means not
 * yet activated, 1 means active and 2 means prohibited. Register writes a fresh verify code and
 * send time, which the verify endpoints later look up and check against a 30-minute window. A
 * successful verify then burns the code by setting it to "-" and moving the send time back a day.
 * The licensed user count caps both registration and activation.
 */
package com.telrevel.doc.auth.login;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.config2.RegisterConfigProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.auth.param.UserRegisterParam;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.SecurityUtil;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AccountController {
	/**
	 * Shared by all instances; declared but not referenced by any method here.
	 */
	private static Logger logger = LoggerFactory.getLogger(AccountController.class);
	@Resource
	private UserInfoService userInfoService;
	@Resource
	private LicenseService systemAuthService;
	@Resource
	UserDepartmentService userDepartmentService;
	
	@PostMapping(value = "/resetPassword")
	public ApiResult<Object> resetPassword(String sessionId, String email, String verifyCode) {
		RegisterConfigProperties registerConfig = SystemConfigHolder.getRegisterConfig();
		if (!registerConfig.isRegisterEnable()) {
			return ApiResult.warn(ErrorMessage.REGISTRATION_NOT_ENABLED);
		}
		
		// 验证验证码
		String captcha = CacheHelper.get("LOGIN_CAPTCHA_CODE_" + sessionId, String.class);
		// 一次性使用
		CacheHelper.remove("LOGIN_CAPTCHA_CODE_" + sessionId);
		if (!StringUtils.equalsIgnoreCase(verifyCode, captcha)) {
			return ApiResult.warn(ErrorMessage.CAPTCHA_INCORRECT);
		}
		
		// 验证邮箱
		UserInfo userInfo = userInfoService.findUserByPhone(email, null);
		if (userInfo == null) {
			return ApiResult.warn(ErrorMessage.EMAIL_ACCOUNT_NOT_FOUND);
		}
		if (Objects.equals(userInfo.getUserStatus(), 2)) {
			return ApiResult.warn(ErrorMessage.EMAIL_PROHIBITED);
		}
		if (Objects.equals(userInfo.getUserStatus(), 0)) {
			return ApiResult.warn(ErrorMessage.EMAIL_NOT_REGISTERED);
		}
		if (userInfo.getSendCodeTime() != null) {
			// Minutes between now and the last send; for example, a code sent 2 minutes ago gives
			// 2, which is below 3 and is rejected as too frequent.
			long minuteSendEmail = DateTime.now().between(userInfo.getSendCodeTime(), DateUnit.MINUTE);
			if (minuteSendEmail < 3) {
				return ApiResult.warn(ErrorMessage.EMAIL_SEND_TOO_FREQUENT);
			}
		}
		// Runs only after all checks pass: captcha matched, account exists, status is neither 2
		// nor 0, and no send within the last 3 minutes.
		userInfoService.disableUser(userInfo);
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/resetPasswordIsValid")
	public ApiResult<Object> resetPasswordIsValid(String verifyCode) {
		RegisterConfigProperties registerConfig = SystemConfigHolder.getRegisterConfig();
		if (!registerConfig.isRegisterEnable()) {
			return ApiResult.warn(ErrorMessage.REGISTRATION_NOT_ENABLED);
		}
		
		// The link's code is used both as the lookup key and as a value to compare against the
		// stored code. A code already burned to "-" by a successful verify no longer matches.
		UserInfo user = userInfoService.findUserByOpenId(verifyCode);
		if (user == null || !StringUtils.equals(user.getVerifyCode(), verifyCode)) {
			return ApiResult.warn(ErrorMessage.RESET_PASSWORD_LINK_INVALID);
		}
		// 如果超过30分钟，链接失效
		if (user.getSendCodeTime() == null || DateTime.now().between(user.getSendCodeTime(), DateUnit.MINUTE) > 30) {
			return ApiResult.warn(ErrorMessage.RESET_PASSWORD_LINK_EXPIRED);
		}
		if (Objects.equals(user.getUserStatus(), 2)) {
			return ApiResult.warn(ErrorMessage.EMAIL_PROHIBITED);
		}
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/resetPasswordVerify")
	public ApiResult<Object> resetPasswordVerify(String verifyCode, String password) {
		RegisterConfigProperties registerConfig = SystemConfigHolder.getRegisterConfig();
		if (!registerConfig.isRegisterEnable()) {
			return ApiResult.warn(ErrorMessage.REGISTRATION_NOT_ENABLED);
		}
		
		UserInfo user = userInfoService.findUserByOpenId(verifyCode);
		if (user == null || !StringUtils.equals(user.getVerifyCode(), verifyCode)) {
			return ApiResult.warn(ErrorMessage.RESET_PASSWORD_LINK_INVALID);
		}
		// 如果超过30分钟，链接失效
		long between = DateTime.now().between(user.getSendCodeTime(), DateUnit.MINUTE);
		if (between > 30) {
			return ApiResult.warn(ErrorMessage.RESET_PASSWORD_LINK_EXPIRED);
		}
		if (Objects.equals(user.getUserStatus(), 2)) {
			return ApiResult.warn(ErrorMessage.EMAIL_PROHIBITED);
		}
		
		// A sparse entity with only the changed fields set, so updateById leaves the other columns
		// of the row as they are.
		UserInfo userInfo = new UserInfo();
		userInfo.setId(user.getId());
		userInfo.setPassword(SecurityUtil.md5Salt(password));
		// 防止被第二次使用
		userInfo.setVerifyCode("-");
		userInfo.setUpdateTime(new Date());
		// 发送验证邮件时间减一天
		userInfo.setSendCodeTime(DateTime.now().offset(DateField.DAY_OF_YEAR, -1));
		userInfoService.updateById(userInfo);
		
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/register")
	public ApiResult<Object> register(String sessionId, UserRegisterParam register) {
		RegisterConfigProperties registerConfig = SystemConfigHolder.getRegisterConfig();
		// The helper rejects the request if registration is disabled or the user limit is already
		// reached.
		ApiResult<Object> registerEnableValidResult = this.validateRegisterEnable(registerConfig.isRegisterEnable());
		if (!registerEnableValidResult.isOk()) {
			return registerEnableValidResult;
		}
		// 验证验证码
		String captcha = CacheHelper.get("LOGIN_CAPTCHA_CODE_" + sessionId, String.class);
		// 一次性使用
		CacheHelper.remove("LOGIN_CAPTCHA_CODE_" + sessionId);
		if (!StringUtils.equalsIgnoreCase(register.getVerificationCode(), captcha)) {
			return ApiResult.warn(ErrorMessage.CAPTCHA_INCORRECT);
		}
		// 限制注册人数
		if (this.authUserNumOverLimit()) {
			return ApiResult.warn(ErrorMessage.USER_LIMIT_REACHED);
		}
		if (!registerConfig.isAllowedEmailSuffix(register.getEmail())) {
			return ApiResult.warn(ErrorMessage.EMAIL_DOMAIN_NOT_ALLOWED);
		}
		// The strength description is fetched up front so it can serve as the warning if the
		// password fails validation.
		ErrorMessage futteStr = SecurityUtil.getPasswdStrengthDesc();
		if (!SecurityUtil.validatePasswdStrength(register.getPassword())) {
			return ApiResult.warn(futteStr);
		}
		
		// 验证邮箱和用户编号
		if (StringUtils.isBlank(register.getUserNo())) {
			return ApiResult.warn(ErrorMessage.PLEASE_ENTER_ACCOUNT);
		}
		// Letters, digits and hyphens only; "team-01" passes and "team_01" fails.
		if (!register.getUserNo().matches("^[a-zA-Z0-9\\-]+$")) {
			return ApiResult.warn(ErrorMessage.ACCOUNT_FORMAT_INVALID);
		}
		if (Objects.equals(register.getUserNo(), "sys-open-api")) {
			// Unlike the other checks, this one throws instead of returning a warn result, so the
			// caller sees an exception.
			throw new AssertionException(ErrorMessage.SYSTEM_RESERVED_USER_NO);
		}
		UserInfo userInfo = userInfoService.findUserByPhone(register.getEmail(), null);
		// Used below to detect whether the requested user number already belongs to another
		// account.
		UserInfo userNoEntity = userInfoService.getOne(new LambdaQueryWrapper<UserInfo>().eq(UserInfo::getUserNo, register.getUserNo()));
		
		// Built before the branch; starts unactivated (status 0) with a new UUID verify code and a
		// send time of now, so the activation link's 30-minute window starts here.
		UserInfo userInfoNew = new UserInfo();
		userInfoNew.setUserStatus(0);
		userInfoNew.setDelFlag(0);
		userInfoNew.setUpdateTime(new Date());
		userInfoNew.setPassword(SecurityUtil.md5Salt(register.getPassword()));
		userInfoNew.setVerifyCode(IdUtil.simpleUUID());
		userInfoNew.setUserNo(register.getUserNo());
		userInfoNew.setUserName(register.getUserName());
		userInfoNew.setSendCodeTime(new Date());
		
		if (userInfo != null) {
			// Only a live record (del flag 0) that is active or prohibited blocks registration. An
			// unactivated or deleted record falls through and is reused.
			if (Objects.equals(userInfo.getDelFlag(), 0)) {
				if (Objects.equals(userInfo.getUserStatus(), 1)) {
					return ApiResult.warn(ErrorMessage.EMAIL_ALREADY_REGISTERED);
				} else if (Objects.equals(userInfo.getUserStatus(), 2)) {
					return ApiResult.warn(ErrorMessage.EMAIL_PROHIBITED);
				}
			}
			// 如果存在用户，并且和用户编号匹配的用户不是同一个人
			if (userNoEntity != null && !Objects.equals(userNoEntity.getId(), userInfo.getId())) {
				return ApiResult.warn(ErrorMessage.USER_ACCOUNT_EXISTS_REENTER);
			}
			if (userInfo.getSendCodeTime() != null) {
				long minuteSendEmail = DateTime.now().between(userInfo.getSendCodeTime(), DateUnit.MINUTE);
				if (minuteSendEmail < 3) {
					return ApiResult.warn(ErrorMessage.EMAIL_SEND_TOO_FREQUENT);
				}
			}
			// Reusing the existing id makes the save overwrite that row and keeps its stored email
			// rather than the submitted one.
			userInfoNew.setId(userInfo.getId());
			userInfoNew.setEmail(userInfo.getEmail());
		} else {
			// 如果用户编号存在了，就不允许新插入一个用户
			if (userNoEntity != null) {
				return ApiResult.warn(ErrorMessage.USER_ACCOUNT_EXISTS_REENTER);
			}
			// A brand-new account gets a creation time, the submitted email and sex 2.
			userInfoNew.setCreationTime(new Date());
			userInfoNew.setEmail(register.getEmail());
			userInfoNew.setSex(2);
		}
		userInfoService.updateUserProfile(userInfoNew);
		
		Long targetDepartmentId = registerConfig.getTargetDepartmentId();
		if (targetDepartmentId != null) {
			// Uses the id on userInfoNew after the save; for a reused row, that is the existing
			// user's id.
			userDepartmentService.bindUserDepartment(userInfoNew.getId(), targetDepartmentId);
		}
		
		return ApiResult.ok();
	}
	
	@PostMapping(value = "/registerVerify")
	public ApiResult<Object> registerVerify(String verifyCode) {
		ApiResult<Object> registerEnableValidResult = this.validateRegisterEnable(SystemConfigHolder.getRegisterConfig().isRegisterEnable());
		if (!registerEnableValidResult.isOk()) {
			return registerEnableValidResult;
		}
		UserInfo userInfo = userInfoService.findUserByOpenId(verifyCode);
		// In this endpoint, every outcome, including failures, is wrapped in ApiResult.ok with a
		// message. Only the user-limit case uses warn.
		if (userInfo == null || !StringUtils.equals(userInfo.getVerifyCode(), verifyCode)) {
			return ApiResult.ok(ErrorMessage.ACTIVATE_LINK_INVALID);
		}
		// 如果超过30分钟，链接失效
		long minuteSendEmail = DateTime.now().between(userInfo.getSendCodeTime(), DateUnit.MINUTE);
		if (minuteSendEmail > 30) {
			return ApiResult.ok(ErrorMessage.ACTIVATE_LINK_EXPIRED);
		}
		if (Objects.equals(userInfo.getUserStatus(), 1)) {
			return ApiResult.ok(ErrorMessage.EMAIL_ALREADY_ACTIVATED);
		} else if (Objects.equals(userInfo.getUserStatus(), 2)) {
			return ApiResult.ok(ErrorMessage.EMAIL_PROHIBITED);
		} else {
			// 激活前限制注册人数
			if (this.authUserNumOverLimit()) {
				return ApiResult.warn(ErrorMessage.USER_LIMIT_REACHED);
			}
			UserInfo userInfoNew = new UserInfo();
			userInfoNew.setId(userInfo.getId());
			userInfoNew.setUserStatus(1);
			// 防止被第二次使用
			userInfoNew.setVerifyCode("-");
			userInfoNew.setUpdateTime(new Date());
			// 发送验证邮件时间减一天
			userInfoNew.setSendCodeTime(DateTime.now().offset(DateField.DAY_OF_YEAR, -1));
			userInfoService.updateById(userInfoNew);
			return ApiResult.ok(ErrorMessage.EMAIL_ACTIVATED_SUCCESS);
		}
	}
	
	/**
	 * Returns ok only when registration is enabled and the licensed user count is not yet reached.
	 */
	private ApiResult<Object> validateRegisterEnable(boolean registerEnable) {
		if (!registerEnable) {
			return ApiResult.warn(ErrorMessage.REGISTRATION_NOT_ENABLED);
		}
		if (this.authUserNumOverLimit()) {
			return ApiResult.warn(ErrorMessage.USER_LIMIT_REACHED);
		}
		return ApiResult.ok();
	}
	
	private boolean authUserNumOverLimit() {
		Integer authUserNum = systemAuthService.getAuthUserNum();
		// A missing or non-positive licensed number means no cap. With a licence of 10 and 10
		// counted users, 10 >= 10 gives true and blocks further users.
		if (authUserNum == null || authUserNum <= 0) {
			return false;
		}
		long userCount = userInfoService.countUsers();
		return userCount >= authUserNum;
	}
}
