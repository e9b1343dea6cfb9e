/*
 * Main offers screen, exposed through a static instance so that SplashActivity can call
 * startInitProcess on it. A fresh start (no saved state) launches AppSplashActivity above it;
 * reloadDataOnResume and shouldSplashPerformInit then decide in onResume whether this activity
 * runs the init webservice itself. While resumed it registers as a model with
 * AppGratisModelCenter, and it persists a background timestamp between onPause and the next
 * onStart. Broadcasts keep the selected offer index and a webviewForceReload flag, which is
 * attached once to the next "selectedofferchanged" broadcast.
 */
package com.galvenor.appgratis.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.batch.android.Batch;
import com.batch.android.BatchUserProfile;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisModelCenter;
import com.galvenor.appgratis.AppGratisScenario;
import com.galvenor.appgratis.AppGratisTracker;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.scenario.Model;
import com.galvenor.appgratis.fragment.SelectedOfferProvider;
import com.galvenor.appgratis.hockeyapp.HockeyHelper;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;
import com.galvenor.appgratis.webservice.ArticleWebservice;
import com.galvenor.appgratis.webservice.InitWebservice;

import fr.elromex.freeapps365.activities.AppSplashActivity;
import fr.elromex.freeapps365.activities.R;

import java.net.MalformedURLException;
import java.util.Date;

public class MainActivity extends AppGratisFragmentActivity implements Model, SelectedOfferProvider {

	/*
	 * SINGLETON
	 */

	private static MainActivity instance = null;
	
	/**
	 * Get the singleton instance of this Activity
	 * 
	 * @return A MainActivity instance.
	 */
	public static MainActivity getInstance() {
		// Holds the last instance whose onCreate ran, and is null before any has run.
		return instance;
	}

	/*
	 * LIFECYCLE 
	 */

	// Extra key telling the offer detail webview to reload
	public static final String WEBVIEW_FORCE_RELOAD = "webviewForceReload";
	
	/*
	 *  True if the activity should perform an init on resume.
	 */
	private boolean reloadDataOnResume = true;
	
	/**
	 * While true, onResume leaves init to the splash screen; startInitProcess clears it.
	 */
	private boolean shouldSplashPerformInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before anything else so that an activity started from onCreate can already reach
		// this instance.
		instance = this;
		
		AppGratis.setSilent(false);

		boolean showSplashscreen = true;
		if(savedInstanceState != null) {
			// getBoolean returns false for a missing key. The splash is therefore started again
			// only when no splash was showing at save time.
			showSplashscreen = !savedInstanceState.getBoolean("splash");
		}

		/*
		 * The splash will be removed once :
		 *  1/ Its timeout handler fires
		 *  2/ All required packages are downloaded
		 */
		if(showSplashscreen) {
			Intent splashScreenIntent = new Intent(this, AppSplashActivity.class);
			// This goes through the overridden startActivity, which clears reloadDataOnResume; the
			// assignments below set it again afterwards.
			startActivity(splashScreenIntent);
			overridePendingTransition(0, 0);
			
			reloadDataOnResume = true;
			shouldSplashPerformInit = true;
		}
		else
		{
			reloadDataOnResume = false;
			shouldSplashPerformInit = false;
		}
		
