/*
 * Loads two pages of offers. It checks that an offline broadcast removes the row after the last
 * offer, which takes the count from 21 to 20, and that going online brings the row back. After the
 * third load the count is 25, and toggling the connection leaves it at 25.
 */
package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferListEndTest {

	@Test
	public void theLoadMoreRowLeavesOfflineAndComesBackOnlyWhileAPageMayFollow() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			run.waitUntil(() -> list.getCount() == 11, 30000);
			// Selecting row 9 brings the list end into view, which starts the next page; 11 rising
			// to 21 means ten more offers.
			list.setSelection(9);
			run.waitUntil(() -> list.getCount() == 21, 30000);
			connection(run, false);
			assertEquals(20, list.getCount());
			connection(run, true);
			assertEquals(21, list.getCount());

			// Row 19 is again the last offer before the end row, so this starts the third page.
			list.setSelection(19);
			run.waitUntil(() -> list.getCount() == 25, 30000);
			connection(run, false);
			connection(run, true);
			assertEquals(25, list.getCount());
		} finally {
			run.stop();
		}
	}

	private static void connection(AppRun run, boolean connected) throws Exception {
		// EXTRA_NO_CONNECTIVITY is the inverse of connected. The idle gives the receivers time to
		// update the list before the caller asserts.
		run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		run.idle(100);
	}
}
