/*
 * Shows the stored offers as a list and keeps the selected offer in step with webservice results.
 * modelWrappers holds one OfferWrapper per offer plus an optional trailing LoadMoreWrapper.
 * putOffersToList rebuilds it from OfferStore, and the anonymous adapter reads rows from it. A
 * selection is made by simulating an item click, which broadcasts the chosen offer. Broadcasts for
 * webservice results, load-more, connectivity, selection and locale changes arrive through
 * onReceive, which relies on the adapter and list view that onCreateView creates.
 */
package com.galvenor.appgratis.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisTracker;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.wrapper.ModelWrapper;
import com.galvenor.appgratis.core.wrapper.ViewHolder;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;
import com.galvenor.appgratis.webservice.ArticleWebservice;
import com.galvenor.appgratis.wrapper.LoadMoreWrapper;
import com.galvenor.appgratis.wrapper.OfferWrapper;

import fr.elromex.freeapps365.activities.R;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class OfferListFragment extends AppGratisFragment {
	/**
	 * Page size: when the offer count is a multiple of it, a load-more row is shown, and each
	 * load-more request asks for this many offers.
	 */
	private static final int NUMBER_OF_OFFER_PER_LOAD = 10;
	public static final String SLIDER_DRAG_ACTION = "sliderDragAction";
	private BaseAdapter listAdapter;
	
	
	/**
	 * Adapter reads and the offer-loading handlers synchronize on this list itself.
	 */
	private List<ModelWrapper<?>> modelWrappers = new ArrayList<ModelWrapper<?>>();

	private ListView listView;

	private OfferListSlidingDrawer slidingDrawer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.offer_list_fragment, container, false);
		
		listView = (ListView) v.findViewById(R.id.offerList);
		
		listAdapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				synchronized (modelWrappers) {
					return modelWrappers.size();
				}
			}

			@Override
			public Object getItem(int position) {
				synchronized (modelWrappers) {
					return modelWrappers.get(position);
				}
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public int getViewTypeCount() {
				// Android expects each wrapper's getType to return 0 or 1, so that convertView
				// reuse stays within one row layout.
				return 2;
			}
			
			@Override
			public int getItemViewType(int position) {
				ModelWrapper<?> wrapper = (ModelWrapper<?>) getItem(position);
				return wrapper.getType();
			}
			
			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				ModelWrapper<?> wrapper = (ModelWrapper<?>) getItem(position);
				return wrapper.isEnabled();
			}

			@Override
			public long getItemId(int position) {
				// Ids come from the wrapper's hashCode, so whether they are stable depends on how
				// the wrappers implement it.
				return getItem(position).hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ModelWrapper<?> modelWrapper = (ModelWrapper<?>) getItem(position);
				View view;
				ViewHolder<?> viewHolder;
				// A recycled view already carries its ViewHolder as its tag, so only a new view is
				// created and tagged. Either way, updateInternal binds the current wrapper's data
				// to the holder.
				if(convertView != null) {
					view = convertView;
					viewHolder = (ViewHolder<?>) convertView.getTag();
				} else {
					view = modelWrapper.createView(getActivity(), parent);
					viewHolder = modelWrapper.createViewHolder(view);
					view.setTag(viewHolder);
				}
				modelWrapper.updateInternal(viewHolder);
				return view;
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ModelWrapper<?> wrapper = (ModelWrapper<?>) adapterView.getItemAtPosition(position);
				if(wrapper instanceof OfferWrapper) {
					OfferWrapper offerWrapper = (OfferWrapper) wrapper;
					if(AppGratis.getSelectedOfferProvider() != null) {
						Offer offer = offerWrapper.modelObject;
						// Only an offer that is not already selected triggers the selection
						// broadcast, and the position extra carries the clicked row index.
						if(!AppGratis.getSelectedOfferProvider().isSelected(offer)) {
							Intent intent = new Intent("application.archives.selected");
							intent.putExtra("offer", offer);
							intent.putExtra("position", position);
							AppGratisBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
						}
					}
					if(position == 0) {
						listView.smoothScrollToPosition(0);
					}
				}
			}
		});
		
		slidingDrawer = (OfferListSlidingDrawer) v.findViewById(R.id.offerListSlider);
		
		//make sure we always have the slider opened on start
		slidingDrawer.open();
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		
		synchronized (modelWrappers) {
			// The list is filled from OfferStore only while it is still empty, and the first row
			// is selected only if no selection exists yet.
			if(modelWrappers.size() == 0) {
				List<Offer> offers = OfferStore.getInstance(getActivity().getApplicationContext()).getOffers();
				if(offers.size() > 0) {
					putOffersToList(offers);
					if(AppGratis.getSelectedOfferProvider().getSelectedOffer() == null) {
						//select the first offer
						selectOfferAtIndex(0);
					}
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		// Each action added here has its own branch in onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("webservice.articles.succeed");
		intentFilter.addAction("webservice.articles.failed");
		intentFilter.addAction("application.archives.loadmore");
		intentFilter.addAction("reachability.connection.status.changed");
		intentFilter.addAction(SelectedOfferProvider.SELECTED_OFFER_CHANGED_ACTION);
		intentFilter.addAction("application.locale.changed");
		return intentFilter;
	}
	
	@Override
	protected void onReceive(Context context, Intent intent) {
		// Every branch is skipped unless the fragment is attached to a live activity and a
		// selection provider exists.
		if(isValid() && AppGratis.getSelectedOfferProvider() != null) {
			if(SelectedOfferProvider.SELECTED_OFFER_CHANGED_ACTION.equals(intent.getAction())) {
				listAdapter.notifyDataSetChanged();
			} else if("webservice.articles.succeed".equals(intent.getAction())) {
				synchronized (modelWrappers) {
					// Rows are rebuilt when the list is empty or the result reports new offers,
					// and hasNew defaults to true. An offset of 0 marks a first page, so the
					// selection is reset and the first row selected again. For a later page the
					// current selection stays.
					if(modelWrappers.size() == 0 || intent.getBooleanExtra("hasNew", true)) {
						List<Offer> offers = OfferStore.getInstance(getActivity().getApplicationContext()).getOffers();
						if(offers.size() > 0) putOffersToList(offers);
						if(intent.getIntExtra("offset", 0) == 0) {
							AppGratis.getSelectedOfferProvider().resetSelectedOffer();
							selectOfferAtIndex(0);
						}
					} else {
						// No new offers: the rows stay as they are, and the first row is selected
						// only if nothing is selected.
						if(AppGratis.getSelectedOfferProvider().getSelectedOffer() == null) {
							//select the first offer
							selectOfferAtIndex(0);
						}
					}
				}
			} else if("webservice.articles.failed".equals(intent.getAction())) {
				synchronized (modelWrappers) {
					// On failure an empty list falls back to the stored offers, and a list that
					// already has rows is just redrawn.
					if(modelWrappers.size() == 0) {
						List<Offer> offers = OfferStore.getInstance(getActivity().getApplicationContext()).getOffers();
						if(offers.size() > 0) {
							putOffersToList(offers);
						}
						
						if(AppGratis.getSelectedOfferProvider().getSelectedOffer() == null) {
							//select the first offer
							selectOfferAtIndex(0);
						}
					} else {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if("application.archives.loadmore".equals(intent.getAction())) {
				synchronized (modelWrappers) {
					try {
						// The offset is the row count minus one, which leaves out the trailing
						// load-more row. For example, 10 offers plus the load-more row give 11
						// rows, so the offset is 10.
						ArticleWebservice webservice = ArticleWebservice.create(
								getActivity().getApplicationContext(), 
								modelWrappers.size() - 1, 
								NUMBER_OF_OFFER_PER_LOAD);
						AppGratisWebserviceExecutor.getInstance(getActivity().getApplicationContext()).submit(webservice);
					} catch (MalformedURLException e) {
						Logger.error("Error while calling article webservice for load more", e);
					}
				}
			} else if("reachability.connection.status.changed".equals(intent.getAction())) {
				boolean hasInternet = intent.getBooleanExtra("hasInternet", true);
				toggleLoadMore(hasInternet);
				//the load more item may have been added or removed, so we need to call notify
				listAdapter.notifyDataSetChanged();
			} else if("application.locale.changed".equals(intent.getAction())) {
				// A locale change only clears the selection here; the rows are not rebuilt.
				AppGratis.getSelectedOfferProvider().resetSelectedOffer();
			}
		}
	}

	/**
	 * Replaces all rows with wrappers for the given offers, and each caller here holds the
	 * modelWrappers lock and passes a non-empty list. A load-more row is appended when the offer
	 * count is a multiple of the page size, so 20 offers give 21 rows and 15 offers give 15 rows.
	 */
	private void putOffersToList(List<Offer> offers) {
		if(offers == null) throw new NullPointerException("Null offers");
		modelWrappers.clear();
		modelWrappers.addAll(getOffersWrapped(offers));
		
		//add a LoadMoreWrapper because there may be more offers to load
		if((offers.size() % NUMBER_OF_OFFER_PER_LOAD) == 0) {
			modelWrappers.add(new LoadMoreWrapper(new Intent("application.archives.loadmore")));
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds or removes the trailing load-more row and does nothing on an empty list. When
	 * reachable, the row is added under the same page-size rule as in putOffersToList. The
	 * adapter is not notified here; the caller does that.
	 */
	private void toggleLoadMore(boolean isReachable) {
		if(modelWrappers.size() > 0) {
			ModelWrapper<?> wrapper = modelWrappers.get(modelWrappers.size() - 1);
			if(isReachable) {
				// The modulo counts every row, not only offers. With no load-more row that equals
				// the offer count, so 30 offers bring the row back and 25 do not.
				if(!(wrapper instanceof LoadMoreWrapper) && (modelWrappers.size() % NUMBER_OF_OFFER_PER_LOAD) == 0) {
					modelWrappers.add(new LoadMoreWrapper(new Intent("application.archives.loadmore")));
				}
			} else {
				if(wrapper instanceof LoadMoreWrapper) {
					modelWrappers.remove(modelWrappers.size() - 1);
				}
			}
		}
	}
	
	/**
	 * Selects by simulating a click: a fresh row view is built through the adapter with no
	 * convertView or parent, then performItemClick runs the click listener, which broadcasts the
	 * selection. A position at or beyond the row count does nothing.
	 */
	private void selectOfferAtIndex(int position) {
		if(listAdapter.getCount() > position) {
			listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
			// Positions 0 to 10 are tracked as their own number, and any higher position is
			// tracked as 999.
			if(position <= 10) {
				AppGratisTracker.trackEvent(
						"application", 
						"list",
						"clicked",
						position);
			} else {
				AppGratisTracker.trackEvent(
						"application", 
						"list",
						"clicked",
						999L);
			}
		}
	}
	
	/**
	 * Keeps the order of offers, one OfferWrapper per offer.
	 */
	private List<OfferWrapper> getOffersWrapped(List<Offer> offers) {
		if(offers == null) throw new NullPointerException("Null offers");
		
		List<OfferWrapper> offersWrapped = new ArrayList<OfferWrapper>(offers.size());
		for(Offer offer : offers) {
			offersWrapped.add(new OfferWrapper(offer));
		}
		return offersWrapped;
	}
}
