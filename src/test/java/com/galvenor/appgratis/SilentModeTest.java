/*
 * Follows the sil flag of /init requests through one trip to the background: the init at start has
 * sil 0, an init triggered while the main screen is paused and stopped has sil 1, and the init
 * after the screen returns has sil 0 again.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SilentModeTest {

	@Test
	public void initIsSilentOnlyWhileTheAppIsInTheBackground() throws Exception {
		AppRun run = new AppRun().start();
		try {
			assertEquals("0", run.server.received("/init").get(0).get("sil"));
			WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			run.pageLoaded(page);

			run.main.pause().stop();
			assertTrue(AppGratis.isSilent());
			// A locale change is what triggers the second /init, here while the app is silent.
			run.send(page, "action/changeuserlocale?userLanguage=en&userRegion=US");
			assertEquals("1", run.server.await("/init", 2, 30000).get("sil"));

			run.main.restart().start().resume();
			// The silent-mode parameter is already back to 0 when resume returns, before the third
			// init goes out.
			assertEquals("0", AppGratis.parameters.get("application.silent.mode"));
			run.waitUntil(() -> run.server.received("/init").size() == 3, 30000);
			assertEquals("0", run.server.received("/init").get(2).get("sil"));
		} finally {
			run.stop();
		}
	}
}
