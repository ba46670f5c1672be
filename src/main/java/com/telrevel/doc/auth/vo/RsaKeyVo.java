/*
 * The all-args constructor takes the public key first, then the private key.
 */
package com.telrevel.doc.auth.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RSA密钥对（Base64）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RsaKeyVo {
	private String publicKey;
	private String privateKey;
}
