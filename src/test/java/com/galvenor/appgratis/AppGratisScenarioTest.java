/*
 * Covers the first launch. The Welcome alert appears once, and the settings menu starts the
 * settings-1.2 model activity only while no model is open. The test dismisses the alert, cycles
 * the main activity and checks that no second dialog is shown. It then opens settings and clicks
 * again, expecting nothing to start. Last, it closes the model through the page's ui/close command
 * and checks that settings opens again.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppModelActivity;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppGratisScenarioTest {

	@Test
	public void welcomeAlertOnFirstLaunchOnlyAndSettingsOnlyWithoutAModel() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
			welcome.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			run.idle(100);

			// A stop and restart of the activity must not show the alert again, so the count of
			// shown dialogs stays at 1.
			run.main.pause().stop().restart().start().resume();
			// Cleared so that only starts caused by the next click are looked at.
			shadowOf(run.app).clearNextStartedActivities();
			shadowOf(run.main.get()).clickMenuItem(R.id.settings);
			Intent settings = nextStarted(run);
			assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
			assertEquals("settings-1.2", settings.getStringExtra("modelId"));
			ActivityController<?> model = run.launch(settings);
			ModelWebView page = (ModelWebView) model.get().findViewById(R.id.webView);
			run.pageLoaded(page);

			shadowOf(run.app).clearNextStartedActivities();
			// While the settings model is open, another click starts nothing, even after a
			// one-second idle.
			shadowOf(run.main.get()).clickMenuItem(R.id.settings);
			run.idle(1000);
			assertNull(shadowOf(run.app).getNextStartedActivity());

			run.send(page, "ui/close");
			run.waitUntil(() -> model.get().isFinishing(), 30000);
			// Once the model has closed itself and been driven to destroy, the same menu item
			// starts the settings model again.
			model.pause().stop().destroy();
			shadowOf(run.app).clearNextStartedActivities();
			shadowOf(run.main.get()).clickMenuItem(R.id.settings);
			assertEquals("settings-1.2", nextStarted(run).getStringExtra("modelId"));
		} finally {
			run.stop();
		}
	}

	/**
	 * Peeks at the head of the started-activity queue until it is an AppModelActivity start, then
	 * removes that same intent. Peeking removes nothing while waiting, but another activity at the
	 * head keeps the wait going until the 30-second limit.
	 */
	private static Intent nextStarted(AppRun run) throws Exception {
		run.waitUntil(() -> {
			Intent intent = shadowOf(run.app).peekNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(AppModelActivity.class.getName());
		}, 30000);
		return shadowOf(run.app).getNextStartedActivity();
	}
}
