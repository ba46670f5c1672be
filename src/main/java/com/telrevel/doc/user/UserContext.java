/*
 * Keeps the current request's token, user and domain in three ThreadLocals. setAccessToken or
 * setCurrentUser starts a request, getCurrentUser loads the user lazily and keeps it, and clean
 * ends the request so that values do not stay on a reused thread. The permission helpers all read
 * through getCurrentUser.
 */
package com.telrevel.doc.user;

import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.util.CacheKeys;

import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 当前请求的登录用户。登录信息以token为键保存在缓存中（有效期3天，访问时续期），
 * 另以用户ID保存其最新的token，用于踢出旧的登录。
 */
public class UserContext {
	private static final String LOGIN_USER_TOKEN = "LOGIN_USER_TOKEN_";
	private static final ThreadLocal<String> accessToken = new ThreadLocal<>();
	private static final ThreadLocal<DocUserDetails> currentUser = new ThreadLocal<>();
	private static final ThreadLocal<String> requestDomainUri = new ThreadLocal<>();

	/**
	 * 当前登录用户，未登录返回null
	 */
	public static DocUserDetails getCurrentUser() {
		DocUserDetails user = currentUser.get();
		if (user != null) {
			return user;
		}
		String token = accessToken.get();
		if (StringUtils.isBlank(token)) {
			return null;
		}
		// On a cache miss this stores null, so the next call looks the token up again.
		user = CacheHelper.get(LOGIN_USER_TOKEN + token, DocUserDetails.class);
		currentUser.set(user);
		return user;
	}

	/**
	 * 设置当前登录用户并缓存登录信息，token为空时（如开放接口用户）只在当前线程生效
	 */
	public static void setCurrentUser(String token, DocUserDetails user) {
		// The token is set on the user before the blank check, so a user that lives only on this
		// thread carries it too.
		user.setAccessToken(token);
		accessToken.set(token);
		currentUser.set(user);
		if (StringUtils.isBlank(token)) {
			return;
		}
		CacheHelper.put(LOGIN_USER_TOKEN + token, user, CacheHelper.userTokenExpireSeconds);
		// Both entries get the same expiry. This entry overwrites any earlier token of the user,
		// and logout and removeUserTokenById rely on that.
		CacheHelper.put(CacheKeys.LOGIN_USER_ID_TOKEN + user.getUserId(), token, CacheHelper.userTokenExpireSeconds);
	}

	/**
	 * 设置当前请求的token，当前用户在下次获取时按token从缓存加载
	 */
	public static void setAccessToken(String token) {
		accessToken.set(token);
		// Dropping the kept user makes the next getCurrentUser load the user of the new token.
		currentUser.remove();
	}

	/**
	 * 开放接口调用，使用系统内置账号
	 */
	public static void setOpenApiCurrentUser(DocUserDetails user) {
		// Sets only the user ThreadLocal; accessToken keeps whatever value the thread already
		// holds.
		user.setOpenApi(true);
		currentUser.set(user);
	}

	/**
	 * 退出登录，清除当前token的登录信息
	 */
	public static void logout() {
		String token = accessToken.get();
		// Read before the token entry is removed below, because getCurrentUser may need that entry
		// to load the user.
		DocUserDetails user = getCurrentUser();
		if (StringUtils.isNotBlank(token)) {
			CacheHelper.remove(LOGIN_USER_TOKEN + token);
		}
		// The per-user key is removed only if it still holds this token, so logging out an older
		// session leaves a newer login of the same user in place.
		if (user != null && Objects.equals(token, CacheHelper.get(CacheKeys.LOGIN_USER_ID_TOKEN + user.getUserId(), String.class))) {
			CacheHelper.remove(CacheKeys.LOGIN_USER_ID_TOKEN + user.getUserId());
		}
		clean();
	}

	/**
	 * 清除该用户最新的登录信息（踢下线）
	 */
	public static void removeUserTokenById(Long userId) {
		String token = CacheHelper.get(CacheKeys.LOGIN_USER_ID_TOKEN + userId, String.class);
		if (StringUtils.isNotBlank(token)) {
			CacheHelper.remove(LOGIN_USER_TOKEN + token);
		}
		CacheHelper.remove(CacheKeys.LOGIN_USER_ID_TOKEN + userId);
	}

	public static void clean() {
		accessToken.remove();
		currentUser.remove();
		requestDomainUri.remove();
	}

	public static String getRequestDomainUri() {
		return requestDomainUri.get();
	}

	public static void setRequestDomainUri(String domainUri) {
		requestDomainUri.set(domainUri);
	}

	/**
	 * 当前用户是否拥有任一权限码，未指定权限码时只要求已登录
	 */
	public static boolean haveAuth(String... authNames) {
		DocUserDetails user = getCurrentUser();
		if (user == null) {
			return false;
		}
		if (ArrayUtils.isEmpty(authNames)) {
			return true;
		}
		if (CollectionUtils.isEmpty(user.getUserAuthList())) {
			return false;
		}
		// Example: haveAuth("A", "B") for a user who holds only B returns true.
		return user.getUserAuthList().stream().anyMatch(auth -> ArrayUtils.contains(authNames, auth.getAuthName()));
	}

	public static boolean isSystemManage() {
		return haveAuth("SYSTEM_MANAGE");
	}

	/**
	 * 系统管理员在授权的管理模式下可查看全部空间
	 */
	public static boolean isManagerCanViewAll() {
		return isSystemManage() && LicenseService.manageModeEnabled;
	}
}
