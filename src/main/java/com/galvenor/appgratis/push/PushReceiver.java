package com.galvenor.appgratis.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.c2dm.C2DMBroadcastReceiver;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.webservice.PushCallbackWebservice;

import fr.elromex.freeapps365.activities.AppMainActivity;
import fr.elromex.freeapps365.activities.R;

/**
 * Handles the push messages of the app's own server, started by the C2DM broadcast receiver: shows
 * a notification that opens the main screen, as the push settings allow, and calls back the URL
 * the message carries. Batch's own pushes are left to Batch.
 */
public class PushReceiver extends IntentService {

	/**
	 * Extra marking a Batch push.
	 */
	private static final String EXTRA_BATCH = "com.batch";

	/**
	 * Payload key of the notification title (the app name when absent).
	 */
	private static final String EXTRA_TITLE = "title";

	/**
	 * Payload key of the notification text.
	 */
	private static final String EXTRA_MESSAGE = "message";

	/**
	 * Payload key of the callback URL.
	 */
	private static final String EXTRA_CALLBACK = "callback";

	/**
	 * Payload key telling, with "true", that the callback must be ciphered.
	 */
	private static final String EXTRA_CRYPT = "crypt";

	private static final int NOTIFICATION_ID = 1;

	/**
	 * Default constructor
	 */
	public PushReceiver() {
		super("PushReceiver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent.hasExtra(EXTRA_BATCH)) {
				return;
			}

			if (PushState.areNotificationsEnabled()) {
				showNotification(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE));
			}

			String callback = intent.getStringExtra(EXTRA_CALLBACK);
			if (callback != null && callback.length() > 0) {
				boolean shouldCrypt = Boolean.parseBoolean(intent.getStringExtra(EXTRA_CRYPT));
				AppGratisWebserviceExecutor.getInstance(this).submit(new PushCallbackWebservice(getApplicationContext(), callback, shouldCrypt));
			}
		} catch (Exception e) {
			Logger.error("Error while handling a push message", e);
		} finally {
			C2DMBroadcastReceiver.releaseWakeLock();
		}
	}

	private void showNotification(String title, String message) {
		Intent mainIntent = new Intent(this, AppMainActivity.class);
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		int defaults = 0;
		if (PushState.isSoundEnabled()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (PushState.areVibrationEnabled()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_push)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
				.setContentTitle(title != null ? title : getString(R.string.app_name))
				.setContentText(message)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, 0))
				.getNotification();

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
