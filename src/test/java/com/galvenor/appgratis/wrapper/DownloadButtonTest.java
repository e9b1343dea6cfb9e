/*
 * Follows a tap on the first row's download button through to the market. The row starts
 * AppModelActivity with the popup model and an affiliation URL. The popup page then sends
 * action/affiliation, and the resolver web view is driven by hand until a market view intent is
 * started. started() drains the queue of started activities until one matches, and browse() plays
 * what a WebView would do with the resolver's loads.
 */
package com.galvenor.appgratis.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.galvenor.appgratis.AppGratis;

import fr.elromex.freeapps365.activities.AppModelActivity;
import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {

	@Test
	public void rowDownloadButtonOpensThePopupWhoseAffiliationOpensTheMarket() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			// The test waits until the list has rows and a dialog exists, then dismisses the
			// dialog with its negative button before tapping.
			run.waitUntil(() -> list.getChildCount() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			run.idle(100);
			list.getChildAt(0).findViewById(R.id.downloadListButton).performClick();
			// Other activities may be started too; only the one naming AppModelActivity is kept.
			Intent popup = started(run, i -> i.getComponent() != null && AppModelActivity.class.getName().equals(i.getComponent().getClassName()));
			assertEquals("popup-1.0", popup.getStringExtra("modelId"));
			// The popup intent is launched as a real activity so that its web view exists and can
			// be marked loaded.
			WebView page = (WebView) run.launch(popup).get().findViewById(R.id.webView);
			run.pageLoaded(page);
			String url = popup.getStringExtra("url");
			assertEquals("affinapp://127.0.0.1:8365/aff/com.example.puzzleharbor", url);

			run.send(page, "action/affiliation?url=" + URLEncoder.encode(url, "UTF-8"));
			// The resolver web view is read by reflection from the private affiliationResolver
			// field of the AppGratis instance.
			Field field = AppGratis.class.getDeclaredField("affiliationResolver");
			field.setAccessible(true);
			browse((WebView) field.get(AppGratis.getInstance()));
			run.idle(100);
			// The backend must have seen exactly one hit on the affiliation path, so the redirect
			// was fetched once.
			assertEquals(1, run.server.received("/aff/com.example.puzzleharbor").size());
			Intent market = started(run, i -> Intent.ACTION_VIEW.equals(i.getAction()));
			// The market intent's data is the details page for the package named in the
			// affiliation URL.
			assertEquals("market://details?id=com.example.puzzleharbor", market.getDataString());
		} finally {
			run.stop();
		}
	}

	/** Waits for a started activity that matches, dropping the others. */
	private static Intent started(final AppRun run, final Predicate<Intent> wanted) throws Exception {
		// A one-element array lets the lambda hand its result out.
		final Intent[] found = new Intent[1];
		run.waitUntil(() -> {
			// The loop stops at the first match or when the queue is empty; intents that do not
			// match are consumed and dropped.
			for (Intent next; found[0] == null && (next = shadowOf(run.app).getNextStartedActivity()) != null;) {
				found[0] = wanted.test(next) ? next : null;
			}
			return found[0] != null;
		}, 30000);
		return found[0];
	}

	/**
	 * What a WebView does with the resolver's loads: a script that sets the location offers the
	 * target to the client; a web page load is fetched, and its redirect offered to the client.
	 */
	private static void browse(WebView view) throws Exception {
		WebViewClient client = shadowOf(view).getWebViewClient();
		String script = "javascript:window.location='";
		String loaded = shadowOf(view).getLastLoadedUrl();
		if (loaded.startsWith(script)) {
			client.shouldOverrideUrlLoading(view, loaded.substring(script.length(), loaded.length() - 1));
			// The client may load something in answer, so the last loaded URL is read again.
			loaded = shadowOf(view).getLastLoadedUrl();
		}
		if (loaded.startsWith("http")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(loaded).openConnection();
			// Redirects are not followed, so that the 302 and its Location header can be handed to
			// the client as a WebView would do.
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			client.shouldOverrideUrlLoading(view, connection.getHeaderField("Location"));
		}
	}
}
