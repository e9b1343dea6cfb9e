/*
 * Opens the settings model three times. The first time, the page is hidden until ready, sets the
 * action bar title, sets and clears FLAG_FULLSCREEN through ui/statusbar, receives back presses as
 * AppGratis.goBack() without finishing, and closes with ui/close. The second time, no ready signal
 * comes and the model closes itself after at least 5000 ms. The third time, ui/quit finishes both
 * the model and the main screen.
 */
package com.galvenor.appgratis.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings model opened from the menu: its page drives the screen (ready, title, status bar, close,
 * quit), back goes to the page, and a page that never gets ready is closed after the scenario timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelActivityTest {

	private AppRun run;

	@Test
	public void settingsModelIsDrivenByItsPage() throws Exception {
		run = new AppRun().start();
		try {
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.idle(100);

			List<ActivityController<? extends Activity>> opened = run.openModel(R.id.settings);
			final SherlockFragmentActivity model = (SherlockFragmentActivity) opened.get(1).get();
			ModelWebView page = (ModelWebView) model.findViewById(R.id.webView);
			// The webview stays INVISIBLE until the page reports ready; pageLoaded turns it
			// VISIBLE.
			assertEquals(View.INVISIBLE, page.getVisibility());
			run.pageLoaded(page);
			assertEquals(View.VISIBLE, page.getVisibility());
			assertTrue(model.getSupportActionBar().isShowing());
			run.send(page, "ui/settitle?title=Settings");
			assertEquals("Settings", model.getSupportActionBar().getTitle().toString());
			// State on sets the flag and off clears it, checked by masking the window flags.
			run.send(page, "ui/statusbar?state=on");
			assertTrue((model.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			run.send(page, "ui/statusbar?state=off");
			assertEquals(0, model.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Back is forwarded to the page as a JavaScript call instead of finishing the
			// activity.
			model.onBackPressed();
			assertEquals("javascript:AppGratis.goBack()", shadowOf(page).getLastLoadedUrl());
			assertFalse(model.isFinishing());
			run.send(page, "ui/close");
			run.closed(opened);

			// The clock starts before openModel, so the 5000 ms bound covers the whole time from
			// opening to closing without pageLoaded.
			long clicked = System.nanoTime();
			opened = run.openModel(R.id.settings);
			run.closed(opened);
			assertTrue((System.nanoTime() - clicked) / 1000000 >= 5000);

			opened = run.openModel(R.id.settings);
			page = (ModelWebView) opened.get(1).get().findViewById(R.id.webView);
			run.pageLoaded(page);
			run.send(page, "ui/quit");
			assertTrue(opened.get(1).get().isFinishing());
			assertTrue(run.main.get().isFinishing());
		} finally {
			run.stop();
		}
	}
}
