/*
 * Checks that the action/unregisterpush bridge command unregisters the device from GCM. The token
 * sent to /push at start-up is recorded, and the command is sent from the loaded offer page.
 */
package com.google.android.c2dm;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvenor.appgratis.AppGratis;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMHelperTest {

	@Test
	public void pageUnregistersTheDeviceFromGcm() throws Exception {
		AppRun run = new AppRun().start();
		try {
			run.waitUntil(() -> !run.server.received("/push").isEmpty(), 30000);
			String token = run.server.received("/push").get(0).get("tok");
			WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			run.pageLoaded(page);

			run.send(page, "action/unregisterpush");
			String senderId = AppGratis.parameters.get("webservice.push.account");
			// A different token from a new registration with the same sender id is taken as proof
			// that the old registration was dropped.
			run.waitUntil(() -> !token.equals(GoogleCloudMessaging.getInstance(run.app).register(senderId)), 30000);
		} finally {
			run.stop();
		}
	}
}
