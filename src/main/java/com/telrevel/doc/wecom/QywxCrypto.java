/*
 * Checks and decrypts encrypted callbacks. Both public methods run checkSignature on the
 * ciphertext first, and only a matching signature reaches decrypt. decrypt removes the padding by
 * hand, then checks the length prefix and the trailing receiveId. Every failure is thrown as
 * IllegalArgumentException or IllegalStateException.
 */
package com.telrevel.doc.wecom;

import cn.hutool.crypto.SecureUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 企业微信回调消息的签名校验与解密。
 * 签名为 token、timestamp、nonce、密文 排序拼接后的 SHA1；
 * AES key 为 EncodingAESKey 补 "=" 后 Base64 解码（32字节），AES-CBC，IV 取 key 的前16字节，PKCS#7(32) 补位；
 * 明文为 16字节随机串 + 4字节网络序消息长度 + 消息 + receiveId(corpId)。
 */
public class QywxCrypto {

	private final String token;
	private final String receiveId;
	private final byte[] aesKey;

	public QywxCrypto(String token, String encodingAesKey, String receiveId) {
		// 43 Base64 characters plus one "=" make 44, which decode to exactly 32 bytes, a 256-bit
		// AES key.
		if (encodingAesKey == null || encodingAesKey.length() != 43) {
			throw new IllegalArgumentException("invalid EncodingAESKey");
		}
		this.token = token;
		this.receiveId = receiveId;
		this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
	}

	/**
	 * 验证回调URL，返回解密后的 echostr
	 */
	public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) {
		checkSignature(msgSignature, timeStamp, nonce, echoStr);
		return decrypt(echoStr);
	}

	/**
	 * 校验签名并解密消息，返回明文XML
	 */
	public String DecryptMsg(String msgSignature, String timeStamp, String nonce, QywxMessageEnvelope envelope) {
		checkSignature(msgSignature, timeStamp, nonce, envelope.getEncrypt());
		return decrypt(envelope.getEncrypt());
	}

	private void checkSignature(String msgSignature, String timeStamp, String nonce, String encrypt) {
		String[] array = new String[]{token, timeStamp, nonce, encrypt};
		// String.join would turn a null into "null", so missing values are rejected before
		// hashing.
		if (Arrays.stream(array).anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("signature params missing");
		}
		// Sorting makes the hash independent of the order of the arguments.
		Arrays.sort(array);
		String signature = SecureUtil.sha1(String.join("", array));
		if (!Objects.equals(signature, msgSignature)) {
			throw new IllegalStateException("signature mismatch");
		}
	}

	private String decrypt(String text) {
		byte[] original;
		try {
			// NoPadding, because this padding uses a 32-byte block, not the 16-byte AES block.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
			original = cipher.doFinal(Base64.getDecoder().decode(text));
		} catch (Exception e) {
			throw new IllegalStateException("decrypt failed", e);
		}
		// PKCS#7 补位，块大小32
		int pad = original[original.length - 1] & 0xff;
		// The pad must leave the 20 header bytes. Example: 64 bytes ending in 12 keep 52.
		if (pad < 1 || pad > 32 || pad > original.length - 20) {
			throw new IllegalStateException("decrypt failed, bad padding");
		}
		byte[] content = Arrays.copyOfRange(original, 0, original.length - pad);
		// ByteBuffer reads big-endian, which matches the network-order length after the 16 random
		// bytes.
		int msgLength = ByteBuffer.wrap(content, 16, 4).getInt();
		if (msgLength < 0 || 20 + msgLength > content.length) {
			throw new IllegalStateException("decrypt failed, bad length");
		}
		String msg = new String(content, 20, msgLength, StandardCharsets.UTF_8);
		// Every byte after the message counts as the receiveId.
		String fromReceiveId = new String(content, 20 + msgLength, content.length - 20 - msgLength, StandardCharsets.UTF_8);
		if (!Objects.equals(fromReceiveId, receiveId)) {
			throw new IllegalStateException("receiveId mismatch");
		}
		return msg;
	}
}
