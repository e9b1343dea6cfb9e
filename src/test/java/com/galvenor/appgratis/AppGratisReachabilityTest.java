/*
 * Checks that connectivity broadcasts reach the loaded offer page as AppGratis.setNetwork calls,
 * and that the EventCenter counts each real change only once.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGratisReachabilityTest {

	@Test
	public void connectivityChangesReachTheOfferPage() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			ModelWebView page = (ModelWebView) run.main.get().findViewById(R.id.offerWebview);
			// The page data must be loaded before run.pageLoaded is called on the page.
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			run.pageLoaded(page);
			Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
			run.app.sendBroadcast(lost);
			run.waitUntil(() -> "javascript:AppGratis.setNetwork(false)".equals(shadowOf(page).getLastLoadedUrl()), 30000);
			// The repeated lost broadcast is not a change. The plain CONNECTIVITY_ACTION has no
			// no-connectivity extra and counts as connected. So three broadcasts give two changes,
			// and the assertion expects 2.
			run.app.sendBroadcast(lost);
			run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			run.waitUntil(() -> "javascript:AppGratis.setNetwork(true)".equals(shadowOf(page).getLastLoadedUrl()), 30000);
			assertEquals(2, EventCenter.getInstance(run.app).countForEvent("reachability.connection.status.changed"));
		} finally {
			run.stop();
		}
	}
}
