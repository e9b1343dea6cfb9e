/*
 * Stand-in for Google Play services' AdvertisingIdClient
 * (com.google.android.gms.ads.identifier.AdvertisingIdClient), written from the calls the app makes;
 * not the real library. The id is a random UUID made the first time it is asked for and then kept
 * in the application's SharedPreferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out the advertising id of the device.
 */
public final class AdvertisingIdClient {

	/**
	 * Name of the SharedPreferences file holding the id.
	 */
	private static final String PREFERENCES_NAME = "com.google.android.gms.ads.identifier";

	private static final String KEY_ID = "advertising_id";

	private static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

	private AdvertisingIdClient() {
	}

	/**
	 * Gets the advertising id, making and keeping one on the first call. Ad tracking is not
	 * limited unless the "limit_ad_tracking" preference of the same file says so.
	 * 
	 * @param context
	 *            Any context of the application, never null
	 * @return The advertising id information
	 * @throws IOException
	 *             Never thrown by the stand-in
	 * @throws GooglePlayServicesNotAvailableException
	 *             Never thrown by the stand-in
	 * @throws GooglePlayServicesRepairableException
	 *             Never thrown by the stand-in
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		synchronized (AdvertisingIdClient.class) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			String id = preferences.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString(KEY_ID, id).commit();
			}
			return new Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
		}
	}

	/**
	 * The advertising id and whether the user limited ad tracking.
	 */
	public static final class Info {

		private final String id;

		private final boolean limitAdTrackingEnabled;

		/**
		 * @param id
		 *            The advertising id
		 * @param limitAdTrackingEnabled
		 *            True if the user limited ad tracking
		 */
		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		/**
		 * @return The advertising id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return True if the user limited ad tracking
		 */
		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
