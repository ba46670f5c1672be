/*
 * Contract for posting a notification to a webhook URL, with a 5000 ms default timeout.
 */
package com.telrevel.doc.notify;

import com.telrevel.doc.notify2.NotifyMsg;

public interface WebhookSender {
	String send(String url, NotifyMsg msg);
	default int timeoutMillis() { return 5000; }
}
