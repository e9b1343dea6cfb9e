/*
 * Drives the bridge between the offers page and the app through AppRun, and checks that bridged
 * GET requests, the load-offers action and push registration reach the backend, using the requests
 * that run.server records. Each answer comes back as a javascript call to AppGratis.fire with the
 * callback name, which the test reads from the shadow web view's last loaded URL. Request counts
 * are taken before each send, so that waiting for the count plus one picks the request that send
 * caused.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeRequestTest {

	@Test
	public void requestsAndActionsReachTheBackend() throws Exception {
		AppRun run = new AppRun();
		try {
			ModelWebView page = run.start().offerPage();
			run.server.await("/articles", 1, 30000);
			run.server.await("/push", 1, 30000);
			int articles = run.server.received("/articles").size();
			// The test expects addParameters=true to add bid to the forwarded request; the cb2
			// request below is sent without it and must carry no bid.
			run.send(page, "request/get?url=http%3A%2F%2F127.0.0.1%3A8365%2Farticles%3Flim%3D1&addParameters=true&_callback=cb1");
			Map<String, String> request = run.server.await("/articles", articles + 1, 30000);
			assertEquals("1 fr.elromex.freeapps365.activities", request.get("lim") + " " + request.get("bid"));
			run.waitUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:AppGratis.fire('cb1', "), 30000);
			// Strips everything up to the first comma and space, and the closing parenthesis,
			// which leaves the JSON argument; its content field holds the response body as a
			// string, hence the second JSONObject parse.
			String answer = shadowOf(page).getLastLoadedUrl().replaceFirst(".*?, ", "").replaceFirst("\\)$", "");
			assertEquals(1, new JSONObject(new JSONObject(answer).getString("content")).getJSONObject("body").getJSONArray("articles").length());

			run.send(page, "request/get?url=http%3A%2F%2F127.0.0.1%3A8365%2Fnothing&_callback=cb2");
			run.waitUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:AppGratis.fire('cb2', "), 30000);
			// For this path the expected answer is a content of null, not an error callback.
			assertEquals("javascript:AppGratis.fire('cb2', {\"content\":null})", shadowOf(page).getLastLoadedUrl());
			assertNull(run.server.received("/nothing").get(0).get("bid"));

			run.send(page, "action/loadoffers");
			assertNotNull(run.server.await("/articles", articles + 2, 30000));

			int pushes = run.server.received("/push").size();
			run.send(page, "action/registerpush");
			String token = run.server.await("/push", pushes + 1, 30000).get("tok");
			run.send(page, "action/unregisterpush");
			// Unregistering clears registration_id in the gcm preferences, and waiting for that
			// before registering again makes the next registration send a token that differs from
			// the first.
			run.waitUntil(() -> run.app.getSharedPreferences("com.google.android.gms.gcm", 0).getString("registration_id", null) == null, 30000);
			run.send(page, "action/registerpush");
			assertNotEquals(token, run.server.await("/push", pushes + 2, 30000).get("tok"));
		} finally {
			run.stop();
		}
	}
}
