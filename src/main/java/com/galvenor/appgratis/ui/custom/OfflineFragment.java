/*
 * Shows a network-status bar, itself a scenario model loaded in a ModelWebView, while the device
 * has no connection and hides it when the connection returns. Connection broadcasts drive
 * updateVisibility, but only while the fragment is resumed; onResume applies the current state
 * without animation. The model is loaded lazily the first time the bar is needed and loaded again
 * after a new package download marks it stale. The bar can be turned off and its animation timed
 * through the app parameters.
 */
package com.galvenor.appgratis.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisModelEventResolver;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webview.ModelWebView;
import com.galvenor.appgratis.core.webview.ModelWebViewListener;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent;
import com.galvenor.appgratis.fragment.AppGratisFragment;

import fr.elromex.freeapps365.activities.R;

import java.io.IOException;

public class OfflineFragment extends AppGratisFragment implements ModelWebViewListener {

	private ModelWebView webview;
	private View layoutView;
	/**
	 * True between onResume and onPause; broadcasts received outside that window change nothing on
	 * screen.
	 */
	private boolean running = false;
	/**
	 * When true, the next show of the bar first loads the model again.
	 */
	private boolean webviewForceReload = true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.layoutView = inflater.inflate(R.layout.offline_view_fragment, container, false);

		this.webview = (ModelWebView) this.layoutView.findViewById(R.id.webView);
		this.webview.setEventListener(this);

		this.webviewForceReload = true;

		return this.layoutView;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void onPause() {
		this.running = false;
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		this.running = true;
		// The animated flag is false here, so returning to the fragment applies the current state
		// without sliding.
		this.updateVisibility(AppGratis.reachability.isConnected(), false);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		try {
			// The webview is torn down only when isValid() returns false; otherwise it is kept for
			// the next start.
			if (!isValid() && this.webview != null) {
				this.webview.clearContext();
				this.webview = null;
			}
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onModelLoaded() {
	}

	@Override
	public void onModelReady() {
	}

	@Override
	public void onModelClose() {
	}

	@Override
	public void onModelQuit() {
	}

	@Override
	public void onEvent(ModelWebviewEvent event) {
		// Unlike ModelActivity, the chain callback is sent before the resolver handles the event.
		this.webview.sendChainCallback(event);

		AppGratisModelEventResolver.getInstance().resolve(event, this.webview);
	}

	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("reachability.connection.status.changed");
		filter.addAction("package.downloaded.new");

		return filter;
	}

	@Override
	protected void onReceive(Context context, Intent intent) {
		if ("reachability.connection.status.changed".equals(intent.getAction())) {
			// A missing hasInternet extra counts as connected.
			boolean internetState = intent.getBooleanExtra("hasInternet", true);

			if (this.running) {
				if (this.webviewForceReload) {
					this.loadWebview();

					this.webviewForceReload = false;
				}
				this.updateVisibility(internetState, true);
			}

		} else if ("package.downloaded.new".equals(intent.getAction())) {
			// Only marks the model stale; it is loaded again the next time the bar needs it.
			this.webviewForceReload = true;
		}
	}

	private void loadWebview() {
		// The model id comes from the app parameters and defaults to "network-1.0"; a load failure
		// is only logged.
		String modelID = AppGratis.parameters.get("network.bar.modelid", "network-1.0");

		try {
			this.webview.loadModel(modelID);
		} catch (IOException e) {
			Logger.error("Unable to load the model : " + modelID, e);
		}

	}

	@SuppressWarnings("deprecation")
	private void updateVisibility(boolean hasInternet, boolean animated) {
		// A network.bar.allow value other than "true", ignoring case, turns off all changes to the
		// bar.
		boolean activated = Boolean.parseBoolean(AppGratis.parameters.get("network.bar.allow", "true"));

		if (!activated) {
			return;
		}

		// Nothing changes when the bar already matches the state: hidden while online or visible
		// while offline.
		if ((hasInternet && this.layoutView.getVisibility() != View.VISIBLE) || (!hasInternet && this.layoutView.getVisibility() == View.VISIBLE)) {
			// Do nothing
		}
		else {
			// Online hides the bar with GONE and offline shows it; the webview gets focus only
			// while the bar is shown.
			int visibility = hasInternet ? View.GONE : View.VISIBLE;

			if (hasInternet) {
				webview.setFocus(false);
			} else {
				if (this.webviewForceReload) {
					this.loadWebview();

					this.webviewForceReload = false;
				}
				webview.setFocus(true);
			}

			if (animated) {
				float size = this.layoutView.getHeight();

				Animation animation;
				// A hidden bar slides down from one height above into place, and a visible one
				// slides up by its own height.
				if (this.layoutView.getVisibility() != View.VISIBLE) {
					animation = new TranslateAnimation(0.0f, 0.0f, -size, 0.0f);
				} else {
					animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -size);
				}

				// The network.bar.duration parameter is in milliseconds, 500 by default; a
				// non-numeric value makes parseLong throw.
				long duration = Long.parseLong(AppGratis.parameters.get("network.bar.duration", "500"));

				animation.setDuration(duration);

				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The new visibility is applied only when the slide ends, so a hiding bar
						// stays visible while it slides out.
						OfflineFragment.this.layoutView.setVisibility(visibility);
					}

				});

				this.layoutView.startAnimation(animation);
			} else {
				this.layoutView.setVisibility(visibility);
			}
		}
	}
}
