package com.telrevel.stubs;

/**
 * Starts every stand-in of this folder for a manual run of the server (see the README): the HTTPS
 * stand-ins for the hosts in stubs/hosts on 127.0.0.1:443.
 */
public class StubsMain {

	/**
	 * Registers each stand-in with the server; a new stand-in adds its line here.
	 */
	public static StubServer registerAll(StubServer server) {
		WeComStub.register(server);
		DingTalkStub.register(server);
		FeishuStub.register(server);
		SsoStub.register(server);
		LlmStub.register(server);
		MilvusStub.register(server);
		VendorPaymentStub.register(server);
		FeishuBotStub.register(server);
		WeComBotStub.register(server);
		DingTalkBotStub.register(server);
		UpgradeStub.register(server);
		return server;
	}

	public static StubServer start(String address, String stubsDir) throws Exception {
		return registerAll(new StubServer()).start(address, 443, stubsDir + "/stubs.p12");
	}

	public static void main(String[] args) throws Exception {
		start(System.getProperty("stubs.address", "127.0.0.1"), System.getProperty("stubs.dir", "stubs"));
		System.out.println("stand-ins running");
	}
}
