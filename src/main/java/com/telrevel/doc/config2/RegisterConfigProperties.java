/*
 * Holds registration settings: whether registration is enabled, which email suffixes may register,
 * and the SMTP fields used to send mail. isAllowedEmailSuffix checks an address against the
 * comma-separated suffix list, and toMailAccount copies the email fields into a Hutool MailAccount
 * with fixed timeouts.
 */
package com.telrevel.doc.config2;

import cn.hutool.extra.mail.MailAccount;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class RegisterConfigProperties {

	/**
	 * 启用
	 */
	private boolean registerEnable;
	/**
	 * 用户协议地址
	 */
	private String serviceProtocolUrl;

	/**
	 * 允许的注册邮箱后缀(多个使用英文逗号分割)
	 */
	private String allowedEmailSuffix;

	/**
	 * 主机服务器
	 */
	private String emailHost;

	/**
	 * 端口号
	 */
	private Integer emailPort;

	/**
	 * 发件人
	 */
	private String emailFrom;

	/**
	 * 用户名
	 */
	private String emailUser;

	/**
	 * 密码
	 */
	private String emailPass;

	/**
	 * auth认证
	 */
	private boolean emailAuth;

	/**
	 * 是否开启ssl
	 */
	private boolean emailSslEnable;

	/**
	 * 目标部门id
	 */
	private Long targetDepartmentId;


	/**
	 * 判断是否是允许的邮箱后缀
	 */
	public boolean isAllowedEmailSuffix(String email) {
		// A blank suffix list allows every address, including null.
		if (StringUtils.isBlank(allowedEmailSuffix)) {
			return true;
		}
		if (email == null || email.indexOf('@') == -1) {
			return false;
		}
		// 获取邮箱从@开始的内容
		final String suffix = email.substring(email.indexOf('@'));
		// The suffix starts at the first '@' and keeps it, so list entries must include the '@' to
		// match; entries are trimmed, but the comparison is case-sensitive.
		final String[] emailSuffixs = allowedEmailSuffix.split(",");
		boolean aNull = Stream.of(emailSuffixs).map(String::trim).anyMatch(suffixItem -> Objects.equals(suffixItem, suffix));
		return aNull;
	}


	public MailAccount toMailAccount() {
		final MailAccount mailAccount = new MailAccount();
		mailAccount.setHost(emailHost);
		mailAccount.setPort(emailPort);
		mailAccount.setAuth(emailAuth);
		mailAccount.setFrom(emailFrom);
		mailAccount.setUser(emailUser);
		mailAccount.setPass(emailPass);
		mailAccount.setSslEnable(emailSslEnable);
		// The same 5000 value is used for the read, connection and write timeouts.
		final Long DEFAULT_TIMEOUT = 5000L;
		mailAccount.setTimeout(DEFAULT_TIMEOUT);
		mailAccount.setConnectionTimeout(DEFAULT_TIMEOUT);
		mailAccount.setWriteTimeout(DEFAULT_TIMEOUT);
		return mailAccount;
	}

}
