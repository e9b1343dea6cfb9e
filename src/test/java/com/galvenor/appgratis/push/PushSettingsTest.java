/*
 * Opens the settings model through the main menu and sets push properties from its page, checking
 * Batch's notification types after each one. Sound off leaves NONE, VIBRATE, LIGHTS and ALERT;
 * vibrate off drops VIBRATE; notification off leaves only NONE. The welcome alert is dismissed
 * before the menu is used.
 */
package com.galvenor.appgratis.push;

import static com.batch.android.PushNotificationType.ALERT;
import static com.batch.android.PushNotificationType.LIGHTS;
import static com.batch.android.PushNotificationType.NONE;
import static com.batch.android.PushNotificationType.VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.batch.android.Batch;

import fr.elromex.freeapps365.activities.AppModelActivity;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

	@Test
	public void settingsPageSetsTheBatchNotificationTypes() throws Exception {
		AppRun run = new AppRun().start();
		try {
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.idle(50);
			shadowOf(run.main.get()).clickMenuItem(R.id.settings);
			Intent[] settings = new Intent[1];
			// Started activities are drained in order, and any other activity is skipped until
			// AppModelActivity appears.
			run.waitUntil(() -> {
				Intent started = shadowOf(run.app).getNextStartedActivity();
				if (started != null && started.getComponent().getClassName().equals(AppModelActivity.class.getName())) {
					settings[0] = started;
				}
				return settings[0] != null;
			}, 30000);
			// The captured intent is launched as an activity so its page can be found and marked
			// loaded before the sends.
			WebView page = (WebView) run.launch(settings[0]).get().findViewById(R.id.webView);
			run.pageLoaded(page);

			run.send(page, "properties/set?key=settings.push.sound&value=false&save=true");
			// The Batch types are read right after each send, so the update takes place within the
			// send itself.
			assertEquals(EnumSet.of(NONE, VIBRATE, LIGHTS, ALERT), Batch.Push.getNotificationsType());
			run.send(page, "properties/set?key=settings.push.vibrate&value=false&save=true");
			assertEquals(EnumSet.of(NONE, LIGHTS, ALERT), Batch.Push.getNotificationsType());
			run.send(page, "properties/set?key=settings.push.notification&value=false&save=true");
			assertEquals(EnumSet.of(NONE), Batch.Push.getNotificationsType());
		} finally {
			run.stop();
		}
	}
}
