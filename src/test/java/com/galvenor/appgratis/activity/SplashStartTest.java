/*
 * Launches the app from its launcher intent, which starts the splash activity, and runs that
 * splash by hand while the main screen is paused. The splash must show the localized image from
 * the downloaded skins package and finish by itself. The main screen then resumes, lists offers
 * and loads the offers model page from the files directory. Each of the four packages, and /init,
 * must have been requested exactly once.
 */
package com.galvenor.appgratis.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.AppSplashActivity;
import fr.elromex.freeapps365.activities.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SplashStartTest {

	@Test
	public void launcherShowsTheDownloadedSplashImageThenTheMainScreenOnInstalledPackages() throws Exception {
		final AppRun run = new AppRun();
		try {
			// The launcher activity becomes run.main, and it starts the splash instead of showing
			// it itself.
			run.main = run.launch(run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()));
			Intent splashIntent = shadowOf(run.app).getNextStartedActivity();
			assertEquals(AppSplashActivity.class.getName(), splashIntent.getComponent().getClassName());
			// The main screen is paused before the splash is launched, as it would be when the
			// splash comes to the front.
			run.main.pause();
			final ActivityController<? extends Activity> splash = run.launch(splashIntent);
			final ImageView image = (ImageView) splash.get().findViewById(R.id.localizedSplash);
			run.waitUntil(() -> image.getVisibility() == View.VISIBLE, 30000);
			File ressources = new File(run.app.getFilesDir(), "ressources");
			assertEquals(new File(ressources, "skins/en/localized_splash.png").getPath(),
					shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());

			run.waitUntil(() -> splash.get().isFinishing(), 30000);
			splash.pause().stop().destroy();
			run.main.resume();
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			run.waitUntil(() -> list.getCount() > 0, 30000);
			WebView page = (WebView) run.main.get().findViewById(R.id.offerWebview);
			assertEquals(new File(ressources, "models/en/offers-1.0/index.html").toURI(),
					new File(new java.net.URI(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl)).toURI());
			assertEquals(1, run.server.received("/init").size());
			// Each package archive must be fetched exactly once; a second fetch would mean the
			// download ran again.
			for (String pack : new String[] { "skins/en/skins", "models/en/offers-1.0", "strings/en/strings", "scenarios/en/default-1.02" }) {
				assertEquals(pack, 1, run.server.received("/packages/" + pack + ".tar").size());
			}
		} finally {
			run.stop();
		}
	}
}
