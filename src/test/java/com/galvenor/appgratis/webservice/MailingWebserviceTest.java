/*
 * Drives the mailing commands of the main offer page through the bridge and checks the backend's
 * subscriber set. Subscribing records the address and exposes it as a property, and unsubscribing
 * empties the set. A subscribe sent while the backend is down keeps the address in
 * webservice.emailing.tempmail. Once the activity restarts against a new server, that server
 * receives the address and the parameter is cleared.
 */
package com.galvenor.appgratis.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.galvenor.appgratis.AppGratis;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MailingWebserviceTest {

	@Test
	public void pageSubscribesUnsubscribesAndAFailedSubscribeIsSentAfterTheNextInit() throws Exception {
		final AppRun run = new AppRun().start();
		BackendServer backend = run.server;
		try {
			final WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			// The page gets its model as data with a base URL, and only then can it be marked
			// loaded.
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			run.pageLoaded(page);

			run.send(page, "mailing/subscribe?mail=a@b.c&source=x");
			// The source parameter of the command reaches the backend as src.
			assertEquals("x", backend.await("/mailing/subscribe", 1, 30000).get("src"));
			assertEquals(Collections.singleton("a@b.c"), backend.subscribers());
			// A properties/get with a callback answers by loading a javascript URL that fires the
			// callback with the requested keys.
			run.send(page, "properties/get?keys=application.email.x&_callback=cb");
			assertEquals("javascript:AppGratis.fire('cb', {\"application.email.x\":\"a@b.c\"})", shadowOf(page).getLastLoadedUrl());

			run.send(page, "mailing/unsubscribe?mail=a@b.c");
			backend.await("/mailing/unsubscribe", 1, 30000);
			assertTrue(backend.subscribers().isEmpty());

			// With the backend stopped, the next subscribe cannot reach it, so the address is only
			// kept in the parameter.
			backend.stop();
			run.send(page, "mailing/subscribe?mail=c@d.e");
			run.waitUntil(() -> "c@d.e".equals(AppGratis.parameters.get("webservice.emailing.tempmail")), 30000);
			backend = BackendServer.start();
			// Pausing, stopping and restarting the main activity brings the next init, after which
			// the pending subscribe must reach the new server.
			run.main.pause().stop();
			run.main.restart().start().resume();
			// The lambda needs an effectively final variable, so the reassigned backend is copied.
			final BackendServer restarted = backend;
			run.waitUntil(() -> !restarted.received("/mailing/subscribe").isEmpty(), 30000);
			assertEquals(Collections.singleton("c@d.e"), backend.subscribers());
			assertNull(AppGratis.parameters.get("webservice.emailing.tempmail"));
			run.send(page, "properties/get?keys=application.email&_callback=cb");
			assertEquals("javascript:AppGratis.fire('cb', {\"application.email\":\"c@d.e\"})", shadowOf(page).getLastLoadedUrl());
		} finally {
			// backend may have been reassigned, so this stops whichever server is current.
			backend.stop();
		}
	}
}
