package com.telrevel.doc.share;

import static com.telrevel.doc.enums.ErrorMessage.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.WikiClient;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Paid reading needs the vendor's payment auth code; the licence stand-in refuses every code, so
 * paid reading stays off and each step says so.
 */
class PaidReadingTest extends ShareFixture {
	private static final String PAYMENT_CODE = "system_payment_code";

	@Test
	void paidReadingStaysOffAndUnpaidOrdersOpenNothing() throws Exception {
		WikiClient admin = client().loginAdmin();
		refused(AUTH_CODE_VERIFICATION_FAILED, admin.post("/system/config/updateCommonConfig", "code", PAYMENT_CODE,
				"value", "{\"openStatus\":1,\"authCode\":\"made-up-code\"}"));
		// switched off it is stored without asking
		String off = "{\"openStatus\":0,\"authCode\":\"made-up-code\"}";
		ok(admin.post("/system/config/updateCommonConfig", "code", PAYMENT_CODE, "value", off));
		assertEquals(off, ok(admin.post("/system/config/getCommonConfig", "code", PAYMENT_CODE)).getString("data"));

		JSONObject space = openSpace(admin);
		long spaceId = space.getLongValue("id");
		String uuid = space.getString("uuid");
		refused(ENABLE_PAID_FEATURE_FOR_PAID_READING, share(admin, spaceId, "shareEnablePayment", 1, "sharePrice", 990));
		ok(share(admin, spaceId, "shareEnablePassword", 1, "sharePassword", "paid-pass", "sharePrice", 990));
		Reader reader = reader("10.6.3.1");
		// a password space, not a paid one (412)
		assertEquals(410, reader.open("page/list", "space", uuid).getIntValue("errCode"));
		JSONObject ware = data(reader.open("paymentInfo", "space", uuid));
		assertEquals(space.getString("name"), ware.getString("wareName"));
		assertEquals(990, ware.getLongValue("sharePrice"));
		refused(PAID_READING_FEATURE_DISABLED, reader.open("paymentCreate", "space", uuid, "visitUrl", "http://wiki.example/#/share/" + uuid));
		refused(ORDER_NOT_FOUND, reader.open("paymentStatus", "orderNo", "SO-none"));
		refused(ORDER_NOT_FOUND, admin.post("/doc-wiki/wiki-dynamic-password/payment/syncStatus", "orderNo", "SO-none"));

		// orders as the billing service leaves them when nobody pays, stored as paymentCreate stores them
		String orderNo = unique("SO");
		for (int i = 0; i < 5; i++) {
			bean(JdbcTemplate.class).update("insert into wiki_dynamic_password (source_id, source_type, share_password, single_visit,"
					+ " allow_use_num, expiry_day, source_from, order_no, order_status, ware_password, visit_ip, created)"
					+ " values (?, 1, ?, 0, 0, 0, 2, ?, 1, 'bm90LXBhaWQ=', '10.6.3.2', now())", spaceId, orderNo + "-pw" + i, orderNo + i);
		}
		Reader buyer = reader("10.6.3.2");
		// five unpaid orders from one IP within five minutes stop a sixth
		refused(TOO_MANY_UNPAID_ORDERS, buyer.open("paymentCreate", "space", uuid));
		JSONObject order = rows(admin.post("/doc-wiki/wiki-dynamic-password/payment/list", "keywords", orderNo + "0", "pageNum", 1, "pageSize", 20))
				.getJSONObject(0);
		assertEquals(1, order.getIntValue("orderStatus"));
		assertEquals(2, order.getIntValue("yn"), "an unpaid order is listed as not valid");
		// with paid reading off the billing service is not asked about it, and the order's password opens nothing
		refused(PAID_READING_FEATURE_DISABLED, buyer.open("paymentStatus", "orderNo", orderNo + "0"));
		assertNotEquals(200, buyer.unlock("space", uuid, orderNo + "-pw0").getIntValue("errCode"));
		assertEquals(410, buyer.open("page/list", "space", uuid).getIntValue("errCode"));
	}
}
