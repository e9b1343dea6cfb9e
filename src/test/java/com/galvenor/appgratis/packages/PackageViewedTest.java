/*
 * Opens the main screen, waits for the offer page to be given its data, marks it loaded and makes
 * it send a package/viewed call. The request to /packagehistory/view must carry one VIEW event
 * whose fields come from the call's query.
 */
package com.galvenor.appgratis.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An offer page telling that its package was viewed reaches the backend's package view history.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageViewedTest {

	@Test
	public void packageViewedByAModelPageIsSentToTheBackend() throws Exception {
		AppRun run = new AppRun().start();
		try {
			final ModelWebView page = (ModelWebView) run.main.get().findViewById(R.id.offerWebview);
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// getLastLoadDataWithBaseURL stays null until the page has been given its
					// content, so pageLoaded is not reached too early.
					return shadowOf(page).getLastLoadDataWithBaseURL() != null;
				}
			}, 30000);
			run.pageLoaded(page);
			run.send(page, "package/viewed?bundle=com.example.game&campaignID=42&active=true&day=1");

			Map<String, String> sent = run.server.await("/packagehistory/view", 1, 30000);
			assertNotNull(sent);
			JSONObject event = new JSONObject(sent.get("content")).getJSONArray("body").getJSONObject(0);
			assertEquals("com.example.game", event.getString("bundle"));
			assertEquals("VIEW", event.getString("type"));
			// campaignID and day arrive as strings and active as a boolean, each taken from the
			// query parameter of the same name.
			assertEquals("42", event.getString("campaignID"));
			assertTrue(event.getBoolean("active"));
			assertEquals("1", event.getString("day"));
		} finally {
			run.stop();
		}
	}
}
