package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/**
 * With the backend down and no offer cached, the offer view shows the default model and tells its page
 * that the articles failed, also when the list is dragged while the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferViewFragmentTest {

	@Test
	public void articlesFailedWithNothingCachedShowsTheDefaultModel() throws Exception {
		final AppRun run = new AppRun();
		run.stop();
		run.start();
		final ModelWebView page = (ModelWebView) run.main.get().findViewById(R.id.offerWebview);
		run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
		final LoadDataWithBaseURL first = shadowOf(page).getLastLoadDataWithBaseURL();
		assertEquals(true, first.baseUrl.endsWith("/models/en/offers-1.0/index.html"));
		run.pageLoaded(page);
		assertEquals("javascript:AppGratis.articlesFailed()", shadowOf(page).getLastLoadedUrl());

		shadowOf(run.main.get()).clickMenuItem(R.id.refresh);
		run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != first, 30000);
		((OfferListSlidingDrawer) run.main.get().findViewById(R.id.offerListSlider)).animateClose();
		run.idle(1000);
		page.loadUrl("about:blank"); // sets apart the calls made from now on
		run.pageLoaded(page);
		assertEquals("javascript:AppGratis.articlesFailed()", shadowOf(page).getLastLoadedUrl());
	}
}
