/*
 * Shows the selected offer in a ModelWebView and resizes a mask view as the list drawer is
 * dragged. Loading takes two steps. When the selected model differs from loadedModelID, or a
 * reload is forced, loadModel starts and the offer's data waits in pendingData until onModelLoaded
 * applies it. When the model is the same, only the data is swapped. If article loading fails and
 * no offer is stored, a default model is loaded, and articlesFailedEmpty makes onModelLoaded tell
 * the page about the failure.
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
import android.view.ViewTreeObserver;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisModelEventResolver;
import com.galvenor.appgratis.AppGratisReachability;
import com.galvenor.appgratis.AppGratisTracker;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webview.ModelWebView;
import com.galvenor.appgratis.core.webview.ModelWebViewListener;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;

import fr.elromex.freeapps365.activities.R;

import java.io.IOException;

public class OfferViewFragment extends AppGratisFragment implements ModelWebViewListener {
	private ModelWebView webview;
	private String pendingData;
	private String loadedModelID;
	/**
	 * Set when the mask is resized; the next global layout pass then posts one invalidate of the
	 * web view and clears the flag.
	 */
	private boolean shouldInvalidate;
	
	private View offerListMask;
	private int offerListMaskHeight;
	/**
	 * Starts at -1 so the first drag broadcast, whose height is clamped to at least 0, always
	 * applies.
	 */
	private int lastHeight = -1;
	private boolean articlesFailedEmpty;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.offer_view_fragment, container, false);

		webview = (ModelWebView) v.findViewById(R.id.offerWebview);
		webview.setEventListener(this);
		
		offerListMask = v.findViewById(R.id.offerListMask);
		offerListMaskHeight = (int) getResources().getDimension(R.dimen.Main_listFragmentHeight);
		webview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(shouldInvalidate) {
					shouldInvalidate = false;
					webview.postInvalidate();
				}
			}
			
		});
		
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
		webview.setFocus(false);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webview.setFocus(true);
		AppGratisTracker.userDidEnterInView(loadedModelID);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		try {
			// Only when the fragment is no longer valid is the web view context cleared and the
			// field dropped, and onReceive checks for that null.
			if(!isValid()) {
				if(webview != null) {
					webview.clearContext();
					webview = null;
				}
			}
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onModelLoaded() {
		if(pendingData != null) {
			webview.setData(pendingData);
			pendingData = null;
			// After the data is set, only a missing connection is passed to the page here.
			if(isValid() && !AppGratisReachability.getInstance(getActivity().getApplicationContext()).isConnected()) {
				webview.setNetwork(false);
			}
		} else if(articlesFailedEmpty) {
			webview.executeJavascript("AppGratis.articlesFailed()");
		}
	}
	
	@Override
	public void onModelReady() { }
	@Override
	public void onModelClose() { }
	@Override
	public void onModelQuit() { }
	
	@Override
	public void onEvent(ModelWebviewEvent event) {
		webview.sendChainCallback(event);
		AppGratisModelEventResolver.getInstance().resolve(event, webview);
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(OfferListFragment.SLIDER_DRAG_ACTION);
		intentFilter.addAction(SelectedOfferProvider.SELECTED_OFFER_CHANGED_ACTION);
		intentFilter.addAction("reachability.connection.status.changed");
		intentFilter.addAction("webservice.articles.failed");
		
		return intentFilter;
	}
	
	@Override
	protected void onReceive(Context context, Intent intent) {
		if(isValid() && webview != null && AppGratis.getSelectedOfferProvider() != null) {
			if(OfferListFragment.SLIDER_DRAG_ACTION.equals(intent.getAction())) {
				int height = intent.getIntExtra("height", 0);
				// Clamped to 0..offerListMaskHeight, and the mask gets the rest minus 10. For
				// example, with a mask height of 200, a handle top of 50 gives 140, and an open
				// drawer sending 0 gives 190.
				height = Math.min(height, offerListMaskHeight);
				height = Math.max(height, 0);
				
				if(height != lastHeight) {
					lastHeight = height;
					shouldInvalidate = true;
					ViewGroup.LayoutParams params = offerListMask.getLayoutParams();
					params.height = offerListMaskHeight - height - 10;
					offerListMask.setLayoutParams(params);
					getView().requestLayout();	
				}
			} else if(SelectedOfferProvider.SELECTED_OFFER_CHANGED_ACTION.equals(intent.getAction())) {
				Offer selectedOffer = AppGratis.getSelectedOfferProvider().getSelectedOffer();
				if(selectedOffer == null) return;
				// A selected offer replaces the default model, so its page is not told of a failure.
				articlesFailedEmpty = false;
				boolean forceReload = intent.getBooleanExtra("webviewForceReload", false);
				// Same model and no forced reload: if a load is still pending, the newer data
				// replaces the pending data. Otherwise the data is applied at once and the page
				// scrolled to the top.
				if(loadedModelID != null && loadedModelID.equals(selectedOffer.model) && !forceReload) {
					if(pendingData != null) {
						pendingData = selectedOffer.modelData;
					} else {
						webview.setData(selectedOffer.modelData);
						webview.scrollTo(0, 0);
					}
				} else {
					try {
						webview.loadModel(selectedOffer.model);
						// pendingData and loadedModelID change only if loadModel returns without
						// an IOException.
						pendingData = selectedOffer.modelData;
						loadedModelID = selectedOffer.model;
					} catch (IOException e) {
						Logger.error("Error while loading model " + selectedOffer.model + " in MainActivity", e);
					}
				}
			} else if("webservice.articles.failed".equals(intent.getAction())) {
				Offer offer = OfferStore.getInstance(AppGratis.getAppContext()).getOfferAtIndex(0);
				if(offer == null) {
					// Uses the configured default model id, or offers-1.0 when the parameter is
					// absent, and clears pendingData so onModelLoaded takes the failure branch.
					String modelID = AppGratis.parameters.get("application.model.default", "offers-1.0");
					try {
						webview.loadModel(modelID);
						pendingData = null;
						loadedModelID = modelID;
						articlesFailedEmpty = true;
					} catch (IOException e) {
						Logger.error("Error while loading model " + modelID + " in MainActivity", e);
					}
				}
			} else if("reachability.connection.status.changed".equals(intent.getAction())) {
				boolean hasInternet = intent.getBooleanExtra("hasInternet", true);
				webview.setNetwork(hasInternet);
			}
		}
	}
}
