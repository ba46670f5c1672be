/*
 * Turns an OAuth2 authorization code into a JwtTokenPayload describing the logged-in user.
 * getAccessToken reads the SSO settings from SystemConfigHolder and hands the code to exactly one
 * provider-specific method. Each of those exchanges the code for a token over HTTP, fetches the
 * user profile with that token, and copies the profile fields into a new JwtTokenPayload. The
 * methods share nothing but the configuration and the static logger, and they log every raw
 * response when ManageConfig.isDebuggerLog is set. Failures in the three provider paths raise
 * AssertionException with an ErrorMessage code, while getAccessTokenCommon returns null when it
 * cannot identify the user.
 */
package com.telrevel.doc.util;

import cn.hutool.http.HttpUtil;
import cn.hutool.jwt.JWTUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.sso.userinfo.DingUserInfo;
import com.telrevel.doc.sso.userinfo.FeishuUserInfo;
import com.telrevel.doc.sso.userinfo.JwtTokenPayload;
import com.telrevel.doc.sso.userinfo.QywxUserResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单点登录获取用户信息的工具类
 *
 */
public class OAuthLogin {

    private static Logger logger = LoggerFactory.getLogger(OAuthLogin.class);

    /**
     * 获取用户信息
     */
    public static JwtTokenPayload getAccessToken(String code) {
        // The flags are tested in a fixed order, so when several are enabled the first match wins:
        // with both the Qywx and Feishu flags set, getAccessTokenQywx handles the code. With none
        // set, the generic OAuth2 flow is used.
        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        if (ssoLogin.isOauth2ServiceQywx()) {
            return getAccessTokenQywx(code);
        }
        if (ssoLogin.isOauth2ServiceDingding()) {
            return getAccessTokenDingDing(code);
        }
        if (ssoLogin.isOauth2ServiceFeishu()) {
            return getAccessTokenFeishu(code);
        }
        // Unlike the three provider branches, this fallback can return null, so callers of
        // getAccessToken must handle a null result.
        return getAccessTokenCommon(code);
    }

