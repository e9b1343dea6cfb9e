/*
 * Stand-in for the Batch push SDK's Config class (com.batch.android.Config), written from the calls
 * the app makes; not the real SDK. It only holds the API key.
 */
package com.batch.android;

/**
 * The Batch configuration: the API key of the application.
 */
public final class Config {

	private final String apiKey;

	/**
	 * @param apiKey
	 *            The Batch API key of the application
	 */
	public Config(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * @return The API key given to the constructor
	 */
	public String getApiKey() {
		return apiKey;
	}
}
