/*
 * Delivers install, update and uninstall broadcasts for packages added to the shadow package
 * manager and checks what reaches /packagehistory; it then checks that an update of the app itself
 * registers for push again. Every package history request carries the OpenMDI local session id in
 * its header. The bodies of all requests, in order, must read INSTALL game, UPDATE chat, UNINSTALL
 * game.
 */
package com.galvenor.appgratis.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galvenor.appgratis.openmdi.OpenMDIService;

import fr.elromex.freeapps365.activities.AppApplication;
import fr.elromex.freeapps365.activities.AppRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Installs, updates and uninstalls announced by the system reach the backend's package history.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageHistoryTest {

	@Test
	public void installUpdateAndUninstallAreSentToTheBackend() throws Exception {
		AppRun run = new AppRun().start();
		try {
			installed(run, "com.example.game", System.currentTimeMillis());
			// The first install is two days earlier: 2 × 24 × 3600 × 1000 = 172800000 ms before
			// now.
			installed(run, "com.example.chat", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

			broadcast(run, Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
			// await blocks until the path has received the given number of requests, here one.
			assertNotNull(run.server.await("/packagehistory", 1, 30000));
			// The removed and added broadcasts marked replacing, then the replaced broadcast,
			// yield only one UPDATE event, as the expected list shows.
			broadcast(run, Intent.ACTION_PACKAGE_REMOVED, "com.example.chat", true);
			broadcast(run, Intent.ACTION_PACKAGE_ADDED, "com.example.chat", true);
			broadcast(run, Intent.ACTION_PACKAGE_REPLACED, "com.example.chat", false);
			assertNotNull(run.server.await("/packagehistory", 2, 30000));
			broadcast(run, Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
			assertNotNull(run.server.await("/packagehistory", 3, 30000));

			List<String> events = new ArrayList<String>();
			for (Map<String, String> request : run.server.received("/packagehistory")) {
				JSONObject content = new JSONObject(request.get("content"));
				assertEquals(OpenMDIService.getInstance(run.app).getLocalSessionID(), content.getJSONObject("header").getString("ds"));
				JSONArray body = content.getJSONArray("body");
				for (int i = 0; i < body.length(); i++) {
					events.add(body.getJSONObject(i).getString("type") + " " + body.getJSONObject(i).getString("bundle"));
				}
			}
			assertEquals("[INSTALL com.example.game, UPDATE com.example.chat, UNINSTALL com.example.game]", events.toString());

			// Without a stored push token, a replaced broadcast for the app's own package leads to
			// a second /push request carrying bug=1.
			AppApplication.parameters.remove("push.token");
			broadcast(run, Intent.ACTION_PACKAGE_REPLACED, run.app.getPackageName(), false);
			Map<String, String> registration = run.server.await("/push", 2, 30000);
			assertNotNull(registration);
			assertEquals("1", registration.get("bug"));
		} finally {
			run.stop();
		}
	}

	/**
	 * Registers the package with the given first install time in the shadow package manager, so
	 * the package manager reports it.
	 */
	private static void installed(AppRun run, String name, long firstInstallTime) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.firstInstallTime = firstInstallTime;
		shadowOf(run.app.getPackageManager()).installPackage(info);
	}

	/**
	 * Delivers a package broadcast to the receivers the manifest declares for it, as the system does
	 * (Robolectric registers manifest receivers with their actions only, so it drops the "package"
	 * data scheme and matches none of them).
	 */
	private static void broadcast(AppRun run, String action, String name, boolean replacing) throws Exception {
		// The package name travels in the data URI with the "package" scheme, as in system package
		// broadcasts.
		Intent intent = new Intent(action, Uri.fromParts("package", name, null));
		if (replacing) {
			// EXTRA_REPLACING marks the removed and added halves of an update.
			intent.putExtra(Intent.EXTRA_REPLACING, true);
		}
		for (ResolveInfo receiver : run.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(run.app, intent);
		}
		// Idles the run for 50 after delivery, so work the receivers started can proceed before
		// the next step.
		run.idle(50);
	}
}
