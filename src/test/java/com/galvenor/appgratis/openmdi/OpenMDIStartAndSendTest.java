/*
 * Checks the OpenMDI exchange end to end: the first start, the backend session the service adopts,
 * the advertising id sent once, a second start after the main screen returns, and a later send
 * after an install referrer broadcast. Both helpers poll the requests recorded by run.server, and
 * each wait is bounded at 30000 ms.
 */
package com.galvenor.appgratis.openmdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OpenMDI starts a session with the backend, keeps it, and sends the values that are due; a value
 * already sent is not sent again within its TTL.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenMDIStartAndSendTest {

	@Test
	public void startKeepsTheSessionAndSendsEachDueValueOnce() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final OpenMDIService openMDI = OpenMDIService.getInstance(run.app);
			Map<String, String> start = received(run, "/openmdi/start", 1);
			assertEquals(openMDI.getLocalSessionID(), start.get("ds"));
			final String session = run.server.sessions().get(0);
			// The service adopts the backend session asynchronously, so this polls until
			// getSessionID matches it.
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return session.equals(openMDI.getSessionID());
				}
			}, 30000);

			Map<String, String> withAdId = sendWith(run, "231");
			assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(run.app).getId(), withAdId.get("231"));
			assertEquals(openMDI.getLocalSessionID(), withAdId.get("ds"));

			// Reopening the main screen sends a second start, which must carry the kept session
			// under "s" while the backend still holds one session.
			run.main.pause().stop();
			run.main.restart().resume();
			Map<String, String> restart = received(run, "/openmdi/start", 2);
			assertEquals(session, restart.get("s"));
			assertEquals(1, run.server.sessions().size());

			run.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=openmdi"));
			Map<String, String> withReferrer = sendWith(run, "311");
			assertEquals(session, withReferrer.get("s"));
			// Key 231 was sent before and is still within its TTL, so this later send omits it;
			// the loop below checks that only one send ever carried it.
			assertFalse(withReferrer.containsKey("231"));
			int sentAdId = 0;
			for (Map<String, String> send : run.server.received("/openmdi/send")) {
				sentAdId += send.containsKey("231") ? 1 : 0;
			}
			assertEquals(1, sentAdId);
		} finally {
			run.stop();
		}
	}

	/** Waits, running the app, until the backend has received the count-th request on the path. */
	private static Map<String, String> received(final AppRun run, final String path, final int count) throws Exception {
		run.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return run.server.received(path).size() >= count;
			}
		}, 30000);
		// count is 1-based, so count 2 reads index 1.
		return run.server.received(path).get(count - 1);
	}

	/** Waits for an /openmdi/send carrying the value of the parameter id, and returns it. */
	private static Map<String, String> sendWith(final AppRun run, final String id) throws Exception {
		// A one-element array holds the find for the anonymous Callable; a wildcard element type
		// is used because an array of Map<String, String> cannot be created.
		final Map<?, ?>[] found = new Map<?, ?>[1];
		run.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Every poll rescans all sends, so found[0] ends as the latest matching send, not
				// the first.
				for (Map<String, String> send : run.server.received("/openmdi/send")) {
					if (send.containsKey(id)) {
						found[0] = send;
					}
				}
				return found[0] != null;
			}
		}, 30000);
		@SuppressWarnings("unchecked")
		Map<String, String> send = (Map<String, String>) found[0];
		return send;
	}
}
