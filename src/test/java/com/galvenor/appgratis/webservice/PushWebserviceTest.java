/*
 * Checks that starting the app sends the backend a /push request with the GCM registration token
 * and a notification state of 7; the expected token comes from registering again with the same
 * sender id.
 */
package com.galvenor.appgratis.webservice;

import static org.junit.Assert.assertEquals;

import com.galvenor.appgratis.AppGratis;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushWebserviceTest {

	@Test
	public void initSendsTheGcmTokenAndNotificationStateToTheBackend() throws Exception {
		AppRun run = new AppRun().start();
		try {
			// The request may arrive after start() returns, so the test waits for it.
			run.waitUntil(() -> !run.server.received("/push").isEmpty(), 30000);
			Map<String, String> push = run.server.received("/push").get(0);
			String senderId = AppGratis.parameters.get("webservice.push.account");
			assertEquals(GoogleCloudMessaging.getInstance(run.app).register(senderId), push.get("tok"));
			assertEquals("7", push.get("nty"));
		} finally {
			run.stop();
		}
	}
}
