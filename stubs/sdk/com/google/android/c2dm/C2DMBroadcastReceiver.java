/*
 * Stand-in for the C2DM client library's C2DMBroadcastReceiver
 * (com.google.android.c2dm.C2DMBroadcastReceiver), written from the calls the app makes; not the
 * real library. It hands each push message (com.google.android.c2dm.intent.RECEIVE) to the
 * application's push service, <package>.AppPushReceiver, under a partial wake lock that the
 * service releases when it is done. Registration intents are left alone: the app registers
 * through GoogleCloudMessaging, which hands the token back directly.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives push messages and starts the application's push service with them.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The action of a push message.
	 */
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * The push service's class name is the application's package name followed by this.
	 */
	private static final String SERVICE_CLASS_SUFFIX = ".AppPushReceiver";

	/**
	 * Held, once per message, from the receipt of a message until the service is done with it.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Starts the push service with a push message, holding the wake lock; other intents are
	 * ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}

		acquireWakeLock(context);
		Intent serviceIntent = new Intent(intent).setClassName(context, context.getPackageName() + SERVICE_CLASS_SUFFIX);
		if (context.startService(serviceIntent) == null) {
			// No such service: nobody would release the lock
			releaseWakeLock();
		}
	}

	/**
	 * Releases the wake lock taken for one message. Called by the push service when it has
	 * handled the message; nothing happens when the lock is not held.
	 */
	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private static synchronized void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DMBroadcastReceiver");
		}
		wakeLock.acquire();
	}
}
