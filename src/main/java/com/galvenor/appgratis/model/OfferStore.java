package com.galvenor.appgratis.model;

import android.content.Context;

import com.galvenor.appgratis.core.storage.AsyncObjectWriter;
import com.galvenor.appgratis.core.storage.SyncedDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide list of the offers, in list order, saved to a file by an AsyncObjectWriter so the
 * next start lists them before the backend answers. The change set holds the id and changeset of
 * every offer kept; an answer has new offers when one of them is not in it.
 */
public class OfferStore implements SyncedDataProvider<ArrayList<Offer>> {

	// File where to store offers
	private static final String FILE_NAME = "offers.data";

	private static OfferStore instance;

	private final ArrayList<Offer> offers = new ArrayList<Offer>();
	private final Map<String, String> changeSet = new HashMap<String, String>();
	private final AtomicInteger state = new AtomicInteger(0);
	private final Context applicationContext;
	private final AsyncObjectWriter<ArrayList<Offer>> writer;

	/**
	 * Get the OfferStore instance. Only the first context is used, as its application context.
	 * @param context
	 * @return the OfferStore instance
	 */
	public static synchronized OfferStore getInstance(Context context) {
		if (instance == null) {
			instance = new OfferStore(context);
		}

		return instance;
	}

	/**
	 * Create the store and reload the saved offers
	 */
	private OfferStore(Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		this.applicationContext = context.getApplicationContext();
		this.writer = new AsyncObjectWriter<ArrayList<Offer>>(this, applicationContext);

		ArrayList<Offer> fileData = writer.readFromFile(applicationContext);
		if (fileData != null) {
			offers.addAll(fileData);
			updateChangeSet();
		}

		writer.start();
	}

	/**
	 * @return a copy of the offers in list order, never null
	 */
	public List<Offer> getOffers() {
		synchronized (offers) {
			return new ArrayList<Offer>(offers);
		}
	}

	/**
	 * @param index position in the list
	 * @return the offer at this index or null when out of range
	 */
	public Offer getOfferAtIndex(int index) {
		synchronized (offers) {
			return index >= 0 && index < offers.size() ? offers.get(index) : null;
		}
	}

	/**
	 * @param id the offer id
	 * @return the offer with this id or null if none
	 */
	public Offer getOffer(String id) {
		synchronized (offers) {
			for (Offer offer : offers) {
				if (offer.id.equals(id)) {
					return offer;
				}
			}
		}

		return null;
	}

	/**
	 * Keep the first offset offers and put the given ones after them, so offset 0 replaces the
	 * whole list.
	 * @param newOffers the offers of one answer, in list order
	 * @param offset position of the first given offer
	 * @return true if an offer's id and changeset were not in the change set
	 */
	public boolean putOffers(List<Offer> newOffers, int offset) {
		boolean hasNew = false;

		synchronized (offers) {
			for (Offer offer : newOffers) {
				if (!offer.changeset.equals(changeSet.get(offer.id))) {
					hasNew = true;
				}
			}

			offers.subList(Math.min(offset, offers.size()), offers.size()).clear();
			offers.addAll(newOffers);
			updateChangeSet();

			state.incrementAndGet();
		}

		// notify the writer that data changed
		writer.notifyChange();

		return hasNew;
	}

	/**
	 * Forget the change set, not the offers: the next answer counts every offer as new.
	 */
	public void clearChangeSet() {
		synchronized (offers) {
			changeSet.clear();
		}
	}

	/**
	 * Rebuild the change set from the offers kept. Callers hold the offers lock.
	 */
	private void updateChangeSet() {
		changeSet.clear();
		for (Offer offer : offers) {
			changeSet.put(offer.id, offer.changeset);
		}
	}

	@Override
	public int getState() {
		return state.get();
	}

	@Override
	public ArrayList<Offer> getData() {
		synchronized (offers) {
			return new ArrayList<Offer>(offers);
		}
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}
}
