/*
 * Decrypts Base64 event payloads with AES-256-CBC and accepts the result only when it parses as a
 * JSON object. The key is derived once in the constructor and reused by every decrypt call.
 */
package com.telrevel.doc.crypto;

import com.alibaba.fastjson2.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 飞书事件推送的解密（Encrypt Key）：AES-256-CBC，key 为 SHA-256(encryptKey)，
 * Base64 解码后的前16字节为 IV，其余为密文，PKCS#7 补位。
 */
public class AesCbcDecryptor {

	private final byte[] key;

	/**
	 * SHA-256 always yields 32 bytes, which makes SecretKeySpec select AES-256.
	 */
	public AesCbcDecryptor(String encryptKey) throws Exception {
		this.key = MessageDigest.getInstance("SHA-256").digest(encryptKey.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 解密为明文JSON；密钥不对时抛出异常
	 */
	public String decrypt(String base64) throws Exception {
		byte[] decode = Base64.getDecoder().decode(base64);
		// The JCE PKCS5Padding name performs PKCS#7 unpadding for 16-byte AES blocks, and a bad
		// pad makes doFinal throw.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(decode, 0, 16)));
		String plainText = new String(cipher.doFinal(decode, 16, decode.length - 16), StandardCharsets.UTF_8);
		// 错误的密钥偶尔也能通过补位校验，明文必须是JSON
		if (!JSON.isValidObject(plainText)) {
			// Throwing here makes a key mismatch look the same to callers as a padding failure:
			// both surface as exceptions.
			throw new IllegalStateException("decrypt failed");
		}
		return plainText;
	}
}
