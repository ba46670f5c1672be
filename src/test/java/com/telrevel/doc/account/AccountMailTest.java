/*
 * Runs the e-mail account flows against the live server, with a GreenMail SMTP server started for
 * the class. Setup points the registration settings at that server and gives the admin a known
 * address; teardown turns registration off again. Captcha codes are read straight from the
 * server's cache, which lives in this JVM. The reset test changes the admin's password and puts
 * the usual one back in a finally block, because other tests log in with it.
 */
package com.telrevel.doc.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telrevel.doc.WikiClient;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.util.CacheHelper;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Self-registration and password reset by e-mail, the mails going to an in-process SMTP server.
 */
class AccountMailTest extends AccountTestSupport {
	/**
	 * The reset code is the 32 word characters after the link's path; the host matches the _
	 * parameter that requestReset sends.
	 */
	private static final Pattern LINK = Pattern.compile("http://wiki\\.example/#/user/resetPassword/(\\w{32})");
	private static GreenMail smtp;

	@BeforeAll
	static void mailServer() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, and the port it actually bound
		// is what the mail settings receive below.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		WikiClient admin = client().loginAdmin();
		// The admin must have the address the reset mails go to before a reset can be requested.
		setAdminContact(admin);
		updateConfig(admin, "registerConfig", json("registerEnable", true, "emailHost", "127.0.0.1",
				"emailPort", smtp.getSmtp().getPort(), "emailFrom", "wiki@telrevel.example"));
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		updateConfig(client().loginAdmin(), "registerConfig", json("registerEnable", false));
	}

	/**
	 * A fresh session and its image captcha, as the person at the page reads it.
	 */
	private static String[] captcha(WikiClient client) throws Exception {
		String sessionId = UUID.randomUUID().toString();
		// Fetching the captcha image makes the server cache the code under this session id, so the
		// cache read below finds it.
		client.send("GET", "/verifyCode?sessionId=" + sessionId, null);
		return new String[]{sessionId, CacheHelper.get("LOGIN_CAPTCHA_CODE_" + sessionId, String.class)};
	}

	private static JSONObject requestReset(WikiClient client, String email) throws Exception {
		String[] captcha = captcha(client);
		return client.post("/resetPassword?_=http://wiki.example/", "sessionId", captcha[0], "email", email, "verifyCode", captcha[1]);
	}

	/**
	 * Asks for the admin's reset mail, reads the link in it and sets the new password with it.
	 */
	private static String resetAdminPassword(WikiClient client, String newPassword) throws Exception {
		// Counting the mails already received fixes the new mail's index even when earlier tests
		// have sent some.
		int before = smtp.getReceivedMessages().length;
		ok(requestReset(client, ADMIN_EMAIL));
		refused(ErrorMessage.EMAIL_SEND_TOO_FREQUENT, requestReset(client, ADMIN_EMAIL));
		// Waits up to 5000 ms for one more mail than before; the mail at index before is then the
		// first one sent here.
		assertTrue(smtp.waitForIncomingEmail(5000, before + 1));
		MimeMessage mail = smtp.getReceivedMessages()[before];
		assertEquals(ADMIN_EMAIL, mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject().endsWith(ErrorMessage.RESET_PASSWORD_SUBJECT.getMessage()), mail.getSubject());
		Matcher link = LINK.matcher(String.valueOf(((Multipart) mail.getContent()).getBodyPart(0).getContent()));
		assertTrue(link.find());
		// The code is checked first and then used to set the new password; after that use it is no
		// longer valid.
		ok(client.post("/resetPasswordIsValid", "verifyCode", link.group(1)));
		ok(client.post("/resetPasswordVerify", "verifyCode", link.group(1), "password", newPassword));
		return link.group(1);
	}

	@Test
	void passwordResetByMail() throws Exception {
		WikiClient client = client();
		String[] captcha = captcha(client);
		// The address is known, so only the wrong captcha can cause this refusal.
		refused(ErrorMessage.CAPTCHA_INCORRECT, client.post("/resetPassword", "sessionId", captcha[0], "email", ADMIN_EMAIL, "verifyCode", "wrong"));
		refused(ErrorMessage.EMAIL_ACCOUNT_NOT_FOUND, requestReset(client, "nobody@telrevel.example"));

		String code = resetAdminPassword(client, "Reset@Passw0rd");
		try {
			// Fresh clients carry no session, so each of these logins tests only the password.
			refused(ErrorMessage.USERNAME_OR_PASSWORD_ERROR, client().login(WikiClient.ADMIN, WikiClient.ADMIN_PASSWORD));
			ok(client().login(WikiClient.ADMIN, "Reset@Passw0rd"));
			refused(ErrorMessage.RESET_PASSWORD_LINK_INVALID, client.post("/resetPasswordIsValid", "verifyCode", code));
			refused(ErrorMessage.RESET_PASSWORD_LINK_INVALID, client.post("/resetPasswordVerify", "verifyCode", code, "password", "Other@Passw0rd"));
		} finally {
			// a used link ends the three-minute wait, so the old password can be set again at once
			resetAdminPassword(client, WikiClient.ADMIN_PASSWORD);
		}
	}

	@Test
	void registrationRunsIntoTheUserCap() throws Exception {
		// unlicensed the cap is one active account, the admin: registering and activating are refused
		WikiClient client = client();
		int mails = smtp.getReceivedMessages().length;
		String[] captcha = captcha(client);
		JSONObject registered = client.post("/register", "sessionId", captcha[0], "email", "new@telrevel.example", "userNo", "new-user",
				"userName", "New", "password", "New@Passw0rd", "verificationCode", captcha[1]);
		refused(ErrorMessage.USER_LIMIT_REACHED, registered);
		// Activation is refused with the cap message even for a code that no mail carried.
		refused(ErrorMessage.USER_LIMIT_REACHED, client.post("/registerVerify", "verifyCode", "0123456789abcdef"));
		// No registration or activation mail went out.
		assertEquals(mails, smtp.getReceivedMessages().length);
	}
}
