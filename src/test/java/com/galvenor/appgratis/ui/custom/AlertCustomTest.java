/*
 * Starts the app and waits for the first alert dialog. It checks the title, the start of the
 * message and the negative button's text, then clicks that button and checks that the dialog is
 * gone.
 */
package com.galvenor.appgratis.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import fr.elromex.freeapps365.activities.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scenario's welcome alert on a first launch: the title, message and button of its model, dismissed
 * by the button.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertCustomTest {

	@Test
	public void welcomeAlertShowsItsModelAndClosesOnItsButton() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
			// Only the message's opening words are compared, so the rest of the text can change
			// without failing here.
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Every day, an app that is usually paid is free"));
			assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Idles for 100 before the check, letting the click's effects run.
			run.idle(100);
			assertFalse(dialog.isShowing());
		} finally {
			run.stop();
		}
	}
}
