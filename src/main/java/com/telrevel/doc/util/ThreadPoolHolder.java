/*
 * Holds one shared pool; because its queue is unbounded, tasks wait once 20 threads are busy, and
 * the pool does not grow past 20.
 */
package com.telrevel.doc.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHolder {
	private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
			20,
			100,
			30,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<>());

	public static ThreadPoolExecutor getThreadPool() {
		return threadPoolExecutor;
	}
}
