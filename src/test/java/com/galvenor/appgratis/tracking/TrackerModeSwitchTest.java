package com.galvenor.appgratis.tracking;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.tracking.google.GoogleTracker;

import fr.elromex.freeapps365.activities.AppApplication;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each init applies user.tracker.mode: without the ACTIVATED flag, nothing reaches the analytics
 * tracker any more, however many inits started the tracking before.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerModeSwitchTest {

	@Test
	public void trackingSwitchedOffByAnInitSendsNoHit() throws Exception {
		AppRun run = new AppRun().start();
		try {
			backFromBackground(run, 2);
			AppApplication.parameters.set("user.tracker.mode", "8", false);
			backFromBackground(run, 3);
			com.google.android.gms.analytics.Tracker whileOff = analytics();
			shadowOf(run.main.get()).clickMenuItem(R.id.refresh);

			AppApplication.parameters.set("user.tracker.mode", "9", false);
			backFromBackground(run, 4);
			final com.google.android.gms.analytics.Tracker backOn = analytics();
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !backOn.getHits().isEmpty();
				}
			}, 30000);
			for (Map<String, String> hit : whileOff.getHits()) {
				assertFalse(hit.toString(), "refreshbutton".equals(hit.get("action")));
			}
		} finally {
			run.stop();
		}
	}

	/** Leaves the main screen and comes back to it; waits until the init it runs has been applied. */
	private static void backFromBackground(final AppRun run, final int inits) throws Exception {
		run.main.pause().stop();
		run.main.restart().resume();
		run.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return run.server.received("/openmdi/start").size() >= inits;
			}
		}, 30000);
	}

	/** The analytics tracker of the GoogleTracker subscribed now. */
	private static com.google.android.gms.analytics.Tracker analytics() {
		Dispatcher dispatcher = ReflectionHelpers.getField(Tracker.getInstance(), "dispatcher");
		synchronized (dispatcher.trackers) {
			return ((GoogleTracker) dispatcher.trackers.get(GoogleTracker.class)).getTracker();
		}
	}
}
