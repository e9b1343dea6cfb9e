/*
 * Stand-in for the Batch push SDK's Batch class (com.batch.android.Batch), written from the calls
 * the app makes; not the real SDK. It talks to no server and shows no notification: it only keeps
 * what the app sets, so that the configuration can be read back.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.EnumSet;

/**
 * Entry point of the Batch stand-in. All state is static and lives as long as the process.
 */
public final class Batch {

	/**
	 * The configuration given to {@link #setConfig(Config)}, or null before it was called.
	 */
	private static Config config;

	/**
	 * The user profile, created when the first configuration is set.
	 */
	private static BatchUserProfile userProfile;

	/**
	 * True between {@link #onStart(Activity)} and {@link #onStop(Activity)} or
	 * {@link #onDestroy(Activity)}.
	 */
	private static boolean started;

	private Batch() {
	}

	/**
	 * Sets the configuration. The user profile becomes available from then on; a later
	 * configuration keeps the same profile.
	 * 
	 * @param newConfig
	 *            The configuration, never null
	 */
	public static synchronized void setConfig(Config newConfig) {
		if (newConfig == null) {
			throw new NullPointerException("Null config");
		}

		config = newConfig;
		if (userProfile == null) {
			userProfile = new BatchUserProfile();
		}
	}

	/**
	 * @return The configuration last set, or null if none was set
	 */
	public static synchronized Config getConfig() {
		return config;
	}

	/**
	 * @return The user profile, or null while no configuration is set
	 */
	public static synchronized BatchUserProfile getUserProfile() {
		return userProfile;
	}

	/**
	 * Marks Batch as started for the given activity.
	 * 
	 * @param activity
	 *            The starting activity, never null
	 */
	public static synchronized void onStart(Activity activity) {
		checkActivity(activity);
		started = true;
	}

	/**
	 * Marks Batch as stopped.
	 * 
	 * @param activity
	 *            The stopping activity, never null
	 */
	public static synchronized void onStop(Activity activity) {
		checkActivity(activity);
		started = false;
	}

	/**
	 * Marks Batch as stopped, as the activity goes away.
	 * 
	 * @param activity
	 *            The destroyed activity, never null
	 */
	public static synchronized void onDestroy(Activity activity) {
		checkActivity(activity);
		started = false;
	}

	/**
	 * Receives the new intent of the activity. The stand-in has no push of its own to open, so
	 * there is nothing to do with it.
	 * 
	 * @param activity
	 *            The activity receiving the intent, never null
	 * @param intent
	 *            The new intent
	 */
	public static void onNewIntent(Activity activity, Intent intent) {
		checkActivity(activity);
	}

	/**
	 * @return True if {@link #onStart(Activity)} was called and no stop or destroy followed
	 */
	public static synchronized boolean isStarted() {
		return started;
	}

	private static void checkActivity(Activity activity) {
		if (activity == null) {
			throw new NullPointerException("Null activity");
		}
	}

	/**
	 * Push settings. Each setter keeps its value, which the matching getter hands back.
	 */
	public static final class Push {

		private static String gcmSenderId;

		private static int smallIconResourceId;

		private static Bitmap largeIcon;

		private static int notificationsColor;

		/**
		 * Null until {@link #setNotificationsType(EnumSet)} is called.
		 */
		private static EnumSet<PushNotificationType> notificationsType;

		private Push() {
		}

		/**
		 * @param senderId
		 *            The GCM sender id used for push registration
		 */
		public static synchronized void setGCMSenderId(String senderId) {
			gcmSenderId = senderId;
		}

		/**
		 * @return The GCM sender id last set, or null
		 */
		public static synchronized String getGCMSenderId() {
			return gcmSenderId;
		}

		/**
		 * @param resourceId
		 *            The drawable resource id of the small notification icon
		 */
		public static synchronized void setSmallIconResourceId(int resourceId) {
			smallIconResourceId = resourceId;
		}

		/**
		 * @return The small icon resource id last set, or 0
		 */
		public static synchronized int getSmallIconResourceId() {
			return smallIconResourceId;
		}

		/**
		 * @param icon
		 *            The large notification icon
		 */
		public static synchronized void setLargeIcon(Bitmap icon) {
			largeIcon = icon;
		}

		/**
		 * @return The large icon last set, or null
		 */
		public static synchronized Bitmap getLargeIcon() {
			return largeIcon;
		}

		/**
		 * @param color
		 *            The notification accent colour, as an ARGB int
		 */
		public static synchronized void setNotificationsColor(int color) {
			notificationsColor = color;
		}

		/**
		 * @return The notification colour last set, or 0
		 */
		public static synchronized int getNotificationsColor() {
			return notificationsColor;
		}

		/**
		 * Sets the kinds of notification shown. A copy of the set is kept, so later changes to
		 * the caller's set do not affect it.
		 * 
		 * @param types
		 *            The notification types, never null
		 */
		public static synchronized void setNotificationsType(EnumSet<PushNotificationType> types) {
			if (types == null) {
				throw new NullPointerException("Null notification types");
			}

			notificationsType = EnumSet.copyOf(types);
		}

		/**
		 * @return A copy of the notification types last set, or null if none were set
		 */
		public static synchronized EnumSet<PushNotificationType> getNotificationsType() {
			return notificationsType == null ? null : EnumSet.copyOf(notificationsType);
		}
	}
}
