/*
 * Sends the main screen to the background and back, and checks three effects: the silent flag, a
 * second /init with sil 0, and one local broadcast of system.application.opened. It then opens the
 * settings model screen and backgrounds both screens. A return to the main screen leaves the model
 * open after a short absence, but finishes it once application.background.date is set two hours
 * back.
 */
package com.galvenor.appgratis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app sent to the background and brought back: silent while away, a new init and the opened event
 * on return; after a long absence the model screens left open are closed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void backFromBackgroundRunsANewInit() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final AtomicInteger opened = new AtomicInteger();
			// Counts local broadcasts of the opened event, so the test can wait for exactly one
			// after the return.
			LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					opened.incrementAndGet();
				}
			}, new IntentFilter("system.application.opened"));
			run.main.pause().stop();
			assertTrue(AppGratis.isSilent());
			run.main.restart().start().resume();
			assertEquals("0", run.server.await("/init", 2, 30000).get("sil"));
			assertFalse(AppGratis.isSilent());
			run.waitUntil(() -> opened.get() == 1, 30000);

			// The return brings up an alert dialog, which is dismissed with its negative button
			// before the settings item is clicked.
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.idle(100);
			shadowOf(run.main.get()).clickMenuItem(R.id.settings);
			final Intent[] started = new Intent[1];
			run.waitUntil(() -> {
				// Drains every started-activity intent, keeping the last one whose class name ends
				// in ModelActivity.
				for (Intent next; (next = shadowOf(run.app).getNextStartedActivity()) != null; ) {
					if (next.getComponent().getClassName().endsWith("ModelActivity")) {
						started[0] = next;
					}
				}
				return started[0] != null;
			}, 30000);
			ActivityController<? extends Activity> model = run.launch(started[0]);
			run.pageLoaded((ModelWebView) model.get().findViewById(R.id.webView));
			model.pause().stop();
			run.main.pause().stop();
			// A normal round trip: the stored background date is recent, so the model screen stays
			// open.
			run.main.restart().start();
			assertFalse(model.get().isFinishing());
			run.main.stop();
			// Moving the stored background date two hours back makes the next return count as a
			// long absence.
			long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000L;
			AppGratis.parameters.set("application.background.date", String.valueOf(twoHoursAgo), true);
			run.main.restart().start();
			assertTrue(model.get().isFinishing());
		} finally {
			run.stop();
		}
	}
}
