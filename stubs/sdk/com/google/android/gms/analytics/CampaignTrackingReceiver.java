/*
 * Stand-in for Google Play services' CampaignTrackingReceiver
 * (com.google.android.gms.analytics.CampaignTrackingReceiver), written from the calls the app makes;
 * not the real library. It sends nothing: it keeps the last install referrer it received.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer broadcast.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

	/**
	 * The intent extra holding the referrer.
	 */
	private static final String EXTRA_REFERRER = "referrer";

	/**
	 * Shared by all instances, as the app creates a new receiver for each broadcast.
	 */
	private static volatile String lastReferrer;

	/**
	 * Keeps the "referrer" extra of the intent. An intent without one changes nothing.
	 * 
	 * @param context
	 *            The context the broadcast is received in
	 * @param intent
	 *            The install referrer intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String referrer = intent.getStringExtra(EXTRA_REFERRER);
		if (referrer != null) {
			lastReferrer = referrer;
		}
	}

	/**
	 * @return The last referrer received, or null if none was
	 */
	public static String getLastReferrer() {
		return lastReferrer;
	}
}
