/*
 * Serves the login endpoints: captcha images, SMS or chat-app verification codes, a per-session
 * RSA key pair for password encryption, password login, OAuth2 code login, token login and logout.
 * The expected order starts with loginConfig, which issues a new session id and public key and
 * caches the matching private key under that id. The client then encrypts the password with the
 * public key and passes the session id to verifyCode, sendVerifyCode and login. These calls share
 * state only through CacheHelper entries named LOGIN_PRIVATE_KEY_, LOGIN_VERIFY_CODE_ or
 * LOGIN_CAPTCHA_CODE_ plus the session id. Password and OAuth2 logins both finish in
 * judgeAndCacheUserInfo, which checks the account, registers a session under a fresh access token
 * and sets a three-day cookie.
 */
package com.telrevel.doc.auth.login;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.UserLoginLog;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.RequestStatus;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.app.auth.LdapLogin;
import com.telrevel.doc.app.auth.LoginDispatcher;
import com.telrevel.doc.service.UserAuthService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserLoginLogService;
import com.telrevel.doc.openapi.param.UserLoginParam;
import com.telrevel.doc.vo.UserDepartmentVo;
import com.telrevel.doc.vo.SsoLoginResult;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.OAuthLogin;
import com.telrevel.doc.util.CaptchaImage;
import com.telrevel.doc.util.VerifyCodeSender;
import com.telrevel.doc.sso.userinfo.JwtTokenPayload;
import com.telrevel.doc.user2.LoginConfig;
import com.telrevel.doc.user2.LoginType;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LoginController {
    private static Logger logger = LoggerFactory.getLogger(LoginController.class);
    @Resource
    private UserInfoService userInfoService;
    @Resource
    private UserAuthService userAuthService;
    @Resource
    private LoginDispatcher userLoginFactory;
    @Resource
    private LicenseService systemAuthService;
    @Resource
    private UserLoginLogService userLoginLogService;
    @Resource
    private LdapLogin ssoLdapLogin;
	@Resource
	UserDepartmentService userDepartmentService;
    
    /**
     * 获取验证码
     */
    @GetMapping("/verifyCode")
    public void verifyCode(String sessionId, HttpServletResponse response) throws IOException {
        // The captcha text is cached under the session id from loginConfig before the image is
        // written, so loginExecute can compare it later; it uses the same 30 * 60 lifetime as the
        // other login cache entries.
        CaptchaImage captchaImage = new CaptchaImage();
        CacheHelper.put("LOGIN_CAPTCHA_CODE_" + sessionId, captchaImage.getCode(), 30 * 60);
        captchaImage.write(response);
    }
    
    /**
     * 验证短信配置是否可用
     */
    @PostMapping("/validateVerifyConfig")
    @Permission("SYSTEM_MANAGE")
    public ApiResult<String> validateVerifyConfig(String ssoLogin) {
        DocUserDetails currentUser = UserContext.getCurrentUser();
        UserInfo byId = userInfoService.getById(currentUser.getUserId());
        // The test code goes to the calling administrator's own phone, so an account without a
        // phone cannot test the settings.
        if (byId == null || StringUtils.isBlank(byId.getPhone())) {
            return ApiResult.warn(ErrorMessage.ACCOUNT_PHONE_EMPTY);
        }
        // nextInt(8999) yields 0 to 8998, so adding 1000 gives a four-digit code from 1000 to
        // 9998; a draw of 0 gives "1000".
        String verifyCode = String.valueOf(RandomUtil.getSecureRandom().nextInt(8999) + 1000);
        // The settings come from the request as JSON rather than from stored configuration, so
        // they can be tested before saving; the code is not cached, so this only checks delivery.
        SsoLoginProperties ssoLoginInfo = JSON.parseObject(ssoLogin, SsoLoginProperties.class);
        ApiResult result = VerifyCodeSender.sendVerifyCode(ssoLoginInfo, byId.getPhone(), verifyCode);
        if (!result.isOk()) {
			return result;
        }
        return ApiResult.ok();
    }
    
    /**
     * 验证LDAP配置是否可用
     */
    @PostMapping("/validateLdapConfig")
    @Permission("SYSTEM_MANAGE")
    public ApiResult<Object> validateLdapConfig(String ssoLogin) {
	    // Like validateVerifyConfig, the unsaved LDAP settings are parsed from the request and
	    // checking them is left to the LDAP login component.
	    SsoLoginProperties ssoLoginInfo = JSON.parseObject(ssoLogin, SsoLoginProperties.class);
        return ssoLdapLogin.validateConfig(ssoLoginInfo);
    }
    
    /**
     * 发送登录验证码
     */
    @PostMapping("/sendVerifyCode")
    public ApiResult<String> sendVerifyCode(UserLoginParam param) {
        // The password arrives RSA-encrypted; this swaps in the plaintext or throws
        // PAGE_CACHE_EXPIRED when the session's private key is gone.
        decryptLoginParam(param);
        UserInfo userInfo = userInfoService.findUserByAccount(param.getUsername());
        if (userInfo == null || StringUtils.isBlank(userInfo.getPhone())) {
            return ApiResult.warn(ErrorMessage.ACCOUNT_NOT_FOUND_OR_NO_PHONE);
        }
        // The password is checked before any code is sent, so codes only reach accounts whose
        // credentials matched; the dispatcher picks the login strategy per user.
        SsoLoginResult loginStatus = userLoginFactory.selectLogin(userInfo).login(userInfo, param.getUsername(), param.getPassword());
        if (!loginStatus.isSuccess()) {
            return ApiResult.warn(loginStatus.getErrMsg(ErrorMessage.USERNAME_OR_PASSWORD_ERROR));
        }
        SsoLoginProperties ssoLoginInfo = SystemConfigHolder.getSsoLogin();
        String verifyCode = String.valueOf(RandomUtil.getSecureRandom().nextInt(8999) + 1000);
        ApiResult result = VerifyCodeSender.sendVerifyCode(ssoLoginInfo, userInfo.getPhone(), verifyCode);
        if (!result.isOk()) {
            return result;
        }
        // The code is cached only after a successful send, under the same session id that
        // loginExecute reads; the private key is left in place so the following login can decrypt
        // again.
        CacheHelper.put("LOGIN_VERIFY_CODE_" + param.getSessionId(), verifyCode, 30 * 60);
        return ApiResult.ok();
    }
    
    /**
     * 获取登录配置
     */
    @PostMapping("/loginConfig")
    public ApiResult<LoginConfig> loginConfig(String sessionId) {
        // 登录方式
        List<LoginType> loginTypes = new LinkedList<>();
        
        SsoLoginProperties ssoLoginInfo = SystemConfigHolder.getSsoLogin();
        // 第三方Oauth2登录
        if (ssoLoginInfo.isOauth2Login()) {
            // The OAuth2 entry carries the provider's authorize URL and service, plus the flag for
            // offering the enterprise WeChat option first.
            LoginType loginType = new LoginType("oauth2", ssoLoginInfo.createOauth2AuthorizeUrl(), ssoLoginInfo.getOauth2Service());
            loginType.setQywxFirst(ssoLoginInfo.isOauth2QywxFirst());
            loginTypes.add(loginType);
        }
        // Dropping the previous session's key and codes means they cannot be reused once a new
        // login session is started.
        if (sessionId != null) {
            CacheHelper.remove("LOGIN_PRIVATE_KEY_" + sessionId);
            CacheHelper.remove("LOGIN_VERIFY_CODE_" + sessionId);
            CacheHelper.remove("LOGIN_CAPTCHA_CODE_" + sessionId);
        }
        // 生成公钥私钥
        RSA rsa = SecureUtil.rsa();
        // Only the public key leaves the server; the private key lives only in the cache under the
        // new session id.
        String newSessionId = IdGenerator.newId();
        LoginConfig loginConfig = new LoginConfig();
        loginConfig.setLoginTypes(loginTypes);
        loginConfig.setPublicKey(rsa.getPublicKeyBase64());
        loginConfig.setSessionId(newSessionId);
        CacheHelper.put("LOGIN_PRIVATE_KEY_" + newSessionId, rsa.getPrivateKeyBase64(), 30 * 60);
        return ApiResult.ok(loginConfig);
    }
    
    /**
     * 基础用户登录（账号密码）
     */
    @PostMapping("/login")
    public ApiResult<Object> login(UserLoginParam param, HttpServletRequest request, HttpServletResponse response) {
        // The login record is created before decryption so that failures, including an expired
        // key, are still logged.
        UserLoginLog userLoginLog = userLoginLogService.recordLogin(param, request);
        try {
            decryptLoginParam(param);
            ApiResult loginResult = loginExecute(param, response);
            userLoginLogService.notifyLoginResult(userLoginLog, loginResult);
            // The private key is removed after any returned result, making each key good for one
            // attempt; when an exception escapes this line is skipped and the key stays until it
            // expires.
            CacheHelper.remove("LOGIN_PRIVATE_KEY_" + param.getSessionId());
            return loginResult;
        } catch (Exception e) {
            logger.error("用户登录异常", e);
            userLoginLogService.recordLoginFailure(userLoginLog, RequestStatus.FAILURE, e.getMessage());
            // AssertionException carries its own error code, for example PAGE_CACHE_EXPIRED from
            // decryptLoginParam; other exceptions collapse to LOGIN_ERROR.
            if (e instanceof AssertionException) {
                return ApiResult.warn(((AssertionException) e).getErrorCode());
            }
            return ApiResult.warn(ErrorMessage.LOGIN_ERROR);
        }
    }
    
    public void decryptLoginParam(UserLoginParam param) {
        try {
            // Any failure here, whether a missing key or an undecryptable password, is reported as
            // PAGE_CACHE_EXPIRED.
            RSA rsa = SecureUtil.rsa(CacheHelper.get("LOGIN_PRIVATE_KEY_" + param.getSessionId(), String.class), null);
            // 解密登录参数
            param.setPassword(rsa.decryptStr(param.getPassword(), KeyType.PrivateKey));
        } catch (Exception e) {
            throw new AssertionException(ErrorMessage.PAGE_CACHE_EXPIRED);
        }
    }
    
    /**
     * 基础用户登录（账号密码）
     */
    public ApiResult<Object> loginExecute(UserLoginParam param, HttpServletResponse response) {
        // 判断验证码
        SsoLoginProperties ssoLoginInfo = SystemConfigHolder.getSsoLogin();
        // 图片或飞书，钉钉登录验证
        boolean sentCodeRequired = ssoLoginInfo.isSecurityFeishu()
	        || ssoLoginInfo.isSecurityDingDing() || ssoLoginInfo.isSecurityWeiXin();
        if (ssoLoginInfo.isSecurityImage() || sentCodeRequired) {
            // A chat-app code takes precedence over the image captcha: with both image and Feishu
            // security on, the key read is LOGIN_VERIFY_CODE_ plus the session id.
            String cacheKey = (sentCodeRequired ? "LOGIN_VERIFY_CODE_" : "LOGIN_CAPTCHA_CODE_") + param.getSessionId();
            String verificationCode = CacheHelper.get(cacheKey, String.class);
            // Both codes are removed before comparing, so each code is single-use and a wrong
            // guess requires fetching a new one.
            CacheHelper.remove("LOGIN_VERIFY_CODE_" + param.getSessionId());
            CacheHelper.remove("LOGIN_CAPTCHA_CODE_" + param.getSessionId());
            // A null cached code means it expired or was never issued; the comparison ignores
            // case, so a captcha typed as "ab3k" matches "AB3K".
            if (verificationCode == null || !StringUtils.equalsIgnoreCase(param.getVerificationCode(), verificationCode)) {
                return ApiResult.warn(ErrorMessage.CAPTCHA_INCORRECT);
            }
        }
		// userInfo may be null for an account not stored locally; the dispatcher still chooses a
		// strategy, which can authenticate against an external directory.
		UserInfo userInfo = userInfoService.findUserByAccount(param.getUsername());
		SsoLoginResult loginStatus = userLoginFactory.selectLogin(userInfo).login(userInfo, param.getUsername(), param.getPassword());
        if (!loginStatus.isSuccess()) {
            return ApiResult.warn(loginStatus.getErrMsg(ErrorMessage.USERNAME_OR_PASSWORD_ERROR));
        }
		if (userInfo == null) { // 用户不在本地, 登录成功后重新获取用户
			// After an external login succeeds, the user is built from the login result, and an
			// existing local user with the same user number, email or phone is reused instead of
			// saved again.
			userInfo = loginStatus.getUserInfo(param.getUsername());
			// 预先校验, 防止用户已存在(被其他登录方式创建)
			UserInfo savedUserInfo = userInfoService.authenticateUser(userInfo.getUserNo(), userInfo.getEmail(), userInfo.getPhone());
			if (savedUserInfo == null) {
                userInfoService.saveUser(userInfo);
			} else {
                userInfo = savedUserInfo;
			}
		}
        // By this point userInfo always refers to a stored user, so its id is available here and
        // in the session.
        userInfoService.resetUserState(userInfo.getId());
        return judgeAndCacheUserInfo(userInfo, response);
    }
    
    /**
     * 登录判断，并缓存用户登录信息
     */
    public ApiResult<Object> judgeAndCacheUserInfo(UserInfo userInfo, HttpServletResponse response) {
        // Only userStatus exactly 1 and delFlag exactly 0 pass; Objects.equals treats a null in
        // either field as failing.
        if (!Objects.equals(userInfo.getUserStatus(), 1) || !Objects.equals(userInfo.getDelFlag(), 0)) {
            return ApiResult.warn(ErrorMessage.ACCOUNT_BANNED);
        }
        // 判断是否登录上限
        Integer authUserNum = systemAuthService.getAuthUserNum();
        // A null or non-positive limit disables the check; otherwise only users in the set
        // returned for that limit may log in.
        if (authUserNum != null && authUserNum > 0) {
            Set userIdList = userInfoService.listUserIdsByType(authUserNum);
            boolean hasUserId = userIdList.contains(userInfo.getId());
            if (!hasUserId) {
                return ApiResult.warn(ErrorMessage.USERNAME_OR_PASSWORD_ERROR_401);
            }
            // 如果已经在名单内的用户重新登录才把已登录用户踢下去，否则禁止登录
            UserContext.removeUserTokenById(userInfo.getId());
        }
        
        String accessToken = IdGenerator.newId();
        List userAuthInfos = userAuthService.listUserAuthInfos(userInfo.getId());
	    UserDepartmentVo userDepartmentVo = userDepartmentService.loadUserDepartmentItem(userInfo.getId());
	    // The session is keyed by the new token and holds the user, their department and their
	    // authorization list.
	    UserContext.setCurrentUser(accessToken, new DocUserDetails(userInfo, userDepartmentVo, userAuthInfos));
        // 设置3天有效期的浏览器cookie
        Cookie cookie = new Cookie("accessToken", accessToken);
        cookie.setPath("/");
        // Cookie max age is in seconds: 60*60*24*3 = 259200, three days.
        cookie.setMaxAge(60*60*24*3);
        response.addCookie(cookie);
        return ApiResult.ok();
    }
    
    /**
     * 基于code的oauth2登录
     */
    @GetMapping("/oauth2/validate")
    public void oauth2ValidateVisit(String code, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Browser-facing entry: on failure the result is written as the response body, on success
        // the browser is redirected.
        ApiResult oauth2Result = oauth2Validate(code, request, response);
        if (!oauth2Result.isOk()) {
            oauth2Result.send(response);
        } else {
            String redirectUrl = SystemConfigHolder.getSsoLogin().getOauth2RedirectUri();
            // The configured callback address is turned into the site root, so a redirect URI
            // ending in /app/oauth2/validate becomes one ending in /app/.
            redirectUrl = StringUtils.replace(redirectUrl, "/oauth2/validate", "/");
            response.sendRedirect(redirectUrl);
        }
    }
    
    /**
     * 基于code的oauth2登录
     */
    @PostMapping("/oauth2Validate")
    public ApiResult<Object> oauth2Validate(String code, HttpServletRequest request, HttpServletResponse response) {
        // A missing payload or blank user number from the code exchange is treated as an invalid
        // session.
        JwtTokenPayload accessToken = OAuthLogin.getAccessToken(code);
        if (accessToken == null || StringUtils.isBlank(accessToken.getUserNo())) {
            return ApiResult.warn(ErrorMessage.INVALID_LOGIN_SESSION);
        }
        // An existing user is matched by user number, email or mobile; otherwise one is created
        // from the token payload with the fixed password value sso.
        UserInfo userInfo = userInfoService.authenticateUser(accessToken.getUserNo(), accessToken.getEmail(), accessToken.getMobile());
        if (userInfo == null) {
            userInfo = new UserInfo();
            userInfo.setUserNo(accessToken.getUserNo());
            userInfo.setEmail(accessToken.getEmail());
            userInfo.setAvatar(accessToken.getAvatar());
            userInfo.setPhone(accessToken.getRealPhone());
            userInfo.setUserName(accessToken.getShowName());
            userInfo.setSex(accessToken.getRealGender());
            userInfo.setPassword("sso");
			userInfoService.saveUser(userInfo);
        }
        // 记录日志
        UserLoginParam userLoginParam = new UserLoginParam();
        userLoginParam.setUsername(userInfo.getUserNo());
        // The log entry is recorded only after the user is resolved, so it carries the user number
        // as the username.
        UserLoginLog userLoginLog = userLoginLogService.recordLogin(userLoginParam, request);
        try {
            ApiResult loginResult = judgeAndCacheUserInfo(userInfo, response);
            userLoginLogService.notifyLoginResult(userLoginLog, loginResult);
            return loginResult;
        } catch (Exception e) {
            logger.error("user login error", e);
            userLoginLogService.recordLoginFailure(userLoginLog, RequestStatus.FAILURE, e.getMessage());
            // Unlike login, the exception is rethrown after logging instead of being turned into a
            // warning result.
            throw e;
        }
    }
    
    /**
     * 基于Token的用户登录（直接登录）
     */
    @PostMapping("/tokenValidate")
    public ApiResult<Object> tokenValidate(String accessToken, HttpServletResponse response) {
        SystemSettingProperties systemSetting = SystemConfigHolder.getSystemSetting();
        // Token login stays disabled unless an open RSA public key or a list of such keys is
        // configured.
        if (StringUtils.isBlank(systemSetting.getOpenRsaPublicKey()) && CollectionUtils.isEmpty(systemSetting.getOpenRsaKeys())) {
            return ApiResult.warn(ErrorMessage.ADMIN_FEATURE_NOT_ENABLED);
        }
        // The supplied token is installed first so getCurrentUser can look up its session; null
        // means no session exists for it.
        UserContext.setAccessToken(accessToken);
        DocUserDetails currentUser = UserContext.getCurrentUser();
        if (currentUser == null) {
            return ApiResult.warn(ErrorMessage.INVALID_LOGIN_SESSION);
        }
        // The same three-day accessToken cookie as judgeAndCacheUserInfo is set for the existing
        // token.
        Cookie cookie = new Cookie("accessToken", accessToken);
        cookie.setPath("/");
        cookie.setMaxAge(60*60*24*3);
        response.addCookie(cookie);
        
        return ApiResult.ok();
    }
    
    /**
     * 退出登录
     */
    @Permission
    @PostMapping("/logout")
    public ApiResult<Object> logout(HttpServletResponse response) {
        DocUserDetails currentUser = UserContext.getCurrentUser();
        // selectLogin(null) picks the strategy without a user record; the response is passed so
        // the strategy can act on it during logout.
        userLoginFactory.selectLogin(null).logout(currentUser.getUserNo(), response);
        UserContext.logout();
        SsoLoginProperties ssoLoginInfo = SystemConfigHolder.getSsoLogin();
        // When OAuth2 is on and a logout URL is configured, it is returned so the client can also
        // end the provider session.
        if (ssoLoginInfo.isOauth2Login() && StringUtils.isNotBlank(ssoLoginInfo.getOauth2LogoutUrl())) {
            return ApiResult.ok(ssoLoginInfo.getOauth2LogoutUrl());
        }
        return ApiResult.ok();
    }
}
