/*
 * Stand-in for the Batch push SDK's BatchUserProfile class (com.batch.android.BatchUserProfile),
 * written from the calls the app makes; not the real SDK. It only keeps the language and region.
 */
package com.batch.android;

/**
 * The Batch user profile, handed out by {@link Batch#getUserProfile()} once a configuration is set.
 */
public final class BatchUserProfile {

	private String language;

	private String region;

	BatchUserProfile() {
	}

	/**
	 * @param language
	 *            The user's language, e.g. "fr"
	 * @return This profile
	 */
	public synchronized BatchUserProfile setLanguage(String language) {
		this.language = language;
		return this;
	}

	/**
	 * @return The language last set, or null
	 */
	public synchronized String getLanguage() {
		return language;
	}

	/**
	 * @param region
	 *            The user's region, e.g. "FR"
	 * @return This profile
	 */
	public synchronized BatchUserProfile setRegion(String region) {
		this.region = region;
		return this;
	}

	/**
	 * @return The region last set, or null
	 */
	public synchronized String getRegion() {
		return region;
	}
}
