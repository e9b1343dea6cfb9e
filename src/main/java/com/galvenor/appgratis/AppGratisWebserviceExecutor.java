/*
 * Supplies one lazily created, process-wide executor for webservice work, with its pool sizes and
 * keep-alive read from the SDK parameters once, on first access.
 */
package com.galvenor.appgratis;

import android.content.Context;

import com.galvenor.appgratis.core.webservice.WebserviceExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Singleton executor for webservice requests, sized from the SDK parameters.
 */
public class AppGratisWebserviceExecutor extends WebserviceExecutor {

	private static AppGratisWebserviceExecutor instance;

	/**
	 * Synchronized so that concurrent first calls build only one executor. The context is checked
	 * only while the instance is still null, and later calls ignore it.
	 */
	public static synchronized AppGratisWebserviceExecutor getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new NullPointerException("Null context");
			}

			// Missing parameters default to 1 core thread, 5 maximum threads and 5000 ms
			// keep-alive. A non-numeric value makes parseInt throw NumberFormatException, which
			// leaves instance null so the next call tries again.
			int corePoolSize = Integer.parseInt(AppGratis.parameters.get("webservice.corepoolsize", "1"));
			int maximumPoolSize = Integer.parseInt(AppGratis.parameters.get("webservice.maximumpoolsize", "5"));
			int keepAliveTime = Integer.parseInt(AppGratis.parameters.get("webservice.keepalivetime", "5000"));

			instance = new AppGratisWebserviceExecutor(corePoolSize,
					maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		return instance;
	}

	private AppGratisWebserviceExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
}
