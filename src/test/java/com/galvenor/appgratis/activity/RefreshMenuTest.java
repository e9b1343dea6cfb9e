/*
 * Starts the app and selects the second offer, so the page shows something other than the first
 * offer, then clicks the refresh menu item. A new /articles request must go out with off set to 0,
 * and the page must be reloaded with the data of the first offer.
 */
package com.galvenor.appgratis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RefreshMenuTest {

	@Test
	public void refreshMenuAsksTheOffersAgainAndReloadsTheFirstOfferPage() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			// Waits for at least two rows, so that position 1 exists.
			run.waitUntil(() -> list.getChildCount() > 1, 30000);
			final WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			run.pageLoaded(page);
			list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
			run.idle(100);
			// Kept to detect the reload: the wait below compares by identity, so any new load call
			// ends it.
			final ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();

			assertTrue(shadowOf(run.main.get()).clickMenuItem(R.id.refresh));
			run.waitUntil(() -> run.server.received("/articles").size() > 1, 30000);
			assertEquals("0", run.server.received("/articles").get(1).get("off"));
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != shown, 30000);
			run.pageLoaded(page);
			// The first offer's data is pushed to the page by a setData javascript call once the
			// page is marked loaded.
			assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:AppGratis.setData({\"title\":\"Puzzle Harbor\""));
		} finally {
			run.stop();
		}
	}
}
