/*
 * Security helpers: DES encryption and masking of stored values, MD5 password hashes,
 * password-strength rules from SSO settings, RSA signature checks and public-key decryption, a
 * day-bound payment authorization check, stripping sample values from API documents, and
 * validation of signed open-API requests. secretKey serves as the DES key and as the salt for
 * md5Salt, so encrypt, decrypt and salted hashing all depend on it. validateOpenApiParam combines
 * signVerify, decryptStr and parseOpenApiParam with a cache of request salts.
 */
package com.telrevel.doc.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.text.PasswdStrength;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.config2.SsoLoginProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.enums.ApiAction;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.openapi.param.OpenQueryParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.core.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class SecurityUtil {

	private static Logger logger = LoggerFactory.getLogger(SecurityUtil.class);
	
	/**
	 * Changing this value leaves earlier encrypted strings undecryptable and earlier salted hashes
	 * unmatched.
	 */
	private static final String secretKey = "change-me-secret-key";

	/**
	 * 支付授权码解密使用的固定公钥
	 */
	private static final String paymentPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnUgIEb2jaTTGPMYRrGAtJjxT9H/dgQgLbWEtJ5x2YXFuA9vwG9EHOmOsTyqR53/dX9AZLeexbYLHQ7IHkcNHQcHdkJuJL9wnPrv6lLr+Z0QhZC2BHCR6/CvJ+WE9TpbRg+5f9OK8LaICjxGhh/+XEiMUFo9G+DNkiRzOocF1VRwIDAQAB";

	public static boolean isUnRead(String data) {
		if (StringUtils.isBlank(data)) {
			return false;
		} else {
			// A masked value holds "*****" after at least one character, as unRead produces;
			// "ab*****yz" counts as masked, but a value starting with "*****" does not.
			return data.indexOf("*****") > 0;
		}
	}

	public static String decryptIfUnRead(String data, String enData) {
		if (isUnRead(data)) {
			return decrypt(enData, false);
		} else {
			return data;
		}
	}

	/**
	 * Reverses encrypt with the same DES key; with useUnread set, the plain text is masked to its
	 * first and last three characters.
	 */
	public static String decrypt(String data, boolean useUnread) {
		if (StringUtils.isBlank(data)) {
			return null;
		}
		SymmetricCrypto des = SecureUtil.des(secretKey.getBytes());
		String decryptStr = des.decryptStr(data);
		if (useUnread && !StringUtils.isBlank(decryptStr)) {
			decryptStr = unRead(decryptStr, 3, 3);
		}
		return decryptStr;
	}

	public static String unRead(String data, int prefixLen, int suffixLen) {
		if (StringUtils.isBlank(data)) {
			return data;
		}
		prefixLen = Math.min(data.length(), prefixLen);
		suffixLen = Math.min(data.length(), suffixLen);
		// Both lengths are capped at the string length, e.g. ("13812345678", 3, 3) gives
		// "138*****678", while "ab" gives "ab*****ab".
		return data.substring(0, prefixLen) + "*****" + data.substring(data.length() - suffixLen);
	}

	public static String unReadEmail(String data) {
		if (StringUtils.isBlank(data)) {
			return data;
		}
		int atIndex = StrUtil.indexOf(data, '@');
		// atIndex is -1 when there is no '@', so such values and one-character names are returned
		// unchanged; a name "alice" becomes "al*****" followed by the original '@' part.
		if (atIndex <= 1) { // 邮箱名称太短保持原样
			return data;
		}
		String beUnRead = data.substring(0, atIndex);
		int prefixLen = Math.min(beUnRead.length(), 2);
		return beUnRead.substring(0, prefixLen) + "*****" + data.substring(atIndex);
	}

	public static String encrypt(String data) {
		if (StringUtils.isBlank(data)) {
			return null;
		}
		SymmetricCrypto des = SecureUtil.des(secretKey.getBytes());
		return des.encryptBase64(data);
	}

	private static String md5(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return DigestUtils.md5DigestAsHex(str.getBytes());
	}

	public static String md5Salt(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return new MD5(secretKey.getBytes()).digestHex(str, "UTF-8");
	}

	/**
	 * 密码校验，加盐MD5或普通MD5任一匹配即通过
	 */
	public static boolean validatePassword(String input, String password) {
		// The second argument is hashed both ways and compared with the first as is, so input must
		// already be a hex digest.
		return Objects.equals(input, md5Salt(password)) || Objects.equals(input, md5(password));
	}

	public static boolean validatePasswdStrength(String password) {
		SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
		// A missing setting or 1 disables the check; otherwise 2 accepts MIDIUM and above, 3
		// STRONG and above, 4 VERY_STRONG and above, any higher value only EXTREMELY_STRONG, and
		// EASY is refused. E.g. setting 3 with a MIDIUM password evaluates 3 <= 2 and fails.
		if(ssoLogin.getPasswdStrength() == null || Objects.equals(ssoLogin.getPasswdStrength(), 1)) {
			return true;
		}
		PasswdStrength.PASSWD_LEVEL passwdLevel = PasswdStrength.getLevel(password);
		switch (passwdLevel) {
			case EASY:
				return false;
			case MIDIUM:
				return ssoLogin.getPasswdStrength() <= 2;
			case STRONG:
				return ssoLogin.getPasswdStrength() <= 3;
			case VERY_STRONG:
				return ssoLogin.getPasswdStrength() <= 4;
			case EXTREMELY_STRONG:
				return true;
		}
		return false;
	}
	
	/**
	 * Mirrors validatePasswdStrength: null when no rule applies, one message each for settings 2
	 * and 3, and PASSWORD_FORMAT_ERROR_14 for any higher setting.
	 */
	public static ErrorMessage getPasswdStrengthDesc() {
		SsoLoginProperties ssoLogin = SystemConfigHolder.getSsoLogin();
		if(ssoLogin.getPasswdStrength() == null || Objects.equals(ssoLogin.getPasswdStrength(), 1)) {
			return null;
		}
		if(Objects.equals(ssoLogin.getPasswdStrength(), 2)) {
			return ErrorMessage.PASSWORD_FORMAT_ERROR_8;
		}
		if(Objects.equals(ssoLogin.getPasswdStrength(), 3)) {
			return ErrorMessage.PASSWORD_FORMAT_ERROR_10;
		}
		return ErrorMessage.PASSWORD_FORMAT_ERROR_14;
	}

	/**
	 * Any failure, such as a malformed key or ciphertext, yields null instead of an exception.
	 */
	public static String decryptStr(String encode, String publicKey) {
		try {
			RSA rsa = SecureUtil.rsa(null, publicKey);
			return rsa.decryptStr(encode, KeyType.PublicKey);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * sign is a hex string checked as a SHA256withRSA signature over the UTF-8 bytes of data; any
	 * decode or verification error returns false.
	 */
	public static boolean signVerify(String data, String sign, String publicKey) {
		try {
			byte[] decode = HexUtil.decodeHex(sign);
			return SecureUtil.sign(SignAlgorithm.SHA256withRSA, null, publicKey)
					.verify(data.getBytes(StandardCharsets.UTF_8), decode);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 使用固定公钥解密支付授权码
	 */
	public static String paymentDecode(String encode) {
		// Unlike decryptStr, failures propagate here; infoDecode catches them.
		RSA rsa = SecureUtil.rsa(null, paymentPublicKey);
		return rsa.decryptStr(encode, KeyType.PublicKey);
	}

	/**
	 * 支付授权码校验，需要同时校验时间
	 */
	public static String infoDecode(String encode) {
		try {
			if (StringUtils.isBlank(encode)) {
				return null;
			}
			// The decrypted text is compared as a string with the current date formatted yyyyMMdd;
			// a mismatch, blank input or decryption error returns null.
			String decodeTimeStr = SecurityUtil.paymentDecode(encode);
			// 支付授权码仅当天有效
			String nowTimeStr = DateTime.now().toString("yyyyMMdd");
			if (!Objects.equals(decodeTimeStr, nowTimeStr)) {
				return null;
			}
			return SystemInfo.getResult() + "spt" + LicenseService.authCode;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes "data" from each entry of the six parameter lists and drops three top-level keys,
	 * then reserializes; text that fails to parse is returned unchanged.
	 */
	public static String removeAllApiParamData(String apiDoc) {
		if (StringUtils.isBlank(apiDoc)) {
			return apiDoc;
		}
		try {
			JSONObject jsonObject = JSON.parseObject(apiDoc);
			removeApiParamData(jsonObject, "urlParams");
			removeApiParamData(jsonObject, "pathParams");
			removeApiParamData(jsonObject, "headerParams");
			removeApiParamData(jsonObject, "cookieParams");
			removeApiParamData(jsonObject, "formParams");
			removeApiParamData(jsonObject, "formEncodeParams");
			jsonObject.remove("memos");
			jsonObject.remove("bodyParamRowData");
			jsonObject.remove("envServiceUrl");
			return jsonObject.toJSONString();
		} catch (Exception e) {
			logger.error("parse api document error: {}", e.getMessage());
			return apiDoc;
		}
	}

	public static void removeApiParamData(JSONObject pageContent, String paramKey) {
		// A missing key gives null, which isNotEmpty treats as empty, so absent lists are skipped.
		JSONArray jsonArray = pageContent.getJSONArray(paramKey);
		if(CollectionUtils.isNotEmpty(jsonArray)) {
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				jsonObject.remove("data");
				jsonArray.set(i, jsonObject);// 覆盖原来的对象值
			}
		}
	}

	public static <T extends OpenQueryParam> T parseOpenApiParam(String originParamJson, Class<T> clazz) {
		return JSON.parseObject(originParamJson, clazz);
	}

	/**
	 * Empty content and missing key configuration are rejected before any key is chosen; then the
	 * candidate keys are tried in turn.
	 */
	public static ApiResult<Object> validateOpenApiParam(String apiKey, String paramJson, String encrypt, ApiAction api) {
		// 在此校验API的用签名或密钥
		SystemSettingProperties systemSetting = SystemConfigHolder.getSystemSetting();
		String openRsaPublicKey = systemSetting.getOpenRsaPublicKey();
		List<SystemSettingProperties.OpenRsaKey> openRsaKeyList = systemSetting.getOpenRsaKeys();
		if (StringUtils.isBlank(paramJson) || StringUtils.isBlank(encrypt)) {
			return ApiResult.warn(ErrorMessage.REQUEST_CONTENT_EMPTY);
		}
		if (StringUtils.isBlank(openRsaPublicKey) && CollectionUtils.isEmpty(openRsaKeyList)) {
			return ApiResult.warn(ErrorMessage.RSA_PUBLIC_KEY_NOT_CONFIGURED);
		}
		List<String> pubKeyList = new LinkedList<>();
		// With an apiKey, only the first configured entry for that key that grants this api is
		// used; without one, the global key and every entry granting the api are candidates.
		if (StringUtils.isNotBlank(apiKey)) {
			SystemSettingProperties.OpenRsaKey openRsaKey = null;
			if (CollectionUtils.isNotEmpty(openRsaKeyList)) {
				openRsaKey = openRsaKeyList.stream()
						.filter(key -> Objects.equals(apiKey, key.getApiKey()))
						.filter(key -> key.isAllApi() || CollectionUtils.containsAny(key.getApis(), api.getValue()))
						.findFirst()
						.orElse(null);
			}
			if (openRsaKey == null) {
				return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_API);
			}
			pubKeyList.add(openRsaKey.getPubKey());
		} else {
			if (StringUtils.isNotBlank(openRsaPublicKey)) {
				pubKeyList.add(openRsaPublicKey);
			}
			if (CollectionUtils.isNotEmpty(openRsaKeyList)) {
				List<String> otherPubList = openRsaKeyList.stream()
						.filter(key -> key.isAllApi() || CollectionUtils.containsAny(key.getApis(), api.getValue()))
						.map(SystemSettingProperties.OpenRsaKey::getPubKey)
						.collect(Collectors.toList());
				pubKeyList.addAll(otherPubList);
			}
		}
		for (String pubKey : pubKeyList) {
			// A key passes with either a hex SHA256withRSA signature of paramJson, or RSA
			// ciphertext that decrypts with that key to the SHA-256 hex of paramJson.
			boolean verifyResult = SecurityUtil.signVerify(paramJson, encrypt, pubKey);
			if (!verifyResult) {
				String shaStr = SecurityUtil.decryptStr(encrypt, pubKey);
				verifyResult = Objects.equals(shaStr, SecureUtil.sha256(paramJson));
			}
			if (!verifyResult) {
				continue;
			}
			OpenQueryParam paramObj = SecurityUtil.parseOpenApiParam(paramJson, OpenQueryParam.class);
			// Only the first key that verifies gets here; its request salt is stored in a cache
			// list, and a false return from listPut is answered with SALT_VALUE_DUPLICATE.
			boolean puted = CacheHelper.listPut("OPEN_REQUEST_REPEAT_LIST", paramObj.getSalt(), 100);
			if (!puted) {
				return ApiResult.warn(ErrorMessage.SALT_VALUE_DUPLICATE);
			}
			return ApiResult.ok();
		}
		// Reached when no candidate verifies, including when the candidate list is empty.
		return ApiResult.warn(ErrorMessage.SHA256_MISMATCH);
	}
}
