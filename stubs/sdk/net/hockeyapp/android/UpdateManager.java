/*
 * Stand-in for HockeyApp's UpdateManager (net.hockeyapp.android.UpdateManager), written from the
 * calls the app makes; not the real SDK. It checks for no update; it only keeps the registration.
 */
package net.hockeyapp.android;

import android.app.Activity;

/**
 * In-app update registration.
 */
public final class UpdateManager {

	/**
	 * The app id of the current registration, or null when not registered.
	 */
	private static String appIdentifier;

	private UpdateManager() {
	}

	/**
	 * Registers for update checks. A later call replaces the app id.
	 * 
	 * @param activity
	 *            The activity an update would be shown on
	 * @param appIdentifier
	 *            The HockeyApp app id
	 */
	public static synchronized void register(Activity activity, String appIdentifier) {
		UpdateManager.appIdentifier = appIdentifier;
	}

	/**
	 * Ends the registration. Nothing happens when not registered.
	 */
	public static synchronized void unregister() {
		appIdentifier = null;
	}

	/**
	 * @return The app id of the current registration, or null after {@link #unregister()} or
	 *         before any registration
	 */
	public static synchronized String getAppIdentifier() {
		return appIdentifier;
	}
}
