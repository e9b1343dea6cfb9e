/*
 * Lists the offers received from the server and waits until the writer's file holds the same ten
 * offers. It then stops the run, destroys the activity and starts again. The list shown the second
 * time must have the same titles in the same order, so it is built from the saved file.
 */
package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.galvenor.appgratis.core.storage.AsyncObjectWriter;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferCacheTest {

	@Test
	public void offersFromTheBackendAreSavedAndListedAgainOnTheNextStartWhileTheBackendIsGone() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final List<String> listed = titles(run);
			assertEquals("Puzzle Harbor", listed.get(0));
			assertEquals(10, listed.size());
			final AsyncObjectWriter<ArrayList<Offer>> file = new AsyncObjectWriter<ArrayList<Offer>>(OfferStore.getInstance(run.app), run.app);
			run.waitUntil(() -> {
				ArrayList<Offer> saved = file.readFromFile(run.app);
				// Comparing the last saved title with the listed one keeps a stale or partly
				// written file from passing.
				return saved != null && saved.size() == 10 && saved.get(9).title.equals(listed.get(9));
			}, 30000);

			// The run is stopped before the activity is torn down, so the next start cannot fetch
			// the offers again.
			run.stop();
			run.main.pause().stop().destroy();
			run.start();
			assertEquals(listed, titles(run));
		} finally {
			run.stop();
		}
	}

	private static List<String> titles(AppRun run) throws Exception {
		final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
		run.waitUntil(() -> list.getCount() > 0, 30000);
		List<String> titles = new ArrayList<String>();
		// The last row is left out: with ten offers the list counts eleven rows, the extra one
		// being the row that asks for more.
		for (int i = 0; i < list.getCount() - 1; i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}
}
