package com.galvenor.appgratis.core.webservice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that runs the webservice calls and package downloads.
 */
public class WebserviceExecutor extends ThreadPoolExecutor {

	/**
	 * Same arguments as the ThreadPoolExecutor constructor
	 */
	public WebserviceExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
