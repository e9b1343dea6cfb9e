/*
 * Checks that a page of offers containing one that cannot be parsed makes ArticleWebservice report
 * failure and keep the offers it stored before. A receiver records each succeed or failed
 * broadcast with its offset. A backend server serves offers.json from a temporary folder, and that
 * file is rewritten between the two runs so that the second run gets a broken offer.
 */
package com.galvenor.appgratis.webservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.model.OfferStore;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleWebserviceTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@Test
	public void aPageWithABadOfferIsAFailureThatKeepsTheStoredOffers() throws Exception {
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("webservice.articles.succeed");
		filter.addAction("webservice.articles.failed");
		AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The offset extra defaults to -1, so a broadcast without it is recorded with -1.
				results.add(intent.getAction() + " " + intent.getIntExtra("offset", -1));
			}
		}, filter);
		// The fixture is copied into the temporary folder, which is the data directory given to
		// the server, so that the test can rewrite the copy.
		String offers = new String(Files.readAllBytes(Paths.get("stubs/server/data/offers.json")), "UTF-8");
		Files.write(new File(data.getRoot(), "offers.json").toPath(), offers.getBytes("UTF-8"));
		// The port is read back through getPort rather than fixed, and it goes into the article
		// URL parameter.
		BackendServer server = BackendServer.start(0, new File("src/main/assets/ressources"), data.getRoot());
		try {
			AppGratis.parameters.set("webservice.article.url", "http://127.0.0.1:" + server.getPort() + "/articles", false);
			ArticleWebservice.create(AppGratis.getAppContext()).run();
			// Renaming the first model key to modelId breaks one offer in the page, which makes it
			// the failure case.
			Files.write(new File(data.getRoot(), "offers.json").toPath(), offers.replaceFirst("\"model\"", "\"modelId\"").getBytes("UTF-8"));
			ArticleWebservice.create(AppGratis.getAppContext()).run();
			// Idling the main looper lets anything posted to it, such as queued broadcasts, be
			// delivered before the results are checked.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop();
		}
		// The first run succeeds at offset 0, and the second fails with a broadcast that carries
		// no offset.
		assertEquals("[webservice.articles.succeed 0, webservice.articles.failed -1]", results.toString());
		// The store still holds the ten offers of the first run, the tenth with id 1010.
		assertEquals(10, OfferStore.getInstance(AppGratis.getAppContext()).getOffers().size());
		assertEquals("1010", OfferStore.getInstance(AppGratis.getAppContext()).getOfferAtIndex(9).id);
	}
}