    /**
     * 飞书登录获取用户token
     * @return 用户信息
     */
    public static JwtTokenPayload getAccessTokenFeishu(String code) {
        // Three calls run in sequence: an app-level token from the client id and secret, then the
        // user token for the code, then the profile. Each step needs the previous step's token, so
        // the order cannot change.
        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        // 获取认证app信息
        String appInternalUrl = "https://open.feishu.cn/open-apis/auth/v3/app_access_token/internal";
        Map<String, Object> appInternalUrlMap = new HashMap<>();
        appInternalUrlMap.put("app_id", ssoLogin.getOauth2ClientId());
        appInternalUrlMap.put("app_secret", ssoLogin.getOauth2ClientSecret());
        // HttpUtil.post with a Map sends the id and secret as form parameters, unlike the later
        // calls, which send JSON or nothing in the body.
        String appInternalTokenRespString = HttpUtil.post(appInternalUrl, appInternalUrlMap);
        if (ManageConfig.isDebuggerLog) {
            logger.info("accessToken：{}", appInternalTokenRespString);
        }
        JSONObject appInternalTokenResponse = JSONObject.parseObject(appInternalTokenRespString);
        String appAccessToken = appInternalTokenResponse.getString("app_access_token");
        // A null token means the response had no app_access_token field; its msg text becomes the
        // exception detail.
        if (appAccessToken == null) {
            logger.info("获取访问token失败：{}", appInternalTokenRespString);
            String msg = appInternalTokenResponse.getString("msg");
            throw new AssertionException(ErrorMessage.ACCESS_TOKEN_FETCH_ERROR, msg);
        }
        // 获取用户token
        Map<String, Object> accessTokenParams = new HashMap<>();
        accessTokenParams.put("code", code);
        accessTokenParams.put("grant_type", "authorization_code");
        // The code exchange is authorized with the app token as a Bearer header and sends code and
        // grant_type as a JSON body to the configured access-token URL.
        String accessTokenRespString = HttpUtil.createPost(ssoLogin.getOauth2AccessTokenUrl())
                .header("Authorization", "Bearer " + appAccessToken)
                .body(JSON.toJSONString(accessTokenParams)).execute().body();
        if (ManageConfig.isDebuggerLog) {
            logger.info("accessToken：{}", accessTokenRespString);
        }
        JSONObject accessTokenResponse = JSONObject.parseObject(accessTokenRespString);
        // The user token sits inside a data object, so a missing data object and a missing
        // access_token inside it both raise USER_ACCESS_TOKEN_ERROR with the top-level message
        // field.
        JSONObject accessTokenResponseData = accessTokenResponse.getJSONObject("data");
        if (accessTokenResponseData == null) {
            logger.info("获取用户token失败：{}", accessTokenRespString);
            String message = accessTokenResponse.getString("message");
            throw new AssertionException(ErrorMessage.USER_ACCESS_TOKEN_ERROR, message);
        }
        String userAccessToken = accessTokenResponseData.getString("access_token");
        if (userAccessToken == null) {
            logger.info("获取用户token失败：{}", accessTokenRespString);
            String message = accessTokenResponse.getString("message");
            throw new AssertionException(ErrorMessage.USER_ACCESS_TOKEN_ERROR, message);
        }
        // 获取用户信息
        String userInfoString = HttpUtil.createGet(ssoLogin.getOauth2UserInfoUrl())
                .header("Authorization", "Bearer " + userAccessToken).execute().body();
        if (ManageConfig.isDebuggerLog) {
            logger.info("user_info：{}", userInfoString);
        }
        FeishuUserInfo userInfo;
        try {
            // A malformed body makes this parse throw, and the exception's message is wrapped as
            // USER_INFO_PARSING_FAILED.
            userInfo = JSONObject.parseObject(userInfoString, FeishuUserInfo.class);
        } catch (Exception e) {
            logger.error("解析用户信息失败：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_PARSING_FAILED, e.getMessage());
        }
        // user_id is the only required field because it becomes the payload name; name, avatar,
        // mobile and email are copied as given and may be null.
        if (userInfo.getData() == null || StringUtils.isBlank(userInfo.getData().getUser_id())) {
            logger.error("获取的用户必要信息不存在：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_FETCH_ERROR, userInfo.getMsg());
        }
        FeishuUserInfo.UserDetail detailUserInfo = userInfo.getData();
        JwtTokenPayload credential = new JwtTokenPayload();
        credential.setName(detailUserInfo.getUser_id());
        credential.setDisplayName(detailUserInfo.getName());
        credential.setAvatar(detailUserInfo.getAvatar_url());
        credential.setMobile(detailUserInfo.getMobile());
        credential.setEmail(detailUserInfo.getEmail());
        return credential;
    }

    /**
     * 钉钉登录获取用户token
     * @return 用户信息
     */
    public static JwtTokenPayload getAccessTokenDingDing(String code) {
        // A single JSON POST carrying the code together with the client id and secret yields the
        // user token directly. That token is then sent in the x-acs-dingtalk-access-token header
        // rather than as a Bearer token.
        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        // 获取accessToken
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("clientId", ssoLogin.getOauth2ClientId());
        params.put("clientSecret", ssoLogin.getOauth2ClientSecret());
        params.put("grantType", "authorization_code");
        String accessTokenString = HttpUtil.createPost(ssoLogin.getOauth2AccessTokenUrl())
                .body(JSON.toJSONString(params)).execute().body();
        if (ManageConfig.isDebuggerLog) {
            logger.info("accessToken：{}", accessTokenString);
        }
        JSONObject tokenObject = JSONObject.parseObject(accessTokenString);
        // The token field here is camel-case accessToken; when it is absent, the response's
        // message becomes the exception detail.
        String accessToken = tokenObject.getString("accessToken");
        if (accessToken == null) {
            logger.info("accessToken获取错误：{}", accessTokenString);
            String message = tokenObject.getString("message");
            throw new AssertionException(ErrorMessage.ACCESS_TOKEN_FETCH_ERROR, message);
        }
        // 获取用户信息
        String userInfoString = HttpUtil.createGet(ssoLogin.getOauth2UserInfoUrl())
                .header("x-acs-dingtalk-access-token", accessToken).execute().body();
        if (ManageConfig.isDebuggerLog) {
            logger.info("user_info：{}", userInfoString);
        }
        DingUserInfo userInfo;
        try {
            userInfo = JSONObject.parseObject(userInfoString, DingUserInfo.class);
        } catch (Exception e) {
            logger.error("解析用户信息失败：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_PARSING_FAILED, e.getMessage());
        }
        // unionId becomes the payload name, so a blank one fails the login; nick maps to the
        // display name.
        if (StringUtils.isBlank(userInfo.getUnionId())) {
            logger.error("用户信息获取错误：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_FETCH_ERROR, userInfo.getMessage());
        }
        JwtTokenPayload credential = new JwtTokenPayload();
        credential.setName(userInfo.getUnionId());
        credential.setDisplayName(userInfo.getNick());
        credential.setMobile(userInfo.getMobile());
        credential.setEmail(userInfo.getEmail());
        credential.setAvatar(userInfo.getAvatarUrl());
        return credential;
    }

    /**
     * 企业微信登录获取用户token
     * @return 用户信息
     */
    public static JwtTokenPayload getAccessTokenQywx(String code) {
        String token_url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken";
        // This path makes four calls. gettoken issues a corp token, the configured access-token
        // URL resolves the code into a userid and user_ticket, the configured user-info URL
        // returns that user's profile, and an optional detail lookup follows. The client id and
        // secret are sent as corpid and corpsecret.
        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("corpid", ssoLogin.getOauth2ClientId());
        paramMap.put("corpsecret", ssoLogin.getOauth2ClientSecret());
        // 获取accessToken
        String accessTokenString = HttpUtil.get(token_url, paramMap);
        if (ManageConfig.isDebuggerLog) {
            logger.info("accessToken：{}", accessTokenString);
        }
        JSONObject tokenObject = JSONObject.parseObject(accessTokenString);
        String accessToken = tokenObject.getString("access_token");
        if (accessToken == null) {
            logger.info("accessToken获取错误：{}", accessTokenString);
            String errmsg = tokenObject.getString("errmsg");
            throw new AssertionException(ErrorMessage.ACCESS_TOKEN_FETCH_ERROR, errmsg);
        }
        // 获取用户信息（user_id等）
        Map<String, Object> paramMap1 = new HashMap<>();
        paramMap1.put("code", code);
        paramMap1.put("access_token", accessToken);
        // Here the configured access-token URL is called with the code and the corp token, and it
        // answers with the user's id, not with a token.
        String userInfoObjectString = HttpUtil.get(ssoLogin.getOauth2AccessTokenUrl(), paramMap1);
        if (ManageConfig.isDebuggerLog) {
            logger.info("validateCode：{}", userInfoObjectString);
        }
        JSONObject userInfoObject = JSONObject.parseObject(userInfoObjectString);
        String userNo = userInfoObject.getString("userid");
        String userTicket = userInfoObject.getString("user_ticket");
        // A blank userid aborts with SESSION_VALIDATION_ERROR before any profile request;
        // user_ticket is not checked and is passed on as read.
        if (StringUtils.isBlank(userNo)) {
            logger.info("未获取到用户ID：{}",userInfoObjectString);
            String errmsg = userInfoObject.getString("errmsg");
            throw new AssertionException(ErrorMessage.SESSION_VALIDATION_ERROR, errmsg);
        }
        // 获取用户信息（userid等）
        Map<String, Object> paramMap2 = new HashMap<>();
        paramMap2.put("userid", userNo);
        paramMap2.put("access_token", accessToken);
        String userInfoString = HttpUtil.get(ssoLogin.getOauth2UserInfoUrl(), paramMap2);
        if (ManageConfig.isDebuggerLog) {
            logger.info("user_info：{}", userInfoString);
        }
        QywxUserResult userInfo;
        try {
            userInfo = JSONObject.parseObject(userInfoString, QywxUserResult.class);
        } catch (Exception e) {
            logger.error("解析用户信息失败：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_PARSING_FAILED, e.getMessage());
        }
        // Declared outside the try so the catch can log whatever detail body was received before
        // the failure.
        String userDetailString = null;
        // 通过user_ticket获取用户详细信息（手机号、邮箱、头像、性别），失败时不影响登录
        try {
            String detailUrl = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserdetail?access_token=" + accessToken;
            // The detail endpoint takes the corp token in the query string and the user_ticket as
            // a JSON body.
            userDetailString = HttpUtil.post(detailUrl, JSON.toJSONString(Collections.singletonMap("user_ticket", userTicket)));
            if (ManageConfig.isDebuggerLog) {
                logger.info("userDetail：{}", userDetailString);
            }
            QywxUserResult detail = JSONObject.parseObject(userDetailString, QywxUserResult.class);
            // The copy runs whenever the detail parsed and the profile already has a userid. Each
            // setter takes the detail value as is, so a field missing from the detail response
            // replaces the profile value with null.
            if (detail != null && StringUtils.isNotBlank(userInfo.getUserid())) {
                userInfo.setMobile(detail.getMobile());
                userInfo.setEmail(detail.getEmail());
                userInfo.setAvatar(detail.getAvatar());
                userInfo.setGender(detail.getGender());
            }
        } catch (Exception e) {
            // A failure in the detail step is only logged, so the login still proceeds with the
            // fields from the basic profile.
            logger.error("获取用户详细信息失败：{}", userDetailString, e);
        }
        // This check comes after the detail step, so a profile without a userid still triggers the
        // detail request before failing with USER_INFO_FETCH_ERROR.
        if (StringUtils.isBlank(userInfo.getUserid())) {
            logger.error("用户信息获取错误：{}", userInfoString);
            throw new AssertionException(ErrorMessage.USER_INFO_FETCH_ERROR, userInfo.getErrmsg());
        }
        JwtTokenPayload credential = new JwtTokenPayload();
        credential.setName(userInfo.getUserid());
        credential.setDisplayName(userInfo.getName());
        credential.setMobile(userInfo.getMobile());
        credential.setEmail(userInfo.getEmail());
        credential.setAvatar(userInfo.getAvatar());
        credential.setGender(userInfo.getGender());
        return credential;
    }

    /**
     * Generic OAuth2 authorization-code flow: the code, redirect URI and client credentials are
     * posted as form fields to the configured token URL. The user comes from the access token
     * itself when it parses as a JWT with a userNo claim, otherwise from the configured user-info
     * URL. When neither yields a non-blank userNo, the method returns null instead of throwing.
     */
    public static JwtTokenPayload getAccessTokenCommon(String code) {
        SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
        // 获取accessToken
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        params.put("redirect_uri", ssoLogin.getOauth2RedirectUri());
        params.put("client_id", ssoLogin.getOauth2ClientId());
        params.put("client_secret", ssoLogin.getOauth2ClientSecret());
        String accessTokenString = HttpUtil.post(ssoLogin.getOauth2AccessTokenUrl(), params);
        if (ManageConfig.isDebuggerLog) {
            logger.info("accessToken：{}", accessTokenString);
        }
        JSONObject tokenObject = JSONObject.parseObject(accessTokenString);
        String accessToken = tokenObject.getString("access_token");
        if (accessToken == null) {
            logger.info("accessToken获取错误：{}", accessTokenString);
            // getErrorMsg picks the first non-blank error field, so servers that name that field
            // differently still give a readable message.
            throw new AssertionException(ErrorMessage.ACCESS_TOKEN_FETCH_ERROR, getErrorMsg(tokenObject));
        }
        // 尝试解析JWT
        try {
            // JWTUtil.parseToken decodes the token's payload into JwtTokenPayload. An opaque token
            // that is not a JWT throws here, and that exception, like a payload without userNo,
            // falls through to the user-info request.
            JwtTokenPayload credential = JWTUtil.parseToken(accessToken).getPayloads().toBean(JwtTokenPayload.class);
            if (credential != null && StringUtils.isNotBlank(credential.getUserNo())) {
                return credential;
            }
        } catch (Exception e) {
        }
        // 如果无法解析JWT，从用户信息接口解析JSON
        if (StringUtils.isNotBlank(ssoLogin.getOauth2UserInfoUrl())) {
            Map<String, Object> paramMap = new HashMap<>();
            // The access token travels as an access_token query parameter, not as a header.
            paramMap.put("access_token", accessToken);
            String userInfoString = HttpUtil.get(ssoLogin.getOauth2UserInfoUrl(), paramMap);
            if (ManageConfig.isDebuggerLog) {
                logger.info("user_info：{}", userInfoString);
            }
            try {
                // The user-info JSON is mapped straight onto JwtTokenPayload, so userNo is filled
                // only when the response uses the field names that class binds.
                JwtTokenPayload userInfo = JSONObject.parseObject(userInfoString, JwtTokenPayload.class);
                if (userInfo != null && StringUtils.isNotBlank(userInfo.getUserNo())) {
                    return userInfo;
                }
                logger.error("获取的用户必要信息不存在：{}", userInfoString);
                return null;
            } catch (Exception e) {
                logger.error("解析用户信息失败：{}", userInfoString);
                return null;
            }
        }
        return null;
    }

    /**
     * 从响应中获取错误信息
     */
    private static String getErrorMsg(JSONObject jsonObject) {
        // Keys are tried in this order and the first non-blank value wins. For example,
        // {"error":"invalid_grant","error_description":"Code expired"} yields Code expired; with
        // none of the keys present the result is unknown error.
        String[] message = {"error_description", "error", "message", "msg", "errmsg"};
        for (String key : message) {
            String value = jsonObject.getString(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "unknown error";
    }
}
