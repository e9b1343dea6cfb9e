/*
 * Builds the options menu on a RoboMenu to read the refresh and settings titles, then overwrites
 * the downloaded English strings file with a new menu_reload value. The titles do not change while
 * the activity keeps running; they switch to the new text only after the screen goes through stop
 * and restart.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.Window;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

	@Test
	public void menuTitlesComeFromStringsAndFollowNewPackages() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			assertEquals("Reload / Settings", menuTitles(run));
			File strings = new File(run.app.getFilesDir(), "ressources/strings/en/strings.json");
			try (FileOutputStream out = new FileOutputStream(strings)) {
				out.write("{\"menu_reload\": \"Refresh now\"}".getBytes("UTF-8"));
			}
			assertEquals("Reload / Settings", menuTitles(run));

			run.main.pause().stop().restart().start().resume();
			run.waitUntil(() -> menuTitles(run).equals("Refresh now / Settings"), 30000);
		} finally {
			run.stop();
		}
	}

	/**
	 * Runs the create and prepare callbacks the framework would run for the options panel, then
	 * joins the two titles with a slash.
	 */
	private static String menuTitles(AppRun run) {
		Menu menu = new RoboMenu(run.main.get());
		run.main.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		run.main.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.refresh).getTitle() + " / " + menu.findItem(R.id.settings).getTitle();
	}
}
