/*
 * Dismisses the welcome alert, opens the settings model and has its page call
 * action/changeuserlocale with fr, FR and callback cb1. The new /init must carry la=fr and re=FR.
 * The choice is kept in user.language and user.region, the resource locale becomes France, Batch's
 * profile language becomes fr, and the page finally gets AppGratis.fire('cb1', true).
 */
package com.galvenor.appgratis.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.batch.android.Batch;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A language and region chosen in the settings model: kept as the user's, applied to the app's resources,
 * sent to the backend by a new init, and the page told when the new data has come.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserLocaleTest {

	private AppRun run;

	@Test
	public void localeChosenInSettingsReachesTheBackendAndThePage() throws Exception {
		run = new AppRun().start();
		try {
			run.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			run.idle(100);

			// openModel returns the opened activities with the model screen at index 1.
			final ModelWebView page = (ModelWebView) run.openModel(R.id.settings).get(1).get().findViewById(R.id.webView);
			run.pageLoaded(page);
			// Counting the /init requests first makes the new one readable at index inits, while
			// await waits for inits + 1.
			int inits = run.server.received("/init").size();
			run.send(page, "action/changeuserlocale?userLanguage=fr&userRegion=FR&_callback=cb1");
			assertEquals("fr", run.server.await("/init", inits + 1, 30000).get("la"));
			assertEquals("FR", run.server.received("/init").get(inits).get("re"));
			assertEquals("fr", AppGratis.parameters.get("user.language"));
			assertEquals("FR", AppGratis.parameters.get("user.region"));
			// The resource configuration is polled rather than asserted at once, since it may
			// change after the init.
			run.waitUntil(() -> Locale.FRANCE.equals(AppGratis.getAppContext().getResources().getConfiguration().locale), 30000);
			assertEquals("fr", Batch.getUserProfile().getLanguage());
			run.waitUntil(() -> "javascript:AppGratis.fire('cb1', true)".equals(shadowOf(page).getLastLoadedUrl()), 30000);
		} finally {
			run.stop();
		}
	}
}
