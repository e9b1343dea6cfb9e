/*
 * Checks device and app values in the first /init request under their short keys, reads two of
 * them back through the page's properties/get bridge call, and checks that the page web view is
 * not on a software layer.
 */
package com.galvenor.appgratis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemParameterHelperTest {

	@Test
	public void deviceInfoReachesTheRequestsThePageAndJexl() throws Exception {
		AppRun run = new AppRun().start();
		try {
			Map<String, String> init = run.server.received("/init").get(0);
			assertEquals(Locale.getDefault().getLanguage(), init.get("dla"));
			assertEquals(TimeZone.getDefault().getID(), init.get("dtz"));
			assertEquals(Build.MODEL, init.get("dty"));
			assertEquals(Build.VERSION.RELEASE, init.get("osv"));
			assertEquals(run.app.getPackageManager().getPackageInfo(run.app.getPackageName(), 0).versionName, init.get("apv"));
			// Density is sent as Java's text form of the float, so a density of 1 appears as 1.0.
			assertEquals(String.valueOf(run.app.getResources().getDisplayMetrics().density), init.get("de"));
			assertEquals("1", init.get("pid"));
			assertEquals(run.app.getPackageName(), init.get("bid"));

			WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			run.pageLoaded(page);
			// The answer must hold only the listed keys, in the order requested, as one JSON
			// object passed to the named callback.
			run.send(page, "properties/get?keys=osv,bid&_callback=cb");
			assertEquals("javascript:AppGratis.fire('cb', {\"osv\":\"" + Build.VERSION.RELEASE + "\",\"bid\":\"" + run.app.getPackageName() + "\"})",
					shadowOf(page).getLastLoadedUrl());

			assertNotEquals(View.LAYER_TYPE_SOFTWARE, page.getLayerType());
		} finally {
			run.stop();
		}
	}
}
