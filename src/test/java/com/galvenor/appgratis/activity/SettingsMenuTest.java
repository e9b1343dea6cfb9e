/*
 * Dismisses the start-up alert dialog, clicks the settings menu item and finds the
 * AppModelActivity intent that the click starts, which must carry modelId settings-1.2. Launching
 * that intent and marking its page loaded must leave the web view visible and the support action
 * bar showing.
 */
package com.galvenor.appgratis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import fr.elromex.freeapps365.activities.AppModelActivity;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	@Test
	public void settingsMenuOpensTheSettingsModel() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			// The menu click is tried only after the dialog has appeared and been dismissed with
			// its negative button.
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			run.idle(100);
			assertTrue(shadowOf(run.main.get()).clickMenuItem(R.id.settings));
			final Intent[] model = new Intent[1];
			run.waitUntil(() -> {
				// Stops at the first AppModelActivity intent; other started activities are read
				// and dropped.
				for (Intent next; model[0] == null && (next = shadowOf(run.app).getNextStartedActivity()) != null;) {
					model[0] = AppModelActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
				}
				return model[0] != null;
			}, 30000);
			assertEquals("settings-1.2", model[0].getStringExtra("modelId"));
			// run.launch turns the captured intent into a running activity, because the shadow app
			// only records the start.
			AppModelActivity settings = (AppModelActivity) run.launch(model[0]).get();
			WebView page = (WebView) settings.findViewById(R.id.webView);
			run.pageLoaded(page);
			assertEquals(View.VISIBLE, page.getVisibility());
			assertTrue(settings.getSupportActionBar().isShowing());
		} finally {
			run.stop();
		}
	}
}