		// The theme must be set before super.onCreate so that the window is built with it.
		setTheme(R.style.MainActivityStyle);
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or the request fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.main);
				
		// Replace icon with logo
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.logo);
		
		// When the splash handles init, the action bar spinner starts hidden.
		if(shouldSplashPerformInit)
			getSherlock().setProgressBarIndeterminateVisibility(false);
		
		// HockeyHelper update check; its counterpart in onResume checks for crashes.
		HockeyHelper.checkForUpdates();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		AppGratis.setSilent(false);
		
		// If no background date was saved by onPause, the current time is used instead.
		String backgroundDateStr = AppGratis.parameters.get("application.background.date", String.valueOf(new Date().getTime()));
		AppGratisModelCenter.getInstance().onBackgroundDate(backgroundDateStr);

		// Start tracking
		if(reloadDataOnResume) {
			// A tracking session starts only when reloadDataOnResume is true at this point; onStop
			// stops the session under the matching condition.
			AppGratisTracker.startSession(this);
		}
		
		// Batch is used ?
		boolean isBatchUsed = Boolean.parseBoolean(Parameters.getInstance(this.getApplicationContext()).get("application.batch.activated", "true"));
		if(isBatchUsed) {
			// Batch start
			Batch.onStart(this);
			
			// Localize batch if we haven't first launch yet
			try {
				
				
				// The language and region are sent to Batch once. The flag is stored only after a
				// non-null profile was updated, so a null profile means another try on the next
				// onStart.
				boolean alreadyExecuted = Boolean.parseBoolean(AppGratis.parameters.get("application.batch.alreadylaunched", "false"));
				if(!alreadyExecuted) {
					BatchUserProfile userProfile = Batch.getUserProfile();
					if(userProfile != null) {
						userProfile.setLanguage(LocaleHelper.getPreferedLanguage(AppGratis.getAppContext()));
						userProfile.setRegion(LocaleHelper.getPreferedRegion(AppGratis.getAppContext()));
						
						AppGratis.parameters.set("application.batch.alreadylaunched", "true", true);
					}
				}
			} catch(Exception e) {
				Logger.error("Error while setting first time language/region to Batch", e);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added here and removed in onPause, so the model center sees this activity only while it
		// is resumed.
		AppGratisModelCenter.getInstance().addModel(this);

		// Example: after a stop with no splash showing, reloadDataOnResume is true and
		// shouldSplashPerformInit is false, so init runs and the scenario is paused first.
		if (reloadDataOnResume && !shouldSplashPerformInit) {
			// Pause the scenario
			AppGratisScenario.getInstance().pause();

			startInitProcess();
			Intent intent = new Intent("system.application.opened");
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(intent);
		}

		// Cheatcode : does not perform init at first issue
		if(this.shouldSplashPerformInit) {
			// While the splash owns init, each resume flips the flag: true becomes false and false
			// becomes true. Once startInitProcess has cleared shouldSplashPerformInit, every
			// resume leaves the flag true.
			reloadDataOnResume = !reloadDataOnResume;
		}
		else
		{
			reloadDataOnResume = true;
		}

		HockeyHelper.checkForCrashes();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Batch receives the new intent before the superclass handles it.
		Batch.onNewIntent(this, intent);

		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		AppGratisModelCenter.getInstance().removeModel(this);
		
		// Stored in milliseconds since the epoch; onStart reads it back and hands it to the model
		// center.
		String backgroundDateStr = String.valueOf(new Date().getTime());
		AppGratis.parameters.set("application.background.date", backgroundDateStr, true);
		
		super.onPause();
	}

	@Override
	public void onStop() {
		Batch.onStop(this);
		
		// While the splash is displayed, this stop does not silence the app, save user parameters
		// or end the tracking session.
		try {
			// Do not consider the app as stopped while the splash is displayed
			if(
					!AppGratisModelCenter.getInstance().isSplashDisplayed()
					) {
				
				AppGratis.setSilent(true);
				AppGratis.parameters.saveUserParameters();
				
				// This sets the flag back to true even if startActivity had cleared it, so the
				// next onResume runs init.
				reloadDataOnResume = true;
				AppGratisTracker.stopSession(this);
			}
		} finally {
			super.onStop();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate to decide whether to start the splash again.
		outState.putBoolean("splash", AppGratisModelCenter.isSplashShown);
	}

	@Override
	protected void onDestroy() {
		try {
		AppGratis.setSilent(true);
		
		HockeyHelper.clearContext();
		
		// Don't use batch when our app is over
		Batch.onDestroy(this);
		
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch through this method clears the flag, so resuming after it skips init unless
		// onStop sets the flag again.
		reloadDataOnResume = false;

		super.startActivity(intent);
	}

	/*
	 * ACTION BAR
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Titles are reapplied from the translations each time the menu is prepared, so locale
		// changes show up.
		menu.findItem(R.id.refresh).setTitle(AppGratis.translation.forKey("menu_reload"));
		menu.findItem(R.id.settings).setTitle(AppGratis.translation.forKey("menu_settings"));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			// Clear the change set to reload latest versions too
			OfferStore.getInstance(this.getApplicationContext()).clearChangeSet();
			this.webviewForceReload = true;
			
			startUpdateProcess();
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("application.refreshbutton.clicked"));
			break;
		case R.id.settings:
			AppGratisBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent("application.settingsbutton.clicked"));
			break;
		default:
			// Unhandled items go to the superclass, and its return value is passed back.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	/*
	 * CONTAINER 
	 */
	
	/**
	 * The actually selected offer
	 */
	private Integer currentSelectedIndex;
	
	/*
	 * BROADCAST RECEIVER
	 */
	
	/**
	 * True if the next selected offer should be reloaded
	 */
	private boolean webviewForceReload = false;
	
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("application.archives.selected");
		intentFilter.addAction("application.locale.changed");
		intentFilter.addAction("package.download.success");
		intentFilter.addAction("package.downloaded.new");
		
		intentFilter.addAction("webservice.articles.succeed");
		intentFilter.addAction("webservice.articles.failed");
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "position" extra selects index 0.
		if ("application.archives.selected".equals(intent.getAction())) {	
			
			// Keep the selected position and announce the selection change through broadcast.
			this.currentSelectedIndex = intent.getIntExtra("position", 0);
			
			Intent selectedofferchangedIntent = new Intent("selectedofferchanged");
			
			// If a reload was requested, warn offer detail webview.
			if(this.webviewForceReload) {
				// The flag is consumed here, so only one selection broadcast asks the webview to
				// reload.
				this.webviewForceReload = false;
				selectedofferchangedIntent.putExtra(WEBVIEW_FORCE_RELOAD, true);
			}
			
			AppGratisBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(selectedofferchangedIntent);
		}
		// If received the locale changed, we need to reload the webview as soon as possible
		else if("application.locale.changed".equals(intent.getAction()))
		{
			// If a locale event is fired, need to reload the offers and the next one too. 
			this.webviewForceReload = true;
		}
		else if("package.download.success".equals(intent.getAction())) {
			// Only a package marked "required" forces a reload of the selected offer.
			boolean isUrgent = intent.getBooleanExtra("required", false);
		
			// If a required package got downloaded, the selected offer needs a reload
			if(isUrgent) {
				this.webviewForceReload = true;
			}
		}
		else if("package.downloaded.new".equals(intent.getAction())) {
			
			// We got some new offers, and we need to reload the current selected offer too, so check it.
			if(this.webviewForceReload) {
				
				// Sends the reload only if one is pending and clears the flag, so a pending reload
				// is delivered once, here or on the next selection.
				this.webviewForceReload = false;
				
				Intent selectedofferchangedIntent = new Intent("selectedofferchanged");

				selectedofferchangedIntent.putExtra(WEBVIEW_FORCE_RELOAD, true);
				
				AppGratisBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(selectedofferchangedIntent);
				
			}
		}
		// Update WS finished, stop reload icon
		else if("webservice.articles.failed".equals(intent.getAction()) || "webservice.articles.succeed".equals(intent.getAction()))
		{
			// Both outcomes hide the spinner that startUpdateProcess showed.
			getSherlock().setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/*
	 * INIT && UPDATE PROCESS 
	 */
	
	public void startInitProcess() {
		
		// Start Activity indeterminate
		getSherlock().setProgressBarIndeterminateVisibility(true);

		// From now on onResume runs init itself, and reloadDataOnResume stops toggling.
		this.shouldSplashPerformInit = false;
		try {
			AppGratisWebserviceExecutor.getInstance(this.getApplicationContext()).submit(InitWebservice.create(this.getApplicationContext()));
		} catch (MalformedURLException e) {
			Logger.error("Unable to refresh the application", e);
			// The failure is broadcast so that receivers waiting on init, such as SplashActivity,
			// still move on.
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.init.failed"));
		}
	}
	
	public synchronized void startUpdateProcess() {

		
		// Start Activity indeterminate
		getSherlock().setProgressBarIndeterminateVisibility(true);
		
		try {
			// Submits the article webservice; this activity's onReceive hides the spinner when a
			// result broadcast arrives.
			AppGratisWebserviceExecutor.getInstance(this.getApplicationContext()).submit(ArticleWebservice.create(this.getApplicationContext()));
		} catch (MalformedURLException e) {
			Logger.error("Unable to refresh the application", e);
			// This activity receives this broadcast itself, which hides the spinner.
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.articles.failed"));
		}
	}
	
	/*
	 * Model
	 */

	@Override
	public String getID() {
		// Identifier under which this model is known to AppGratisModelCenter.
		return "Offers";
	}
	
	@Override
	public boolean isModel() {
		return false;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onTimeout() {
		// This model is never meant to time out, so reaching this is an error.
		throw new IllegalStateException("MainActivity is not supposed to timeout for display");
	}

	@Override
	public void close(boolean animated) {
	}
	
	/*
	 * SelectedOfferProvider
	 */
	
	@Override
	public Offer getSelectedOffer() {
		// Looks up the offer in OfferStore on each call, so the result follows the store's current
		// contents at that index.
		return this.currentSelectedIndex == null ? null : OfferStore.getInstance(this.getApplicationContext()).getOfferAtIndex(this.currentSelectedIndex);
	}

	@Override
	public boolean isSelected(Offer offer) {
		Offer selectedOffer = this.getSelectedOffer();
		// False when nothing is selected; otherwise it compares with equals.
		return selectedOffer != null && selectedOffer.equals(offer);
	}
	
	@Override
	public void resetSelectedOffer() {
		// getSelectedOffer returns null until the next "application.archives.selected" broadcast.
		this.currentSelectedIndex = null;
	}

}
