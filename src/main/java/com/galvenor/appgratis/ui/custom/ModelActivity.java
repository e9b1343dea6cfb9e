/*
 * Shows one scenario model, named by the modelId intent extra, in a full-screen ModelWebView and
 * keeps AppGratisModelCenter informed of its life. onCreate starts loading; the webview then calls
 * back onModelLoaded, which sizes it and passes every intent extra as JSON data, and then
 * onModelReady, which runs the optional entry animation and announces the model. Webview events
 * arrive in onEvent, which first hands them to the shared resolver and then handles title, status
 * bar and locale changes itself. All exit paths lead through finishActions once, guarded by the
 * finishing flag, which unregisters the model and broadcasts its disappearance.
 */
package com.galvenor.appgratis.ui.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisModelCenter;
import com.galvenor.appgratis.AppGratisModelEventResolver;
import com.galvenor.appgratis.AppGratisReachability;
import com.galvenor.appgratis.AppGratisTracker;
import com.galvenor.appgratis.activity.AppGratisFragmentActivity;
import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.scenario.Model;
import com.galvenor.appgratis.core.view.Animations;
import com.galvenor.appgratis.core.view.ViewHelper;
import com.galvenor.appgratis.core.webview.ModelWebView;
import com.galvenor.appgratis.core.webview.ModelWebViewListener;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent.EventType;

