package com.galvenor.appgratis;

import android.app.Activity;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.tracking.Tracker;
import com.galvenor.appgratis.tracking.Tracking;

import java.io.InvalidClassException;

/**
 * The only tracking entry point.
 *
 */
public class AppGratisTracker {

	/**
	 * Regex for a single dot or backslash; replaceAll removes every match, so "home.screen\\main"
	 * becomes "homescreenmain".
	 */
	public static final String PATTERN = "(\\.|\\\\)";

	/**
	 * Set only by start() and stop() in this class, so it reflects whichever of the two was called
	 * last here.
	 */
	private static boolean started = false;

	/**
	 * Starts the tracker.
	 */
	public static void start() {
		started = true;
		Tracker.start();
	}

	/**
	 * Stops the tracker.
	 */
	public static void stop() {
		started = false;
		Tracker.stop();
	}

	/**
	 * Indicates if the tracker is started or not.
	 *
	 * @return TRUE if started, FALSE otherwise.
	 */
	public static boolean isStarted() {
		return started;
	}

	/**
	 * Add a tracker to the list of subscribed trackers.
	 * Do not subscribe the same tracker class more than once.
	 *
	 * @param tracker Tracker to subscribe.
	 */
	public static void subscribeTracker(Tracking tracker) {
		// A rejected tracker is only logged; the caller gets no signal that subscription failed.
		try {
			Tracker.subscribeTracker(tracker);
		} catch (InvalidClassException e) {
			Logger.error("Unable to subscribe a tracker.", e);
		}
	}

	/**
	 * Remove a tracker from the list of subscribed trackers by its class.
	 *
	 * @param tracker Class of the tracker to unsubscribe.
	 */
	public static void unsubscribeTracker(Class<? extends Tracking> tracker) {
		Tracker.unsubscribeTracker(tracker);
	}

	/**
	 * Starts a new session.
	 *
	 * @param activity
	 */
	public static void startSession(Activity activity) {
		Tracker.getInstance().startSession(activity);
	}

	/**
	 * Stops a session.
	 *
	 * @param activity
	 */
	public static void stopSession(Activity activity) {
		Tracker.getInstance().stopSession(activity);
	}

	public static void rejoinSession(Activity activity) {
		Tracker.getInstance().rejoinSession(activity);
	}

	public static void leaveSession(Activity activity) {
		Tracker.getInstance().leaveSession(activity);
	}

	/**
	 * Tracks an event. Dots and backslashes are stripped from the text parameters.
	 *
	 * @param domain Domain of the event.
	 * @param key Key of the event.
	 * @param title Title of the event.
	 * @param value Value of the event.
	 */
	public static void trackEvent(String domain, String key, String title, long value) {
		// Checked before replaceAll, which cannot be called on a null string.
		if(domain == null || key == null || title == null) {
			Logger.error("Null parameter on event tracking.");
			return;
		}

		String cleanDomain = domain.replaceAll(PATTERN, "");
		String cleanKey = key.replaceAll(PATTERN, "");
		String cleanTitle = title.replaceAll(PATTERN, "");
		// Checked after stripping, so a value made only of dots, such as "..", is rejected as
		// empty.
		if(cleanDomain.length() == 0 || cleanKey.length() == 0 || cleanTitle.length() == 0) {
			Logger.error("Empty parameter on event tracking.");
			return;
		}
		Tracker.getInstance().trackEvent(cleanDomain, cleanKey, cleanTitle, value);
	}

    /**
     * Tracks the view the user entered. Dots and backslashes are stripped from the name.
     *
     * @param viewName Name of the view.
     */
    public static void userDidEnterInView(String viewName) {
        // Null and emptied names are dropped silently, unlike trackEvent, which logs them.
        if(viewName == null) {
            return;
        }

        String cleanViewName = viewName.replaceAll(PATTERN, "");
        if(cleanViewName.length() == 0) {
            return;
        }

        Tracker.getInstance().userDidEnterInView(cleanViewName);
    }
}
