/*
 * Stand-in for Google Play services' GoogleCloudMessaging
 * (com.google.android.gms.gcm.GoogleCloudMessaging), written from the calls the app makes; not the
 * real library. It talks to no server: a registration id is made for the application and its sender
 * ids and kept in the application's SharedPreferences until unregister.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the application for push messages.
 */
public class GoogleCloudMessaging {

	/**
	 * Name of the SharedPreferences file holding the registration.
	 */
	private static final String PREFERENCES_NAME = "com.google.android.gms.gcm";

	private static final String KEY_REGISTRATION_ID = "registration_id";

	private static final String KEY_SENDERS = "registration_senders";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * Gets the singleton instance. The context is only used on the first call; its application
	 * context is kept.
	 * 
	 * @param context
	 *            Any context of the application, never null
	 * @return The shared instance
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new NullPointerException("Null context");
			}

			Context applicationContext = context.getApplicationContext();
			instance = new GoogleCloudMessaging(applicationContext != null ? applicationContext : context);
		}
		return instance;
	}

	/**
	 * Registers the application for the given senders. While registered with the same senders,
	 * the same registration id is handed back; registering with other senders makes a new one.
	 * 
	 * @param senderIds
	 *            One or more sender ids, none null or empty
	 * @return The registration id, made of the application's package name and a random part
	 * @throws IOException
	 *             Never thrown by the stand-in
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id");
		}

		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.length() == 0) {
				throw new IllegalArgumentException("Null or empty sender id");
			}

			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}

		SharedPreferences preferences = getPreferences();
		String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
		if (registrationId == null || !senders.toString().equals(preferences.getString(KEY_SENDERS, null))) {
			registrationId = context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).putString(KEY_SENDERS, senders.toString()).commit();
		}
		return registrationId;
	}

	/**
	 * Ends the registration; the next {@link #register(String...)} makes a new id. Nothing
	 * happens when not registered.
	 * 
	 * @throws IOException
	 *             Never thrown by the stand-in
	 */
	public synchronized void unregister() throws IOException {
		getPreferences().edit().remove(KEY_REGISTRATION_ID).remove(KEY_SENDERS).commit();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
