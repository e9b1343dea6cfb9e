/*
 * Stand-in for Google Play services' analytics Tracker (com.google.android.gms.analytics.Tracker),
 * written from the calls the app makes; not the real library. It sends nothing over the network: it
 * keeps every hit sent to it in a list that can be read back.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives hits, as built by {@link HitBuilders}.
 */
public class Tracker {

	/**
	 * The hit field holding the screen name that was set when the hit was sent.
	 */
	static final String FIELD_SCREEN_NAME = "screenName";

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private String screenName;

	Tracker() {
	}

	/**
	 * Sets the screen name that the following hits carry, until it is set again.
	 * 
	 * @param screenName
	 *            The screen name, or null for none
	 */
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Sends a hit. A copy of the fields is kept, with the current screen name, if any, in the
	 * "screenName" field.
	 * 
	 * @param params
	 *            The hit fields, never null
	 */
	public synchronized void send(Map<String, String> params) {
		if (params == null) {
			throw new NullPointerException("Null hit");
		}

		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put(FIELD_SCREEN_NAME, screenName);
		}
		hits.add(Collections.unmodifiableMap(hit));
	}

	/**
	 * @return The hits sent so far, oldest first, as a copy
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
