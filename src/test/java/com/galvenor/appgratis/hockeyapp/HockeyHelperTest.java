package com.galvenor.appgratis.hockeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvenor.appgratis.openmdi.OpenMDIService;

import fr.elromex.freeapps365.activities.AppApplication;
import fr.elromex.freeapps365.activities.AppRun;

import java.util.concurrent.Callable;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen registers HockeyApp's crash and update managers with the app's live key, crash
 * reports naming the OpenMDI session, and unregisters the update manager when it goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class HockeyHelperTest {

	@Test
	public void mainScreenRegistersCrashAndUpdateManagers() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			String liveKey = AppApplication.parameters.get("application.hockeyapp.livekey");
			assertEquals(liveKey, CrashManager.getAppIdentifier());
			assertEquals(liveKey, UpdateManager.getAppIdentifier());
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !run.server.sessions().isEmpty()
							&& run.server.sessions().get(0).equals(OpenMDIService.getInstance(run.app).getSessionID());
				}
			}, 30000);
			assertEquals(run.server.sessions().get(0), CrashManager.getListener().getContact());

			run.main.pause().stop().destroy();
			assertNull(UpdateManager.getAppIdentifier());
		} finally {
			run.stop();
		}
	}
}
