/*
 * Broadcasts an install-referrer intent before the app starts, then starts the app and scans the
 * requests recorded under /openmdi/send for key 311.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Play Store's install referrer goes to Google Analytics and, through OpenMDI, to the backend
 * once the app has started.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

	@Test
	public void installReferrerReachesAnalyticsAndTheBackend() throws Exception {
		final AppRun run = new AppRun();
		try {
			String referrer = "utm_source=newsletter&utm_campaign=spring";
			run.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
			// Lets the broadcast be delivered, so the receiver has recorded the referrer before
			// the assertion.
			run.idle(50);
			assertEquals(referrer, CampaignTrackingReceiver.getLastReferrer());

			run.start();
			// Polled because the send comes some time after start; it returns true as soon as any
			// recorded send has key 311.
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					for (Map<String, String> send : run.server.received("/openmdi/send")) {
						if (send.containsKey("311")) {
							return true;
						}
					}
					return false;
				}
			}, 30000);
			// Every send that carries 311 must hold the referrer unchanged, not just the first.
			for (Map<String, String> send : run.server.received("/openmdi/send")) {
				if (send.containsKey("311")) {
					assertEquals(referrer, send.get("311"));
				}
			}
		} finally {
			run.stop();
		}
	}
}
