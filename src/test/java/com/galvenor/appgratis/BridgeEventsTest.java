/*
 * Checks commands whose effect leaves the page. An event command is counted by the EventCenter and
 * fires its _chain name back to the page. External/open starts a VIEW intent, and tracking
 * commands reach a subscribed Tracking implementation.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.webview.ModelWebView;
import com.galvenor.appgratis.tracking.Tracker;
import com.galvenor.appgratis.tracking.Tracking;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeEventsTest {

	/**
	 * Records only events and page views: category.application.action=value, or the view name. The
	 * session and action hooks do nothing. A copy-on-write list lets the test read it while
	 * polling.
	 */
	public static class Recorder implements Tracking {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		public void trackEvent(String category, String application, String action, long value) {
			calls.add(category + "." + application + "." + action + "=" + value);
		}
		public void userDidEnterInView(String view) {
			calls.add(view);
		}
		public void startSession(Activity activity) {}
		public void stopSession(Activity activity) {}
		public void rejoinSession(Activity activity) {}
		public void leaveSession(Activity activity) {}
		public void actionStart(String eventUID, long startTime, String view, String label) {}
		public void actionEnd(String eventUID, long endTime) {}
	}

	@Test
	public void eventsLinksTrackingAndChainsLeaveThePage() throws Exception {
		AppRun run = new AppRun();
		try {
			ModelWebView page = run.start().offerPage();
			Recorder recorder = new Recorder();
			// Subscribed after start, so only calls made after this point are recorded.
			Tracker.subscribeTracker(recorder);

			run.send(page, "event/page.offer.shared?offer=12&_chain=shared");
			// The _chain value is fired back with a null argument, and the offer=12 parameter does
			// not appear in it.
			assertEquals("javascript:AppGratis.fire('shared', null)", shadowOf(page).getLastLoadedUrl());
			assertEquals(1, EventCenter.getInstance(run.app).countForEvent("page.offer.shared"));

			run.send(page, "external/open?url=https%3A%2F%2Fexample.com%2Fx%3Fa%3D1");
			Intent browser = shadowOf(run.app).getNextStartedActivity();
			// The url parameter is decoded, query included, before it becomes the data of the VIEW
			// intent.
			assertEquals(Intent.ACTION_VIEW + " https://example.com/x?a=1", browser.getAction() + " " + browser.getDataString());

			run.send(page, "tracking/event?key=page.offer.rated&value=4");
			run.send(page, "tracking/page?name=offer-detail");
			// The event sent earlier must reach the tracker too, with value 1, next to the
			// explicit tracking event with value 4 and the page name.
			run.waitUntil(() -> recorder.calls.containsAll(Arrays.asList("page.offer.shared=1", "page.offer.rated=4", "offer-detail")), 30000);
		} finally {
			run.stop();
		}
	}
}
