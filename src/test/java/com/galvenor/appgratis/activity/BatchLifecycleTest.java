/*
 * Starts the app, then checks the Batch config, the started state and the user profile as the main
 * screen is paused, stopped and brought back.
 */
package com.galvenor.appgratis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.batch.android.Batch;
import com.batch.android.BatchUserProfile;
import com.galvenor.appgratis.core.locale.LocaleHelper;

import fr.elromex.freeapps365.activities.AppApplication;
import fr.elromex.freeapps365.activities.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Batch is configured with the app's API key, runs while the main screen is started, and gets the
 * user's language and region once, on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchLifecycleTest {

	@Test
	public void batchFollowsTheMainScreenAndGetsTheProfileOnce() throws Exception {
		AppRun run = new AppRun().start();
		try {
			assertEquals(AppApplication.parameters.get("application.batch.apikey"), Batch.getConfig().getApiKey());
			assertTrue(Batch.isStarted());
			BatchUserProfile profile = Batch.getUserProfile();
			assertEquals(LocaleHelper.getPreferedLanguage(run.app), profile.getLanguage());
			assertEquals(LocaleHelper.getPreferedRegion(run.app), profile.getRegion());

			// The profile is changed before the stop; finding the same values after the resume
			// shows that later starts don't set the language and region again.
			profile.setLanguage("de").setRegion("AT");
			// Batch stops with the main screen's stop and starts again with its restart and
			// resume.
			run.main.pause().stop();
			assertFalse(Batch.isStarted());
			run.main.restart().resume();
			assertTrue(Batch.isStarted());
			assertEquals("de", profile.getLanguage());
			assertEquals("AT", profile.getRegion());
		} finally {
			run.stop();
		}
	}
}
