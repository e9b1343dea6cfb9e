/*
 * Stand-in for HockeyApp's CrashManager (net.hockeyapp.android.CrashManager), written from the
 * calls the app makes; not the real SDK. It installs no handler and sends nothing; it only keeps
 * what it is registered with.
 */
package net.hockeyapp.android;

import android.content.Context;

/**
 * Crash reporting registration.
 */
public final class CrashManager {

	private static String appIdentifier;

	private static CrashManagerListener listener;

	private CrashManager() {
	}

	/**
	 * Registers for crash reporting. A later call replaces the app id and listener.
	 * 
	 * @param context
	 *            Any context of the application, never null
	 * @param appIdentifier
	 *            The HockeyApp app id
	 * @param listener
	 *            The listener, may be null
	 */
	public static synchronized void register(Context context, String appIdentifier, CrashManagerListener listener) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		CrashManager.appIdentifier = appIdentifier;
		CrashManager.listener = listener;
	}

	/**
	 * @return The app id of the last registration, or null if there was none
	 */
	public static synchronized String getAppIdentifier() {
		return appIdentifier;
	}

	/**
	 * @return The listener of the last registration, or null
	 */
	public static synchronized CrashManagerListener getListener() {
		return listener;
	}
}
