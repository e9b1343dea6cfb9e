/*
 * Once rows are on screen and the offer page has loaded, the page must have received a setData
 * call with the first offer's modelData from the server data file. Clicking row 1 must send the
 * second offer's modelData.
 */
package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferSelectTest {

	@Test
	public void tappingAnOfferGivesTheOfferPageThatOffersModelData() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			// More than one child view is needed so that row 1 exists as a view to click.
			run.waitUntil(() -> list.getChildCount() > 1, 30000);
			WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			run.pageLoaded(page);
			JSONArray offers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/offers.json")), "UTF-8"));
			assertEquals(setData(offers, 0), shadowOf(page).getLastLoadedUrl());

			list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
			// The click is handled on the looper, so idling lets the new call reach the page
			// before it is read.
			run.idle(100);
			assertEquals(setData(offers, 1), shadowOf(page).getLastLoadedUrl());
		} finally {
			run.stop();
		}
	}

	private static String setData(JSONArray offers, int index) throws Exception {
		// The expected URL embeds JSONObject.toString of the offer's modelData, followed by null
		// as the second argument.
		return "javascript:AppGratis.setData(" + offers.getJSONObject(index).getJSONObject("modelData") + ", null)";
	}
}
