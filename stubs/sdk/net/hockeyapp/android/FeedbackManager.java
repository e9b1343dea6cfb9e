/*
 * Stand-in for HockeyApp's FeedbackManager (net.hockeyapp.android.FeedbackManager), written from the
 * calls the app makes; not the real SDK. It opens no screen and sends nothing; it only keeps the
 * registration and counts the requests to show the feedback screen.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.net.Uri;

/**
 * User feedback registration.
 */
public final class FeedbackManager {

	/**
	 * The app id of the current registration, or null when not registered.
	 */
	private static String appIdentifier;

	private static FeedbackManagerListener listener;

	private static int showCount;

	private FeedbackManager() {
	}

	/**
	 * Registers for feedback. A later call replaces the app id and listener.
	 * 
	 * @param context
	 *            Any context of the application, never null
	 * @param appIdentifier
	 *            The HockeyApp app id
	 * @param listener
	 *            The listener, may be null
	 */
	public static synchronized void register(Context context, String appIdentifier, FeedbackManagerListener listener) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		FeedbackManager.appIdentifier = appIdentifier;
		FeedbackManager.listener = listener;
	}

	/**
	 * Asks for the feedback screen. The stand-in has no screen, so it only counts the request.
	 * 
	 * @param context
	 *            The context the screen would be started from, never null
	 * @param attachments
	 *            Files to attach, may be empty
	 */
	public static synchronized void showFeedbackActivity(Context context, Uri... attachments) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		showCount++;
	}

	/**
	 * Ends the registration. Nothing happens when not registered.
	 */
	public static synchronized void unregister() {
		appIdentifier = null;
		listener = null;
	}

	/**
	 * @return The app id of the current registration, or null when not registered
	 */
	public static synchronized String getAppIdentifier() {
		return appIdentifier;
	}

	/**
	 * @return The listener of the current registration, or null when not registered
	 */
	public static synchronized FeedbackManagerListener getListener() {
		return listener;
	}

	/**
	 * @return How many times {@link #showFeedbackActivity(Context, Uri...)} was called
	 */
	public static synchronized int getShowCount() {
		return showCount;
	}
}
