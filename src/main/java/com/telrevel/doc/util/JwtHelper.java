/*
 * Signs and verifies HMAC-SHA256 JSON Web Tokens with the OnlyOffice secret, which is read from
 * the system settings on every call. A token made by createToken verifies in readToken only while
 * that secret stays the same. Errors are swallowed: signing returns an empty string and reading
 * returns null.
 */
package com.telrevel.doc.util;

import java.util.Map;

import com.telrevel.doc.config2.SystemConfigHolder;

import org.primeframework.jwt.Verifier;
import org.primeframework.jwt.domain.JWT;
import org.primeframework.jwt.hmac.HMACSigner;
import org.primeframework.jwt.hmac.HMACVerifier;

public class JwtHelper {

    /**
     * 生成token，失败时返回空字符串
     */
    public static String createToken(Map<String, Object> payloadClaims) {
        String token = "";
        try {
            HMACSigner signer = HMACSigner.newSHA256Signer(SystemConfigHolder.getSystemSetting().getOnlyOfficeSecret());
            JWT jwt = new JWT();
            // Each map entry becomes one claim under the same key.
            for (String key : payloadClaims.keySet()) {
                jwt.addClaim(key, payloadClaims.get(key));
            }
            token = JWT.getEncoder().encode(jwt, signer);
        } catch (Exception e) {
        }
        return token;
    }

    /**
     * 是否开启了 token 功能
     */
    public static boolean tokenEnabled() {
        String onlyOfficeSecret = SystemConfigHolder.getSystemSetting().getOnlyOfficeSecret();
        // Only a null or empty secret turns tokens off. A secret made of spaces still counts as
        // enabled.
        return (onlyOfficeSecret != null) && !onlyOfficeSecret.isEmpty();
    }

    /**
     * 解析 token，失败时返回 null
     */
    public JWT readToken(String token) {
        try {
            Verifier verifier = HMACVerifier.newVerifier(SystemConfigHolder.getSystemSetting().getOnlyOfficeSecret());
            // The decoder checks the signature with the verifier. Any failure returns null, so
            // callers must check for null.
            return JWT.getDecoder().decode(token, verifier);
        } catch (Exception e) {
            return null;
        }
    }
}
