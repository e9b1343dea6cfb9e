/*
 * Follows an affiliation link from the offer page through the resolver WebView, kept in the
 * AppGratis field affiliationResolver, until it becomes a store intent. It then checks that a YES
 * rating answer is saved and sends the resolver to a notation link.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGratisAffiliationTest {

	@Test
	public void affiliationLinksEndInTheStoreAndRatingOpensTheNotationLink() throws Exception {
		AppRun run = new AppRun();
		try {
			ModelWebView page = run.start().offerPage();
			// The url parameter is percent-encoded, and the resolver loads it decoded through a
			// javascript window.location assignment.
			run.send(page, "action/affiliation?url=afffr%3A%2F%2F127.0.0.1%3A8365%2Faff%2Fcom.example.game");
			WebView resolver = resolver();
			assertEquals("javascript:window.location='afffr://127.0.0.1:8365/aff/com.example.game'", shadowOf(resolver).getLastLoadedUrl());
			// Calling the WebViewClient by hand plays the navigation, and the afffr scheme is
			// turned into an http request to the same host and path.
			shadowOf(resolver).getWebViewClient().shouldOverrideUrlLoading(resolver, "afffr://127.0.0.1:8365/aff/com.example.game");
			assertEquals("http://127.0.0.1:8365/aff/com.example.game", shadowOf(resolver).getLastLoadedUrl());
			HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(resolver).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the Location header of the local server's reply can
			// be handed to the client as the next navigation.
			http.setInstanceFollowRedirects(false);
			shadowOf(resolver).getWebViewClient().shouldOverrideUrlLoading(resolver, http.getHeaderField("Location"));
			Intent store = shadowOf(run.app).getNextStartedActivity();
			assertEquals("market://details?id=com.example.game", store.getDataString());
			assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

			run.send(page, "rating/ask?value=YES");
			assertEquals("YES", AppGratis.parameters.get("rating.response"));
			// The notation link points at the app's own package on the local server, with pid=1
			// among its parameters.
			String notation = shadowOf(resolver()).getLastLoadedUrl();
			assertTrue(notation, notation.startsWith("javascript:window.location='http://127.0.0.1:8365/aff/fr.elromex.freeapps365.activities?")
					&& notation.contains("&pid=1&"));
		} finally {
			run.stop();
		}
	}

	/**
	 * The field is private, so it is read by reflection after setAccessible(true).
	 */
	private static WebView resolver() throws Exception {
		Field field = AppGratis.class.getDeclaredField("affiliationResolver");
		field.setAccessible(true);
		return (WebView) field.get(AppGratis.getInstance());
	}
}
