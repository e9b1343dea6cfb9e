/*
 * Starts the app with limit_ad_tracking saved as true, then waits for an OpenMDI send to the local
 * server that holds key 231. It checks that 231 carries the device's advertising id and 232
 * carries "true".
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device's advertising id and its limit-ad-tracking setting reach the backend through OpenMDI.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

	@Test
	public void advertisingIdAndLimitAdTrackingAreSent() throws Exception {
		final AppRun run = new AppRun();
		try {
			// Committed before run.start(), so the flag is already set when the app starts.
			run.app.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit()
					.putBoolean("limit_ad_tracking", true).commit();
			run.start();
			// One-slot array, so the anonymous Callable can store the matching payload in a
			// variable that stays final.
			final Map<?, ?>[] sent = new Map<?, ?>[1];
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Each poll rescans every payload received on this path, and the last one
					// holding 231 is kept.
					for (Map<String, String> send : run.server.received("/openmdi/send")) {
						if (send.containsKey("231")) {
							sent[0] = send;
						}
					}
					return sent[0] != null;
				}
			}, 30000);
			assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(run.app).getId(), sent[0].get("231"));
			assertEquals("true", sent[0].get("232"));
		} finally {
			run.stop();
		}
	}
}