import fr.elromex.freeapps365.activities.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelActivity extends AppGratisFragmentActivity implements Model, ModelWebViewListener {

	/**
	 * Intent extra key holding the id of the model to load; it is also the id reported to the
	 * model center and the tracker.
	 */
	public final static String MODEL_ID = "modelId";

	public static final String DATA = "data";

	private static final String HIDE_ACTION_BAR = "hideactionbar";
	private static final String ALLOW_BACK = "allowback";

	private ModelWebView webview;
	private String modelID;
	/**
	 * Set by the first exit path to run, so that finish(), doFinish and onDestroy run
	 * finishActions only once between them.
	 */
	private boolean finishing = false;
	private static final String FULL_SCREEN = "fullscreen";
	/**
	 * Counts broadcasts received while a locale change waits for the webservices; it is reset each
	 * time a new wait starts.
	 */
	private int waitForWebservices;
	/**
	 * Last non-null title sent by the scenario, kept so it can be applied again once the entry
	 * animation ends.
	 */
	private String title;

	@Override
	protected IntentFilter getIntentFilter() {
		return null;
	}

	@Override
	protected void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar stays hidden until onModelReady, which shows it only when
		// shouldShowActionBar allows it.
		getSupportActionBar().hide();
		super.onCreate(savedInstanceState);

		if (shouldShowActionBar()) {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setIcon(R.drawable.pixel);
			// A missing allowback extra counts as true, so the up arrow appears unless the caller
			// forbids going back.
			Boolean allowback = getIntent().getBooleanExtra(ALLOW_BACK, true);
			if (allowback) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// Registered as the loading model before the load starts, so the model center knows of it
		// even if loading fails at once.
		AppGratisModelCenter.getInstance().setLoadingModel(this);

		setContentView(R.layout.model);
		webview = (ModelWebView) findViewById(R.id.webView);
		webview.setEventListener(this);
		// Alpha 128 out of 255 gives a half-transparent black behind the page.
		webview.setBackgroundColor(Color.argb(128, 0, 0, 0));

		modelID = getIntent().getStringExtra(MODEL_ID);

		try {
			webview.loadModel(modelID);

		} catch (IOException e) {
			Logger.error("Unable to load the model : " + modelID, e);
			// On load failure the model is reported complete and the activity closes without
			// animation; onDestroy then does not clean up again.
			AppGratisModelCenter.getInstance().completed(modelID);
			finishing = true;
			doFinish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Added on every resume, and removed only in finishActions.
		AppGratisModelCenter.getInstance().addModel(this);
		if (webview != null) {
			webview.setFocus(true);
		} else {
			Logger.warning("Null webview onResume on ModelActivity");
		}

		AppGratisTracker.userDidEnterInView(modelID);
	}

	@Override
	public void onPause() {
		if (webview != null) {
			webview.setFocus(false);
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// Once any exit path has started, further calls are ignored, so a second finish() during
		// the exit animation does nothing.
		if (finishing == false) {
			finishing = true;
			String easingOut = getIntent().getStringExtra("easingOut");
			if (easingOut != null) {
				try {
					Animation easingOutAnimation = Animations.fromValue(easingOut).getAnimation(getActivity());
					// A positive timeOut extra overrides the animation's own duration; zero or a
					// missing extra keeps it.
					long duration = getIntent().getLongExtra("timeOut", 0);
					if (duration > 0) easingOutAnimation.setDuration(duration);

					easingOutAnimation.setAnimationListener(new AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							// The root is hidden before the activity closes, so the view does not
							// show again once the animation ends.
							getRootView().setVisibility(View.INVISIBLE);
							animation.setAnimationListener(null);

							doFinish();
						}

					});
					getRootView().startAnimation(easingOutAnimation);
				} catch (Exception e) {
					Logger.error("Error while loading finish animation : " + easingOut, e);
					doFinish();
				}
			} else {
				doFinish();
			}

		}
	}

	private void doFinish() {
		// super.finish runs in finally, so the activity still closes if the cleanup throws.
		try {
			finishActions();
		} finally {
			super.finish();
			// Zero resources turn off the system transition; any animation has already been played
			// on the root view.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Reached with finishing still false when the activity is destroyed without going
			// through finish(), for example after close(false).
			if (finishing == false) {
				finishing = true;
				finishActions();
			}
		} finally {
			super.onDestroy();
		}
	}

	private void finishActions() {
		LoaderActivity.hide();

		AppGratisModelCenter.getInstance().removeModel(this);
		AppGratisModelCenter.getInstance().completed(modelID);

		// Dots and backslashes are stripped from the id, so "network-1.0" gives the action
		// "model.network-10.disappeared".
		String name = modelID.replaceAll("(\\.|\\\\)", "");
		AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("model." + name + ".disappeared"));

		// The webview is nulled after its context is cleared; the other callbacks check for null
		// before using it.
		if (webview != null) {
			webview.clearContext();
			webview = null;
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
	}

	public void onBackPressed() {

		// super.onBackPressed is never called, so Back does not close the activity; with allowback
		// false it also sends the user to the home screen.
		Boolean allowback = getIntent().getBooleanExtra(ALLOW_BACK, true);
		if (!allowback) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		if (webview != null) {
			webview.goBackward();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (webview != null) {
					webview.goBackward();
				}
				// Without allowback the up item is consumed here and the default handling is
				// skipped.
				Boolean allowback = getIntent().getBooleanExtra(ALLOW_BACK, true);
				if (!allowback) {
					return false;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean shouldShowActionBar() {
		// The hideactionbar extra defaults to true, so the bar is shown only when a caller sets it
		// to false.
		return !getIntent().getBooleanExtra(HIDE_ACTION_BAR, true);
	}

	@Override
	public String getID() {
		return modelID;
	}

	@Override
	public boolean isModel() {
		return true;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onTimeout() {
		// Skipped when the activity is already closing, to avoid starting a second exit.
		if (!isFinishing()) {
			LoaderActivity.hide();
			finish();
		}
	}

	@Override
	public void close(boolean animated) {
		if (animated) {// Model close : animated
			finish();
		} else { // Brute Force
			// Bypasses the exit animation and the finishing flag; finishActions then runs from
			// onDestroy.
			super.finish();
		}
	}

	@Override
	public void onEvent(final ModelWebviewEvent event) {
		try {
			// Every event goes to the shared resolver first; its result only matters for the
			// locale change below.
			boolean handled = AppGratisModelEventResolver.getInstance().resolve(event, webview);

			/* setup the Batch PushNotification Type. */
			if (event.type == EventType.PROPERTIES && event.action.equals("set")) {
				AppGratis.setUpBatchPushNotificationType();
			}

			if (event.type == EventType.UI && event.action.equals("settitle")) {
				String title = event.getParameter("title");

				try {
					// try to get usefull title from scenario
					if (title != null) {
						// A null title clears the bar but keeps the stored title for the end of
						// the entry animation.
						this.title = title;
					}

					getSupportActionBar().setTitle(title == null ? "" : Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
				} catch (Exception e) {
					Logger.error("Failed to set a status bar title on ModelActivity.", e);
				}
				return;
			} else if (event.type == EventType.UI && event.action.equals("statusbar")) {
				String state = event.getParameter("state");

				if (state == null) {
					Logger.warning("Missing parameter state for ui/statusbar event");
					return;
				}

				// Only the exact value "on" sets the full-screen window flag; any other value
				// clears it.
				boolean activate = state.equals("on");
				if (!activate) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
											WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				return;
			} else if (event.type == EventType.ACTION && event.action.equals("changeuserlocale")) {
				// Without a callback name there is nothing to answer, so the event ends here.
				if (event.getCallbackName() == null) {
					Logger.warning("Change user locale event received without callback");

					return;
				}

				if (handled) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("webservice.init.failed");
					filter.addAction("webservice.articles.succeed");
					filter.addAction("webservice.articles.failed");
					filter.addAction("package.downloaded.new");

					// The callback fires after two of the four broadcasts, or at once on
					// webservice.init.failed; articles.failed then articles.succeed fires "true",
					// while init.failed alone fires "false".
					waitForWebservices = 0;
					AppGratisBroadcastManager.getInstance(getApplicationContext()).registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							if (!isFinishing()) {
								waitForWebservices++;
								if (waitForWebservices >= 2
										|| "webservice.init.failed".equals(intent.getAction())) {
									// Success is judged only by the broadcast that triggered the
									// callback.
									boolean success = intent.getAction().equals("webservice.articles.succeed");

									webview.fire(event.getCallbackName(), Boolean.toString(success));
									AppGratisBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
								}
							} else {
								// A closed model answers nothing: the receiver goes.
								AppGratisBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
							}
						}
					}, filter);
				} else {
					// When the resolver did not handle the change, the scenario is told at once
					// that it failed.
					webview.fire(event.getCallbackName(), Boolean.toString(false));
				}
				return;
			}
		} finally {
			// Runs for every event, including those that return early above.
			webview.sendChainCallback(event);
		}
	}

	@Override
	public void onModelLoaded() {
		if (webview != null) {
			float height = webview.getHeight();

			Boolean fullscreen = getIntent().getBooleanExtra(FULL_SCREEN, false);

			// set webview now html and context is loaded
			if (!fullscreen) {
				// Outside full-screen mode the main activity's action bar height is taken off the
				// webview height before converting to dp.
				height -= MainActivity.getInstance().getSupportActionBar().getHeight();
			}

			webview.setSize(ViewHelper.pixelToDP(webview.getWidth(), this),
							ViewHelper.pixelToDP((int) height, this),
							getResources().getDisplayMetrics().density,
							ViewHelper.canWebviewUseHardwareAcceleration(getApplicationContext()));

			JSONObject jsonObject = new JSONObject();

			// Every extra, including modelId, is passed as its string form, and null values become
			// JSON null.
			Set<String> names = getIntent().getExtras().keySet();
			Iterator<String> it = names.iterator();
			while (it.hasNext()) {
				String name = it.next();
				try {
					Object value = getIntent().getExtras().get(name);
					jsonObject.put(name, value != null ? value.toString() : JSONObject.NULL);
				} catch (JSONException e) {
					Logger.error("Error while reading model data", e);
				}
			}
			webview.cleanAndSetData(null, jsonObject.toString());

			// The webview is told only when offline; a connected state is left as is.
			if (!AppGratisReachability.getInstance(getApplicationContext()).isConnected()) {
				webview.setNetwork(false);
			}
		} else {
			Logger.warning("Webview is null onModelLoaded");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onModelReady() {
		LoaderActivity.hide();

		if (webview != null) {

			Boolean fullscreen = getIntent().getBooleanExtra(FULL_SCREEN, false);
			if (!fullscreen) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			String easingIn = getIntent().getStringExtra("easingIn");
			if (easingIn != null) {
				try {
					Animation easingInAnimation = Animations.fromValue(easingIn).getAnimation(getActivity());

					long duration = getIntent().getLongExtra("timeIn", 0);
					// A positive timeIn extra overrides the easing-in duration.
					if (duration > 0) easingInAnimation.setDuration(duration);

					easingInAnimation.setAnimationListener(new AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							// The webview becomes clickable only when the entry animation ends, or
							// at once if building it fails.
							if (webview != null) webview.setClickable(true);
							animation.setAnimationListener(null);
							// set title after animation
							if (title != null) {
								getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
							}
						}

					});
					getRootView().startAnimation(easingInAnimation);
				} catch (Exception e) {
					Logger.error("Error while animating ModelActivity in", e);
					webview.setClickable(true);
				}
				// The action bar and the webview are shown right away, while the animation is
				// still running.
				if (shouldShowActionBar()) getSupportActionBar().show();
				webview.setVisibility(View.VISIBLE);
			} else {
				webview.setVisibility(View.VISIBLE);
				webview.setClickable(true);
				if (shouldShowActionBar()) getSupportActionBar().show();
			}
		} else {
			Logger.warning("Webview is null onModelReady");
		}

		// Reported after the view is set up, and even when the webview is null.
		AppGratisModelCenter.getInstance().completed(modelID, this);

		String name = modelID.replaceAll("(\\.|\\\\)", "");
		AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("model." + name + ".appeared"));

	}

	@Override
	public void onModelClose() {
		finish();
	}

	@Override
	public void onModelQuit() {
		// The main activity is finished first, then every open model is closed through the model
		// center.
		if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing()) {
			MainActivity.getInstance().finish();
		}

		AppGratisModelCenter.getInstance().closeAllModels();
	}

}
