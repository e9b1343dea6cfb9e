/*
 * Checks the offline bar of the main screen end to end. Losing the network makes the bar that
 * holds the model web view visible and loads the network model into it. A loadoffers command from
 * that page then makes the backend receive one more /articles request. Putting the network back
 * hides the bar again.
 */
package com.galvenor.appgratis.ui.custom;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection lost: the offline bar slides in with the network model, whose retry asks the backend
 * for the offers again; the connection back: the bar goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineFragmentTest {

	@Test
	public void offlineBarShowsTheNetworkModelAndRetries() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			// The fragment is found by its container id in the main activity, which start() has
			// already resumed; the web view lives in its view.
			View fragment = ((FragmentActivity) run.main.get()).getSupportFragmentManager().findFragmentById(R.id.offlineFragment).getView();
			final ModelWebView page = (ModelWebView) fragment.findViewById(R.id.webView);
			// The web view's direct parent is treated as the bar, so its visibility is what the
			// test watches, and it must not be visible while the network is up.
			final View bar = (View) page.getParent();
			assertNotEquals(View.VISIBLE, bar.getVisibility());

			ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The current network info is kept so that the same object can be put back to bring
			// the connection back.
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			// Both steps are needed: the shadow answers later queries with no active network, and
			// the broadcast with the no-connectivity extra tells the receivers to look.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
			run.waitUntil(() -> bar.getVisibility() == View.VISIBLE, 30000);
			// The model is loaded as data with a base URL, so the model name and version show in
			// that base URL.
			assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("/models/en/network-1.0/index.html"));

			// Counting the /articles requests first lets the await wait for exactly one more,
			// whatever start-up had already asked for.
			int asked = run.server.received("/articles").size();
			// The page must report finished and ready before a bridge command is sent.
			run.pageLoaded(page);
			run.send(page, "action/loadoffers");
			assertNotNull(run.server.await("/articles", asked + 1, 30000));

			shadowOf(connectivity).setActiveNetworkInfo(network);
			run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// With the network restored, the plain broadcast must hide the bar as GONE, not
			// INVISIBLE.
			run.waitUntil(() -> bar.getVisibility() == View.GONE, 30000);
		} finally {
			// Stops the backend server that AppRun started, even when an assertion failed.
			run.stop();
		}
	}
}
