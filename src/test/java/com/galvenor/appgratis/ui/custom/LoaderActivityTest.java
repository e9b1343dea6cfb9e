/*
 * Opens the settings model twice and watches the AppLoaderActivity opened before it. The first
 * time, the page becomes ready after 600 ms of idling; the loader must then finish at least 1000
 * ms after the click started and under 1500 ms after openModel returned. The second time, the page
 * shows the loader again once ready, and only its off call finishes it.
 */
package com.galvenor.appgratis.ui.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppLoaderActivity;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The loader overlay put up before a model screen: hidden when the page is ready, but not before its
 * minimum time; extra shows from a page are counted, also one made while an early hide waits.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {

	private AppRun run;

	@Test
	public void loaderCoversTheModelUntilReadyForItsMinimumTime() throws Exception {
		run = new AppRun().start();
		try {
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.idle(100);

			long before = System.nanoTime();
			List<ActivityController<? extends Activity>> opened = run.openModel(R.id.settings);
			long after = System.nanoTime();
			final Activity loader = opened.get(0).get();
			assertTrue(loader instanceof AppLoaderActivity);
			ModelWebView page = (ModelWebView) opened.get(1).get().findViewById(R.id.webView);
			// After 600 ms with no ready page, the loader must still be up.
			run.idle(600);
			assertFalse(loader.isFinishing());
			run.pageLoaded(page);
			run.waitUntil(() -> loader.isFinishing(), 30000);
			long now = System.nanoTime();
			assertTrue((now - before) / 1000000 >= 1000);
			assertTrue((now - after) / 1000000 < 1500);
			run.send(page, "ui/close");
			run.closed(opened);

			opened = run.openModel(R.id.settings);
			page = (ModelWebView) opened.get(1).get().findViewById(R.id.webView);
			run.pageLoaded(page);
			run.send(page, "ui/loader?state=on");
			// 1200 ms exceeds the 1000 ms minimum, yet the loader stays, because the page's extra
			// show is still counted.
			run.idle(1200);
			assertFalse(opened.get(0).get().isFinishing());
			run.send(page, "ui/loader?state=off");
			// Finishing follows the off call at once, with no idling.
			assertTrue(opened.get(0).get().isFinishing());
		} finally {
			run.stop();
		}
	}
}
