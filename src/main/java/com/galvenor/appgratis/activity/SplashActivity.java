/*
 * Splash screen that stays until all required packages are downloaded or the
 * "splashscreen.timeout" delay passes. It then dismisses itself only once the
 * "splashscreen.duration" TTL check passes for the time the image was shown. onStart marks the
 * splash as shown, calls startInitProcess on MainActivity's static instance and posts the timeout
 * to the handler. The splash-download or init-failed broadcasts reveal the image and record when
 * it appeared. removeSplash either broadcasts the dismissal and finishes, or posts itself again;
 * finish clears the shown flag and every pending callback.
 */
package com.galvenor.appgratis.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisModelCenter;
import com.galvenor.appgratis.Localization;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;
import com.galvenor.appgratis.core.scenario.Model;
import com.galvenor.appgratis.core.view.Animations;

import fr.elromex.freeapps365.activities.R;

import java.util.Date;

public class SplashActivity extends AppGratisActivity implements Model{

	/*
	 * TIMEOUT 
	 */
	
	private Handler handler = null;
	
	/*
	 * LIFECYCLE 
	 */
	
	private Date localizedSplashDate;
	/**
	 * Hidden until a splash-download or init-failure broadcast makes it visible.
	 */
	private ImageView localizedSplash;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply the current locale
		Localization.setCurrentLocale();

		// SplashScreen view
		setContentView(R.layout.splash);
		// Image view that updateLocalizedImage fills and that the broadcasts make visible.
		this.localizedSplash = (ImageView) findViewById(R.id.localizedSplash);

		// Handler to display splashscreen for a given duration since startup
		handler = new Handler();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// MainActivity saves this flag in its instance state and reads it to decide whether to
		// start the splash again.
		AppGratisModelCenter.isSplashShown = true;

		// Attempt to replace current local splash in case it was downloaded
		this.updateLocalizedImage();
		
		// Launch the init webservice
		MainActivity.getInstance().startInitProcess();
		
		// Schedule the splash removal after the timeout
		try {
			// Drops any callback left from an earlier start, so a restart does not stack two
			// timeouts.
			invalidateHandler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeSplash();
				}
			}, this.getTimeout());
		} catch (Exception e) {
			Logger.error("Error while creating timeout for splashscreen", e);
		}
	}
	
	private long getTimeout() {
		String splashTimeoutString = AppGratis.parameters.get("splashscreen.timeout");
		// A missing value gives 0, so removeSplash is posted with no delay. A non-numeric value
		// throws NumberFormatException, which onStart catches and logs, and then no timeout is
		// scheduled.
		return splashTimeoutString == null ? 0 : Long.parseLong(splashTimeoutString);
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Simply invalidate handler task
	private void invalidateHandler() {
		if (handler != null) {
			// A null token removes every pending callback on this handler: the first timeout and
			// any removeSplash posted again.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * USER EVENTS FOO 
	 */
	
	@Override
	public void onBackPressed() {
		// When user press the back button, we bring the home screen to the top of stack.
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// super.onBackPressed is never called, so back moves the user to the home screen and
			// leaves the splash in place.
			startActivity(intent);
		} catch (Exception e) {
			Logger.error("Error while handling on back press", e);
		}
	}
	
	@Override
	public void finish() {
		// Cleared in finish rather than onDestroy, so the flag drops as soon as dismissal starts.
		AppGratisModelCenter.isSplashShown = false;
		
		invalidateHandler();
		// Pending callbacks were removed just above, so no removeSplash runs after this point.
		super.finish();
	}
	
	/*
	 * BROADCAST RECEIVER
	 */
	
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("package.downloaded.splash");
		intentFilter.addAction("webservice.init.failed");
		intentFilter.addAction("package.downloaded.all.required");
		
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// SPLASH DOWNLOAD !
		if ("package.downloaded.splash".equals(intent.getAction()) || "webservice.init.failed".equals(intent.getAction())) {
			// SUCCESS, replace splash with good one
			if("package.downloaded.splash".equals(intent.getAction()) && intent.hasExtra("result") && intent.getExtras().get("result").equals("package.download.success")) {
				this.updateLocalizedImage();
			} 
			
			this.localizedSplash.setVisibility(View.VISIBLE);
			// Start of the shown-duration check that removeSplash performs.
			this.localizedSplashDate = new Date();
		}
		// All required packages downloaded
		else if(intent.getAction().equals("package.downloaded.all.required"))
		{
			this.removeSplash();
		}
	}
	
	/*
	 * SPLASH HELPER 
	 */
	

	private void updateLocalizedImage() {
		Ressource<?> localizedSplashFile;
		// If there is another splash in the skin package, use it
		try {
			try {
				
				// Looks up the skin package image for the default region.
				localizedSplashFile = PackageManager.getInstance(AppGratis.getAppContext()).getRessource("localized_splash.png", PackageType.SKIN, FileDepth.DEFAULT_REGION);
				if(localizedSplashFile == null) {
					// A null lookup is turned into an exception so the inner catch handles it
					// silently, keeping the current image without a warning; other failures are
					// logged as warnings.
					throw new NullPointerException("No ressource found for localized_splash.png");
				}
		        this.localizedSplash.setImageBitmap(localizedSplashFile.getContentAsBitmap());
		        
			} catch (NullPointerException e) {}
		} catch (Exception e1) {
			Logger.warning("Failed to modify localized splash.", e1);
		}
	}
	
	private synchronized void removeSplash() {
		// After finish, later timeout or broadcast calls do nothing.
		if (!this.isFinishing()) {
			
			invalidateHandler();
			
			if (this.localizedSplashDate == null) {
				// If the image was never revealed, the duration is measured from this first
				// removal attempt.
				this.localizedSplashDate = new Date();
			}
			
			String ttlParameter = AppGratis.parameters.get("splashscreen.duration");
			// "splashscreen.duration" is read each time, so a changed parameter applies on the
			// next check.
			TTL ttl = new TTL(ttlParameter);
			
			// Only when this check passes does the splash broadcast its dismissal and close.
			if (ttl.isAliveFromDate(this.localizedSplashDate)) {
				
				// Warn that the application is opened
				AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("system.application.opened"));

				// Warn other modals,
				AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("application.splash.dismissed"));
				
				// Close activity
				finish();
				
				// Animation to remove it
				overridePendingTransition(0, Animations.SLIDE_OUT_LEFT.identifier);
			}
			else {
				Date nextAliveDate = ttl.getNextAliveDate(this.localizedSplashDate.getTime());
				// The remaining wait from now. For example, a next alive date of 3000 ms checked
				// at 2500 ms gives 500 ms.
				long delay = nextAliveDate.getTime() - new Date().getTime();

				this.handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						removeSplash();
					}
				}, Math.abs( Math.min(delay, getTimeout())));
			}
		}
	}

	@Override
	public String getID() {
		// Identifier under which this model is known to AppGratisModelCenter.
		return "Splash";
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
		// A timeout is treated as a programming error for this model.
		throw new IllegalStateException("SplashActivity is not supposed to timeout for display");
	}

	@Override
	public void close(boolean animated) {
	}
}
