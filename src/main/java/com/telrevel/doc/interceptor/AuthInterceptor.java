/*
 * Spring MVC interceptor that prepares per-request thread state (user context, locale, CORS
 * headers) and then gates handler methods by their annotations. preHandle resets UserContext, sets
 * the locale, writes CORS headers, checks the domain license and picks up an access token. It then
 * enforces only the first annotation it finds, in the order Permission, IntegrateApi, SpaceAccess,
 * OpenApiAccess. Each denial writes an ApiResult to the response and returns false.
 * Password-protected spaces, pages and integrations share verifyAuthToken, which checks an
 * encrypted cookie against the client IP and against either a dynamic password record or the
 * static share password.
 */
package com.telrevel.doc.interceptor;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.extra.servlet.ServletUtil;

import com.alibaba.fastjson2.JSON;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPassword;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.UserInfoMapper;
import com.telrevel.doc.x.annotation.IntegrateApi;
import com.telrevel.doc.x.annotation.OpenApiAccess;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.x.annotation.SpaceAccess;
import com.telrevel.doc.app.auth.WebsiteLogin;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SsoWebsiteLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.api.vo.SharePasswordVo;
import com.telrevel.doc.commerce.OrderStatus;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserAuthService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.WikiDynamicPasswordManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.ProtectedContentUtils;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.SsoLoginResult;
import com.telrevel.doc.vo.UserDepartmentVo;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 使用拦截器做授权+登录检查
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {
	private static final Logger log = LoggerFactory.getLogger(AuthInterceptor.class);
	@Resource
	private UserInfoService userInfoService;
	@Resource
	private UserInfoMapper userInfoMapper;
	@Resource
	private WebsiteLogin thirdPartyLoginService;
	@Resource
	private LicenseService systemAuthService;
	@Resource
	private UserAuthService userAuthService;
	@Resource
	private WikiSpaceManager wikiSpaceService;
	@Resource
	private WikiPageManager wikiPageService;
	@Resource
	private WikiIntegrateManager wikiIntegrateService;
	@Resource
	WikiDynamicPasswordManager wikiDynamicPasswordService;
	@Resource
	SystemConfigService systemConfigService;
	@Resource
	UserDepartmentService userDepartmentService;
	private final ThreadLocal<Long> requestStartTime = new ThreadLocal<>();

	/**
	 * Spring calls this only for requests whose preHandle returned true, so the cleanup here
	 * covers just those requests.
	 */
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		requestStartTime.remove();
		UserContext.clean();
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Cleared again at the start because afterCompletion is skipped when preHandle returns
		// false or throws, which could leave a previous request's user on a pooled thread.
		UserContext.clean();
		// The "_" parameter is stored first because checkDomainAuthorization reads it back from
		// UserContext further down.
		UserContext.setRequestDomainUri(request.getParameter("_"));
		// 根据请求参数设置语言，默认使用系统设置的语言
		String language = SystemConfigHolder.getSystemSetting().getLanguage();
		// Falls back to the system language when "_lang" is absent; checkSsoLogin may later
		// replace this with the logged-in user's own language.
		LocaleContextHolder.setLocale(MessageUtil.toLocale(request.getParameter("_lang"), language));
		// 设置CORS响应头
		setCorsHeaders(request, response);
		// 非HandlerMethod的请求不检查Permission等注解
		if (!(handler instanceof HandlerMethod)) {
			// Non-controller handlers get the locale and CORS headers but skip the domain check,
			// token pickup and all annotation checks.
			return true;
		}
		// May throw AssertionException, which propagates out of preHandle instead of writing an
		// ApiResult.
		checkDomainAuthorization(request);
		Cookie cookie = ServletUtil.getCookie(request, "accessToken");
		// The accessToken cookie wins; the request parameter is read only for the AI chat stream
		// URI and only when the cookie is absent.
		if (cookie != null) {
			UserContext.setAccessToken(cookie.getValue());
		} else if (request.getRequestURI().endsWith("/open-api/ai/chats/stream")) {
			// AI聊天流式接口没有cookie时使用参数传递的accessToken
			UserContext.setAccessToken(request.getParameter("accessToken"));
		}
		// Only the first matching annotation is enforced: a handler carrying both Permission and
		// SpaceAccess gets only the login and permission check.
		Permission permission = getHandlerAnnotation(handler, Permission.class);
		if (permission != null) {
			return checkSsoLogin(request, response, permission);
		}
		// 文档集成功能默认没有登录，通过链接直接访问
		IntegrateApi integrateAnn = getHandlerAnnotation(handler, IntegrateApi.class);
		if (integrateAnn != null) {
			return checkIntegrateAccess(request, response);
		}
		// 文档空间没有登录也可以访问，这里校验空间的访问密码
		SpaceAccess spaceAccess = getHandlerAnnotation(handler, SpaceAccess.class);
		if (spaceAccess != null) {
			return checkSpaceAccess(request, response);
		}
		OpenApiAccess openApiAccess = getHandlerAnnotation(handler, OpenApiAccess.class);
		if (openApiAccess != null) {
			return checkOpenApiAccess(request, response, openApiAccess);
		}
		// Handlers with none of the four annotations are let through with no login.
		return true;
	}

	/**
	 * 检查签名
	 */
	private boolean checkOpenApiAccess(HttpServletRequest request, HttpServletResponse response, OpenApiAccess openApiAccess) {
		String appKey = request.getParameter("key");
		String content = request.getParameter("content");
		String signature = request.getParameter("encrypt"); // 签名
		// A nonblank "signature" parameter overrides the older "encrypt" parameter, so either name
		// works.
		signature = StringUtils.defaultIfBlank(request.getParameter("signature"), signature);
		// Key, content and signature are validated together for the action named on the
		// annotation; on success the loaded user summary becomes the open-api user.
		ApiResult result = SecurityUtil.validateOpenApiParam(appKey, content, signature, openApiAccess.action());
		if (!result.isOk()) {
			ApiResult.warn(result.getErrMsg()).send(response);
			return false;
		}
		DocUserDetails userInfo = userInfoService.loadUserSummary();
		UserContext.setOpenApiCurrentUser(userInfo);
		return true;
	}

	/**
	 * 文档集成功能默认没有登录，通过链接直接访问
	 */
	private boolean checkIntegrateAccess(HttpServletRequest request, HttpServletResponse response) {
		String integrateKey = request.getParameter("integrate");
		String spaceKey = request.getParameter("space");
		// The pageId parameter doubles as the probation code that can bypass the password.
		String probationCode = request.getParameter("pageId");
		WikiIntegrate wikiIntegrate = wikiIntegrateService.findIntegrateByKey(integrateKey);
		if (wikiIntegrate == null) {
			ApiResult.warn(ErrorMessage.INFO_NOT_FOUND).send(response);
			return false;
		}
		// Any integrate status other than 2 is treated as offline, and then only the integration's
		// charge user may pass.
		if (!Objects.equals(wikiIntegrate.getIntegrateStatus(), 2)) {
			// 集成已下线
			DocUserDetails currentUser = UserContext.getCurrentUser();
			boolean adminUser = currentUser != null && Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId());
			if (currentUser == null || !adminUser) {
				// 匿名或者非负责人，禁止访问
				ApiResult.warn(ErrorMessage.DOCUMENT_NOT_PUBLISHED).send(response);
				return false;
			}
		}
		// Only an exact value of 1 turns on password protection; null or any other value leaves
		// the integration open.
		if (!Objects.equals(wikiIntegrate.getShareEnablePassword(), 1)) {
			// 非密码集成，不需要验证访问密码
			return true;
		}
		// 启用试阅的情况下，如果存在试阅码，且已经验证通过，可以免密码访问空间
		if (Objects.equals(wikiIntegrate.getShareEnableProbation(), 1)) {
			if (StringUtils.isBlank(probationCode)) {
				// 没有试阅码，直接免密码访问空间
				return true;
			}
			// Probation ids come from the space named by the "space" parameter. If that space is
			// missing, the request falls through to the password check.
			WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(spaceKey, true);
			// Probation ids are a comma-separated list: with ids "a,b", pageId "b" passes and
			// pageId "c" falls through to the password check.
			if (wikiSpace != null && StringUtils.equalsAny(probationCode, StringUtils.split(wikiSpace.getShareProbationIds(), ","))) {
				// 存在试阅码，验证通过，可以免密码访问空间
				return true;
			}
		}
		// hasOrder only changes the failure code, 413 when payment is enabled and 411 otherwise.
		// The data carries the trimmed password tip.
		boolean hasOrder = systemConfigService.isConfigEnabled() && Objects.equals(wikiIntegrate.getShareEnablePayment(), 1);
		Cookie cookie = ServletUtil.getCookie(request, "integrateAuthToken");
		// Integrations use their own integrateAuthToken cookie, separate from the spaceAuthToken
		// cookie used by spaces and pages.
		if (!verifyAuthToken(request, cookie, wikiIntegrate.getSharePassword())) {
			int code = hasOrder ? 413 : 411;
			ApiResult result = ApiResult.failure(code, ErrorMessage.PASSWORD_PROMPT);
			// 设置密码提示
			result.setData(StringUtils.trim(wikiIntegrate.getSharePasswordTips()));
			result.send(response);
			return false;
		}
		return true;
	}

	private boolean checkSpaceAccess(HttpServletRequest request, HttpServletResponse response) {
		String spaceKey = request.getParameter("space");
		String probationCode = request.getParameter("pageId");
		// When no space matches the key, the same key is tried as a page title. That page branch
		// has no probation bypass and fails with plain 410 and no tip.
		WikiSpace wikiSpace = wikiSpaceService.findSpaceByKey(spaceKey, true);
		if (wikiSpace == null) {
			// 没有空间时直接使用key找文档，如果找到文档且有密码，则校验文档的访问密码
			WikiPage wikiPage = wikiPageService.findPageByTitle(spaceKey);
			if (wikiPage == null) {
				ApiResult.warn(ErrorMessage.INFO_NOT_FOUND).send(response);
				return false;
			}
			// A page with a blank share password is open to everyone.
			if (StringUtils.isBlank(wikiPage.getSharePassword())) {
				return true;
			}
			Cookie cookie = ServletUtil.getCookie(request, "spaceAuthToken");
			if (!verifyAuthToken(request, cookie, wikiPage.getSharePassword())) {
				ApiResult.failure(410, ErrorMessage.PASSWORD_PROMPT).send(response);
				return false;
			}
			return true;
		}
		if (!Objects.equals(wikiSpace.getShareEnablePassword(), 1)) {
			// 非密码空间，不需要验证空间的访问密码
			return true;
		}
		// 启用试阅的情况下，如果存在试阅码，且已经验证通过，可以免密码访问空间
		if (Objects.equals(wikiSpace.getShareEnableProbation(), 1)) {
			if (StringUtils.isBlank(probationCode)) {
				// 没有试阅码，直接免密码访问空间
				return true;
			}
			if (StringUtils.equalsAny(probationCode, StringUtils.split(wikiSpace.getShareProbationIds(), ","))) {
				// 存在试阅码，验证通过，可以免密码访问空间
				return true;
			}
		}
		// Mirrors the integrate branch with its own codes, 412 when payment is enabled and 410
		// otherwise.
		boolean hasPayment = systemConfigService.isConfigEnabled() && Objects.equals(wikiSpace.getShareEnablePayment(), 1);
		Cookie cookie = ServletUtil.getCookie(request, "spaceAuthToken");
		if (!verifyAuthToken(request, cookie, wikiSpace.getSharePassword())) {
			int code = hasPayment ? 412 : 410;
			ApiResult result = ApiResult.failure(code, ErrorMessage.PASSWORD_PROMPT);
			// 设置密码提示
			result.setData(StringUtils.trim(wikiSpace.getSharePasswordTips()));
			result.send(response);
			return false;
		}
		return true;
	}

	/**
	 * The cookie value is decrypted and parsed as SharePasswordVo JSON. Any decrypt or parse
	 * exception is logged and counts as failure, so a bad cookie simply re-prompts for the
	 * password.
	 */
	private boolean verifyAuthToken(HttpServletRequest request, Cookie cookie, String sharePassword) {
		if (cookie == null) {
			return false;
		}
		try {
			String clientIp = ServletUtil.getClientIP(request);
			String authEncrypt = cookie.getValue();
			String authValue = SecurityUtil.decrypt(authEncrypt, false);
			SharePasswordVo sharePasswordVo = JSON.parseObject(authValue, SharePasswordVo.class);
			if (sharePasswordVo == null || !Objects.equals(sharePasswordVo.getIp(), clientIp)) {
				// 只允许同一个IP访问
				return false;
			}
			// 此处优先处理已存在的动态密码信息
			if (sharePasswordVo.getId() != null) {
				// When the token names a dynamic password, that record alone decides, and the
				// sharePassword argument is ignored.
				WikiDynamicPassword dynamicPassword = wikiDynamicPasswordService.getById(sharePasswordVo.getId());
				if (dynamicPassword == null) {
					return false;
				}
				if (Objects.equals(dynamicPassword.getSingleVisit(), 1)) {
					// 验证缓存中的IP是否变动
					String visitIp = CacheHelper.get("DYNAMIC_PASSWORD_SINGLE_" + dynamicPassword.getId(), String.class);
					if (visitIp != null && !Objects.equals(visitIp, clientIp)) {
						return false;
					}
				}
				if (dynamicPassword.getExpiryDay() != null && dynamicPassword.getExpiryDay() > 0) {
					Date retrievalDate = dynamicPassword.getCreated();
					if (retrievalDate != null) {
						DateTime now = DateTime.now();
						// Whole days since the record was created are compared to expiryDay: with
						// expiryDay 7, day 7 still passes and day 8 fails. A null or non-positive
						// expiry, or a null created date, means no limit.
						long days = now.between(retrievalDate, DateUnit.DAY);
						if (days > dynamicPassword.getExpiryDay()) {
							// 密码或订单生效周期验证失败
							return false;
						}
					}
				}
				// Source 2 is order mode: the order must be paid, and the token's md5 must match
				// the salted md5 of the decoded ware password.
				if (Objects.equals(dynamicPassword.getSourceFrom(), 2)) {
					// 订单模式，需要校验订单状态是否已支付
					if (!OrderStatus.isPaid(dynamicPassword.getOrderStatus())) {
						return false;
					}
					// 验证订单支付密码与认证签名校验的支付密码是否一致
					String paymentMd5 = SecurityUtil.md5Salt(SecurityUtil.paymentDecode(dynamicPassword.getWarePassword()));
					return Objects.equals(paymentMd5, sharePasswordVo.getMd5());
				}
				// 密码模式
				String sharePasswordMd5 = SecurityUtil.md5Salt(dynamicPassword.getSharePassword());
				return Objects.equals(sharePasswordMd5, sharePasswordVo.getMd5());
			}
			// 不存在动态密码信息，则为空间密码，直接校验
			if (!StringUtils.isNotBlank(sharePassword)) {
				return false;
			}
			String sharePasswordMd5 = SecurityUtil.md5Salt(sharePassword);
			return Objects.equals(sharePasswordVo.getMd5(), sharePasswordMd5);
		} catch (Exception e) {
			log.error("auth error", e);
			return false;
		}
	}

	private boolean checkSsoLogin(HttpServletRequest request, HttpServletResponse response, Permission permission) {
		// sso登录处理
		DocUserDetails currentUser = UserContext.getCurrentUser();
		SsoLoginProperties ssoLoginConfig = SystemConfigHolder.getSsoLogin();
		if (ssoLoginConfig.isWebsiteLogin()) {
			// 对接第三方网站的方式，从cookie中获取token
			SsoWebsiteLoginProperties websiteConfig = SystemConfigHolder.getSsoWebsiteLogin();
			// In website mode the configured cookie supplies the token and replaces any
			// accessToken set in preHandle. When it is missing, a 401 carries the login page URL.
			Cookie cookie = ServletUtil.getCookie(request, websiteConfig.getTokenCookieKey());
			if (cookie == null || StringUtils.isBlank(cookie.getValue())) {
				log.info("website login no cookie, redirect login");
				ApiResult result = ApiResult.failure(401, ErrorMessage.LOGIN_FIRST);
				result.setData(websiteConfig.getLoginPageUrl());
				result.send(response);
				return false;
			}
			// 获取token，通过token获取用户信息
			String token = cookie.getValue();
			UserContext.setAccessToken(token);
			currentUser = UserContext.getCurrentUser();
			// Only when the token resolves to no user is the third-party login called to build
			// one.
			if (currentUser == null) {
				// 使用第三方登录服务登录，获取登录信息
				if (!loginWebsiteUser(response, token, websiteConfig.getLoginPageUrl())) {
					return false;
				}
				currentUser = UserContext.getCurrentUser();
			}
		} else if (ssoLoginConfig.isOauth2Login() && ssoLoginConfig.isSingleLoginType() && currentUser == null) {
			// 仅使用OAuth2登录的情况下，如果没有登录则返回OAuth2授权地址，用于提示用户登录授权
			ApiResult result = ApiResult.failure(401, ErrorMessage.LOGIN_FIRST);
			// In OAuth2-only mode, an anonymous caller gets a 401 whose data is the authorize URL,
			// so the client can start OAuth2.
			result.setData(ssoLoginConfig.createOauth2AuthorizeUrl());
			result.send(response);
			return false;
		}
		// All other anonymous cases, including mixed login modes, end with 400 LOGIN_REQUIRED.
		if (currentUser == null) {
			ApiResult.failure(400, ErrorMessage.LOGIN_REQUIRED).send(response);
			// 未登录提示
			return false;
		}
		// 按用户的语言设置切换语言，默认使用系统设置的语言
		String language = SystemConfigHolder.getSystemSetting().getLanguage();
		// This replaces the locale set in preHandle with the user's language, keeping the system
		// language as fallback.
		LocaleContextHolder.setLocale(MessageUtil.toLocale(currentUser.getLanguage(), language));
		// 根据权限码进行判断是否拥有权限
		String[] authNames = Stream.of(permission.value(), permission.authNames(), permission.role(), permission.module())
				.flatMap(Arrays::stream).toArray(String[]::new);
		// value, authNames, role and module are merged into one array, and UserContext.haveAuth
		// decides whether the user holds them.
		if (!UserContext.haveAuth(authNames)) {
			ApiResult.warn(ErrorMessage.NO_PERMISSION).send(response);
			return false;
		}
		return true;
	}

	/**
	 * 处理第三方网站回传的用户信息
	 */
	private synchronized boolean loginWebsiteUser(HttpServletResponse response, String token, String loginPageUrl) {
		// The method is synchronized on the interceptor instance, so website logins from all
		// requests run one at a time. The third-party login gets only the token.
		SsoLoginResult result = thirdPartyLoginService.login(null, token, null);
		if (!result.isSuccess()) {
			log.info("website login not success, redirect login: {}", JSON.toJSONString(result));
			ApiResult ret = ApiResult.failure(401, ErrorMessage.LOGIN_FIRST);
			ret.setData(loginPageUrl);
			ret.send(response);
			return false;
		}
		// 检查用户信息
		UserInfo userInfo = result.getUserInfo(null);
		// Users are matched by their userNo as account. An unknown user is saved first, and that
		// same object is then used to load permissions and department.
		UserInfo userInfoDb = userInfoService.findUserByAccount(userInfo.getUserNo());
		if (userInfoDb == null) {
			log.info("website login user not found in database, start register user: {}", userInfo.getUserNo());
			userInfoService.saveUser(userInfo);
			userInfoDb = userInfo;
		}
		// 获取用户的权限
		List userAuthInfos = userAuthService.listUserAuthInfos(userInfoDb.getId());
		// 获取用户的部门
		UserDepartmentVo department = userDepartmentService.loadUserDepartmentItem(userInfoDb.getId());
		// Binds the assembled user details to the token in UserContext, where checkSsoLogin reads
		// them back right after this returns.
		UserContext.setCurrentUser(token, new DocUserDetails(userInfoDb, department, userAuthInfos));
		return true;
	}

	/**
	 * 检查当前请求访问域名是否已经授权
	 */
	private void checkDomainAuthorization(HttpServletRequest request) {
		// 判断请求路径上包含/doc-wiki或者/telrevel-doc-wiki的情况
		String requestURI = request.getRequestURI();
		// Only paths containing either wiki prefix are checked, and the open-api and file paths
		// under them are exempt.
		if (requestURI.contains("/doc-wiki") || requestURI.contains("/telrevel-doc-wiki")) {
			// 开放接口和文件接口不检查
			boolean allowedApi = requestURI.contains("/doc-wiki/open-api/")
					|| requestURI.contains("/doc-wiki/file/")
					|| requestURI.contains("/doc-wiki/common/file")
					|| requestURI.contains("/telrevel-doc-wiki/common/file")
					|| requestURI.contains("/telrevel-doc-wiki/open-api/");
			if (!allowedApi) {
				String requestDomainUri = UserContext.getRequestDomainUri();
				// A denied domain blocks the request only while an upgrade license is present. The
				// domain comes from the "_" parameter stored in preHandle.
				if (systemAuthService.hasUpgradeLicense() && systemAuthService.isDomainDenied(requestDomainUri)) {
					log.warn("当前访问域名未被授权: {}", requestDomainUri);
					throw new AssertionException(ErrorMessage.DOMAIN_NOT_AUTHORIZED);
				}
			}
		}
	}

	/**
	 * 设置CORS响应头
	 */
	private void setCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
		String requestUrl = request.getRequestURL().toString();
		String originHeader = request.getHeader("Origin");
		// Headers are written only when Origin matches the request's own domain or IP. The request
		// also gets a JSON content type, which is skipped otherwise.
		if (ProtectedContentUtils.isSameDomainOrIp(originHeader, requestUrl)) {
			// 使用请求头中的origin处理跨域请求
			response.setHeader("Access-Control-Allow-Origin", originHeader);
			response.setHeader("Access-Control-Allow-Methods", "HEAD,GET,POST,PUT,DELETE");
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setContentType("application/json; charset=utf-8");
		}
	}

	private <T extends Annotation> T getHandlerAnnotation(Object handler, Class<T> annClass) {
		// The cast relies on preHandle having returned early for non-HandlerMethod handlers. A
		// method annotation takes precedence over one on the declaring class.
		HandlerMethod h = (HandlerMethod) handler;
		T annotation = h.getMethod().getAnnotation(annClass);
		if (annotation == null) {
			annotation = h.getMethod().getDeclaringClass().getAnnotation(annClass);
		}
		return annotation;
	}
}
