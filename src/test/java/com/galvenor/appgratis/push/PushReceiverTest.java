/*
 * Feeds push intents through the app's broadcast receiver and the service it starts, then inspects
 * the shadow NotificationManager. A plain push posts a notification with its title and message
 * that opens AppMainActivity, and it calls its callback on the backend. A push carrying com.batch
 * posts no notification, and neither does any push once settings.push.notification is false.
 */
package com.galvenor.appgratis.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratis;

import fr.elromex.freeapps365.activities.AppMainActivity;
import fr.elromex.freeapps365.activities.AppPushReceiver;
import fr.elromex.freeapps365.activities.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	@Test
	public void pushMessageShowsANotificationOpeningTheMainScreenAndCallsBack() throws Exception {
		AppRun run = new AppRun();
		try {
			NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
			receive(run, push("Free today", "A game").putExtra("callback", "http://127.0.0.1:8365/pushcallback?id=1"));
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			assertEquals("Free today", shadowOf(notification).getContentTitle());
			assertEquals("A game", shadowOf(notification).getContentText());
			assertEquals(AppMainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
			assertEquals("1", run.server.await("/pushcallback", 1, 30000).get("id"));

			// Clearing first makes the emptiness check below cover only the two later pushes.
			manager.cancelAll();
			receive(run, push("Batch", "B").putExtra("com.batch", "{}"));
			AppGratis.parameters.set("settings.push.notification", "false", true);
			receive(run, push("Off", "O"));
			assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		} finally {
			run.stop();
		}
	}

	private static Intent push(String title, String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", message);
	}

	/**
	 * The receiver starts a service rather than notifying by itself. The started intent is taken
	 * from the shadow application and handed straight to onHandleIntent on a service built by
	 * Robolectric, so the work runs on the test thread.
	 */
	private static void receive(AppRun run, Intent push) throws Exception {
		run.app.sendBroadcast(push);
		run.idle(50);
		Intent started = shadowOf(run.app).getNextStartedService();
		Robolectric.buildService(AppPushReceiver.class, started).create().get().onHandleIntent(started);
	}
}
