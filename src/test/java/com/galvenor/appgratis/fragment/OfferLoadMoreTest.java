/*
 * Waits for the first page, which has ten offers plus the load-more row, making 11 rows. Selecting
 * row 9 starts a second /articles request, which must ask for offset 10 and limit 10. When that
 * page arrives there are 21 rows, and row 10 must be the first offer of the second page.
 */
package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferLoadMoreTest {

	@Test
	public void scrollingToTheLoadMoreRowListsTheNextPage() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			run.waitUntil(() -> list.getCount() == 11, 30000);
			list.setSelection(9);
			run.waitUntil(() -> run.server.received("/articles").size() > 1, 30000);
			// Index 1 is the second request; index 0 loaded the first page.
			Map<String, String> next = run.server.received("/articles").get(1);
			assertEquals("10", next.get("off"));
			assertEquals("10", next.get("lim"));
			run.waitUntil(() -> list.getCount() == 21, 30000);
			// Building the view for position 10 through the adapter reads its title without
			// needing it on screen.
			TextView title = (TextView) list.getAdapter().getView(10, null, list).findViewById(android.R.id.text1);
			assertEquals("Sleep Sounds", title.getText().toString());
		} finally {
			run.stop();
		}
	}
}
