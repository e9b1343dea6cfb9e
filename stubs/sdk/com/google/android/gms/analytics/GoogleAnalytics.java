/*
 * Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics), written
 * from the calls the app makes; not the real library. It sends nothing over the network.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Creates trackers.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/**
	 * @param context
	 *            Any context of the application, never null
	 * @return The shared instance
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Creates a new tracker. The stand-in does not read the configuration resource: its trackers
	 * only keep the hits sent to them.
	 * 
	 * @param configResId
	 *            The id of the XML tracker configuration
	 * @return A new tracker
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
