/*
 * Stand-in for the Batch push SDK's internal key/value store com.batch.android.e.o, the one the
 * given com/batch/android/e/v.java calls; written from those calls, not the real SDK. It persists
 * strings in a private SharedPreferences file of the application.
 */
package com.batch.android.e;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small persisted key/value store, shared by the whole process.
 */
public final class o {

	/**
	 * Name of the SharedPreferences file holding the values.
	 */
	private static final String PREFERENCES_NAME = "com.batch.android.e.o";

	/**
	 * Singleton instance.
	 */
	private static o instance;

	private final SharedPreferences preferences;

	private o(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Gets the singleton instance. The context is only used on the first call; its application
	 * context is kept.
	 * 
	 * @param context
	 *            Any context of the application, never null
	 * @return The shared instance
	 */
	public static synchronized o a(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new NullPointerException("Null context");
			}

			Context applicationContext = context.getApplicationContext();
			instance = new o(applicationContext != null ? applicationContext : context);
		}
		return instance;
	}

	/**
	 * Persists a value, replacing any previous one.
	 * 
	 * @param key
	 *            The key, never null
	 * @param value
	 *            The value
	 */
	public synchronized void a(String key, String value) {
		checkKey(key);
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * Reads a persisted value.
	 * 
	 * @param key
	 *            The key, never null
	 * @return The value, or null if none is persisted
	 */
	public synchronized String b(String key) {
		checkKey(key);
		return preferences.getString(key, null);
	}

	/**
	 * Removes a persisted value. Nothing happens if there is none.
	 * 
	 * @param key
	 *            The key, never null
	 */
	public synchronized void c(String key) {
		checkKey(key);
		preferences.edit().remove(key).commit();
	}

	private static void checkKey(String key) {
		if (key == null) {
			throw new NullPointerException("Null key");
		}
	}
}
