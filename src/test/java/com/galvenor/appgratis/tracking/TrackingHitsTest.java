/*
 * Clicks the refresh menu item, then polls the hits of the Google Analytics tracker held by the
 * GoogleTracker subscriber until an event hit appears with category application, action
 * refreshbutton and label clicked.
 */
package com.galvenor.appgratis.tracking;

import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.tracking.google.GoogleTracker;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * With Google Analytics in the tracker mode, what the user does reaches the analytics tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingHitsTest {

	@Test
	public void refreshButtonReachesGoogleAnalytics() throws Exception {
		AppRun run = new AppRun().start();
		try {
			shadowOf(run.main.get()).clickMenuItem(R.id.refresh);
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					for (Map<String, String> hit : analytics().getHits()) {
						// A hit matches only when all four fields agree; other hits are skipped
						// and polling continues.
						if ("event".equals(hit.get("hitType")) && "application".equals(hit.get("category"))
								&& "refreshbutton".equals(hit.get("action")) && "clicked".equals(hit.get("label"))) {
							return true;
						}
					}
					return false;
				}
			}, 30000);
		} finally {
			run.stop();
		}
	}

	/** The analytics tracker of the GoogleTracker subscribed now. */
	private static com.google.android.gms.analytics.Tracker analytics() {
		// The dispatcher is a private field of the Tracker singleton, read by reflection; its
		// trackers map is keyed by tracker class.
		Dispatcher dispatcher = ReflectionHelpers.getField(Tracker.getInstance(), "dispatcher");
		// The map is locked only for the lookup, and the returned tracker is used afterwards
		// without the lock.
		synchronized (dispatcher.trackers) {
			return ((GoogleTracker) dispatcher.trackers.get(GoogleTracker.class)).getTracker();
		}
	}
}
