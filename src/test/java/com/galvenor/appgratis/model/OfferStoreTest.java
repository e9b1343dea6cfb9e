/*
 * The first test checks that putOffers(list, offset) drops every offer from the offset on and
 * appends the page there. An offset of 0 therefore replaces the whole list. It returns true only
 * when some offer brings a changeset not seen before, and clearChangeSet forgets those changesets
 * without removing offers. The second test drives an AsyncObjectWriter with a provider whose state
 * counter marks changes. It checks that a notify sent before start still leads to a save. It then
 * checks that a save failing because a directory sits at the file path is not retried until the
 * next change.
 */
package com.galvenor.appgratis.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvenor.appgratis.core.storage.AsyncObjectWriter;
import com.galvenor.appgratis.core.storage.SyncedDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferStoreTest {

	@Test
	public void pagesGoAfterTheirOffsetTheFirstPageReplacesAndOnlyUnknownVersionsCountAsNew() throws Exception {
		OfferStore store = OfferStore.getInstance(RuntimeEnvironment.getApplication());
		// Nothing is known yet, so the first page counts as new.
		assertTrue(store.putOffers(page(1, 10, "1"), 0));
		assertTrue(store.putOffers(page(11, 10, "1"), 10));
		assertEquals(20, store.getOffers().size());
		assertEquals("11", store.getOfferAtIndex(10).id);
		// Indexes past either end give null rather than throwing.
		assertNull(store.getOfferAtIndex(20));
		assertNull(store.getOfferAtIndex(-1));
		// Offset 14 drops the old offers 15 to 20 and appends ten, so the list is 14 + 10 = 24
		// long.
		assertTrue(store.putOffers(page(15, 10, "1"), 14));
		assertEquals(24, store.getOffers().size());
		assertEquals("15", store.getOfferAtIndex(14).id);

		// The same ids with an already-seen changeset return false, yet offset 0 still cuts the
		// list down to this page.
		assertFalse(store.putOffers(page(1, 10, "1"), 0));
		assertEquals(10, store.getOffers().size());
		assertEquals("2", store.getOffer("2").title);
		// Id 11 was only in the dropped part, so looking it up by id finds nothing.
		assertNull(store.getOffer("11"));
		assertTrue(store.putOffers(page(1, 10, "2"), 0));

		// Clearing the changesets leaves the ten offers in place; only the seen versions are
		// forgotten.
		store.clearChangeSet();
		assertEquals(10, store.getOffers().size());
		assertTrue(store.putOffers(page(1, 10, "2"), 0));
		// Once changeset "2" has been seen again, a repeat is no longer new.
		assertFalse(store.putOffers(page(1, 10, "2"), 0));
	}

	@Test
	public void aChangeBeforeTheWriterWaitsIsSavedAndAFailedSaveWaitsForTheNextChange() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final AtomicInteger state = new AtomicInteger(1), reads = new AtomicInteger();
		AsyncObjectWriter<String> writer = new AsyncObjectWriter<String>(new SyncedDataProvider<String>() {
			public int getState() {
				return state.get();
			}
			public String getData() {
				reads.incrementAndGet();
				return "saved";
			}
			public String getFileName() {
				return "changed.data";
			}
		}, app);
		File file = app.getFileStreamPath("changed.data");
		// A directory at the file path makes the first save fail.
		file.mkdirs();
		// The change is sent before the writer starts and must still be picked up.
		writer.notifyChange();
		writer.start();
		// Polls up to five seconds for the first read, then waits 300 ms more. A count still at 1
		// shows the failed save did not loop.
		for (int i = 0; i < 100 && reads.get() == 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		assertEquals(1, reads.get());

		// Removing the directory and raising the state, then notifying, must lead to a save that
		// readFromFile can load.
		file.delete();
		state.incrementAndGet();
		writer.notifyChange();
		for (int i = 0; i < 100 && !file.isFile(); i++) {
			Thread.sleep(50);
		}
		assertEquals("saved", writer.readFromFile(app));
	}

	/**
	 * Builds size offers with consecutive ids from first, each titled with its own id and carrying
	 * the given changeset.
	 */
	private static List<Offer> page(int first, int size, String changeset) throws Exception {
		List<Offer> offers = new ArrayList<Offer>();
		for (int id = first; id < first + size; id++) {
			offers.add(new Offer(new JSONObject("{id:'" + id + "',changeset:'" + changeset + "',model:'offers-1.0',modelData:{},"
					+ "tabbedData:{active:true,discount:'',url:'',title:'" + id + "',type:0,date:'2026-01-01'}}")));
		}
		return offers;
	}
}
