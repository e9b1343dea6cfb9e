/*
 * Runs the app under an Application subclass that seeds the stored state an older install would
 * leave, then lets the real start-up code run and checks what it made of that state.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galvenor.appgratis.core.events.Event;
import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.parameters.Parameters;

import fr.elromex.freeapps365.activities.AppApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Started after an upgrade, the app records the new and the previous version and carries the
 * app-opened counters over to the init counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VersionUpgradeTest.UpgradedApp.class)
public class VersionUpgradeTest {

	/** The app, started over what version 0.9 left: its stored version and three opens. */
	public static class UpgradedApp extends AppApplication {
		/**
		 * The version is stored and three opened events are tracked before super.onCreate, so the
		 * start-up logic finds them as data from the earlier install.
		 */
		@Override
		public void onCreate() {
			Parameters previous = Parameters.getInstance(this);
			previous.set("application.version.current", "0.9", true);
			previous.saveUserParameters();
			for (int i = 0; i < 3; i++) {
				EventCenter.getInstance(this).trackEvent("system.application.opened");
			}
			super.onCreate();
		}
	}

	@Test
	public void upgradeIsRecordedAndTheOpenCountersCarriedOver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The current version becomes the package's versionName, and the seeded version moves to
		// the previous-version key.
		assertEquals(version, AppApplication.parameters.get("application.version.current"));
		assertEquals("0.9", AppApplication.parameters.get("application.version.previous"));

		Event opened = EventCenter.getInstance(app).getEvent("system.application.opened");
		Event initWillStart = EventCenter.getInstance(app).getEvent("webservice.init.willstart");
		// Three opens become a count of three init-will-start events, and the daily count and the
		// first and last occurrence times are copied over as they were.
		assertEquals(3, (int) initWillStart.count);
		assertEquals(opened.dailyCount, initWillStart.dailyCount);
		assertEquals(opened.firstOccuded, initWillStart.firstOccuded);
		assertEquals(opened.lastOccuded, initWillStart.lastOccuded);
	}
}
