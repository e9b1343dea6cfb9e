/*
 * Makes the package history backend unreachable, feeds an uninstall to the manifest's receivers,
 * and follows PackageEventTracker.lastDelay through each failure while advancing the main looper's
 * clock by hand. With multiplier 2 and maximum 150000, the delays go 60000, then 120000, then
 * 240000 capped to 150000. After the URL is restored, the kept event goes out exactly when the
 * last delay ends, and success sets lastDelay to 0 and empties the queue.
 */
package com.galvenor.appgratis.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import fr.elromex.freeapps365.activities.AppApplication;
import fr.elromex.freeapps365.activities.AppRun;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the package history backend cannot be reached, events are kept and sent again after the
 * retry delay, which grows by the back-off multiplier up to the maximum delay.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageHistoryRetryTest {

	@Test
	public void eventsAreKeptAndRetriedWithBackOffUntilTheBackendAnswers() throws Exception {
		AppRun run = new AppRun().start();
		try {
			String url = AppApplication.parameters.get("webservice.packagehistory.url");
			// Binding port 0 gets a free port, and closing it leaves nothing listening there, so
			// every send to it fails to connect.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			AppApplication.parameters.set("webservice.packagehistory.url", "http://127.0.0.1:" + closed.getLocalPort() + "/packagehistory", false);
			AppApplication.parameters.set("packagehistory.send.multiplier", "2", false);
			AppApplication.parameters.set("packagehistory.send.maxdelay", "150000", false);
			PackageEventTracker tracker = PackageEventTracker.getInstance(run.app);

			Intent uninstall = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.gone", null));
			// Each receiver the manifest declares for the action is instantiated and called
			// directly, the same way PackageHistoryTest delivers package broadcasts.
			for (ResolveInfo receiver : run.app.getPackageManager().queryBroadcastReceivers(uninstall, 0)) {
				((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(run.app, uninstall);
			}
			// 60000 is the first delay, which this test does not configure.
			waitForRetryDelay(run, tracker, 60000);
			idleClock(60000);
			waitForRetryDelay(run, tracker, 120000);
			idleClock(120000);
			waitForRetryDelay(run, tracker, 150000);

			AppApplication.parameters.set("webservice.packagehistory.url", url, false);
			// This is 149000 ms of the 150000 ms delay, so the retry must not have started yet.
			idleClock(149000);
			assertFalse(tracker.getData().get(0).sending);
			// The last 1000 ms reaches the delay, so the retry runs against the restored URL.
			idleClock(1000);
			Map<String, String> sent = run.server.await("/packagehistory", 1, 30000);
			assertNotNull(sent);
			JSONObject event = new JSONObject(sent.get("content")).getJSONArray("body").getJSONObject(0);
			assertEquals("com.example.gone", event.getString("bundle"));
			assertEquals("UNINSTALL", event.getString("type"));
			waitForRetryDelay(run, tracker, 0);
			assertTrue(tracker.getData().isEmpty());
		} finally {
			run.stop();
		}
	}

	/** Waits until the last failure (or success, for 0) has set the delay of the next retry. */
	private static void waitForRetryDelay(AppRun run, final PackageEventTracker tracker, final long delay) throws Exception {
		run.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tracker.lastDelay == delay;
			}
		}, 30000);
	}

	/**
	 * Advances the main looper's clock by millis and runs every task due within it, so the retry
	 * delays pass without real waiting.
	 */
	private static void idleClock(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
