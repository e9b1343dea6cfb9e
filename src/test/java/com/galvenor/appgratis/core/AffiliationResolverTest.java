/*
 * Feeds a series of URLs to AffiliationResolver and records every listener callback as one line in
 * outcomes. The expected list shows store web links turned into market links, the
 * affiliation.market.expression parameter reshaping them, a plain web page reported as web, and an
 * unknown scheme and a silent in-app chain both ending as errors.
 */
package com.galvenor.appgratis.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galvenor.appgratis.core.parameters.Parameters;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AffiliationResolverTest {

	private final List<String> outcomes = new ArrayList<String>();
	private AffiliationResolver resolver;

	@Test
	public void marketLinksBecomeDirectInappLinksAreFollowedAndSilenceTimesOut() {
		Application app = RuntimeEnvironment.getApplication();
		resolver = new AffiliationResolver(app, new AffiliationResolver.AffiliationResolverListener() {
			public void onAffiliationFinished(String url, boolean market) {
				outcomes.add((market ? "market " : "web ") + url);
			}

			public void onAffiliationError(String url, String reason) {
				outcomes.add("error " + url);
			}
		});
		String play = "https://play.google.com/store/apps/details?id=a.b";
		navigate(play);
		navigate("market://details?id=a.b&referrer=x");
		// With this expression, the store link becomes a market search link built from its query
		// id=a.b.
		Parameters.getInstance(app).set("affiliation.market.expression", "'market://search?' + U.query", false);
		navigate(play);
		// An expression that does not parse falls back to the default details link.
		Parameters.getInstance(app).set("affiliation.market.expression", "U.query +", false);
		navigate(play);
		navigate("http://example.com/page");
		navigate("affxx:/example.com");

		// The affsinapp scheme is loaded as https inside the resolver itself, which then follows
		// further navigations.
		navigate("affsinapp://example.com/a");
		assertEquals("https://example.com/a", shadowOf(resolver).getLastLoadedUrl());
		shadowOf(resolver).getWebViewClient().shouldOverrideUrlLoading(resolver, "http://example.com/b");
		assertEquals("http://example.com/b", shadowOf(resolver).getLastLoadedUrl());
		shadowOf(resolver).getWebViewClient().onPageFinished(resolver, "http://example.com/b");
		// After the last page finishes with no market link, nothing is reported for 14 seconds and
		// the error comes within the next second, so the timeout lies between 14 and 15 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
		assertEquals(6, outcomes.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		assertEquals("[market market://details?id=a.b, market market://details?id=a.b&referrer=x, market market://search?id=a.b, "
				+ "market market://details?id=a.b, web http://example.com/page, error affxx:/example.com, error http://example.com/b]",
				outcomes.toString());
	}

	/**
	 * Both steps are needed because the shadow web view does not call the client's
	 * shouldOverrideUrlLoading on its own.
	 */
	private void navigate(String url) {
		resolver.resolveAffiliation(url);
		shadowOf(resolver).getWebViewClient().shouldOverrideUrlLoading(resolver, url);
	}
}
