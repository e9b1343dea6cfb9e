/*
 * Shows a full-screen loading activity that callers open with show() and close with hide(), using
 * a count so that nested shows need matching hides. All state is static and guarded by the class
 * lock: instance is set in onCreate, creating covers the gap between startActivity and onResume,
 * and a Timer acts as a watchdog that finishes the loader after "application.loader.timeout" ms
 * (10000 by default). When the intent's mintime flag is set, hide() keeps the loader up until
 * "application.loader.mintime" ms (1000 by default) have passed since onCreate. finish() resets
 * the whole static state and cancels the timer.
 */
package com.galvenor.appgratis.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisModelCenter;
import com.galvenor.appgratis.activity.AppGratisActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.scenario.Model;

import fr.elromex.freeapps365.activities.AppLoaderActivity;
import fr.elromex.freeapps365.activities.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoaderActivity extends AppGratisActivity implements Model{
	
	private static LoaderActivity instance;
	private static boolean creating = false;
	private int loadingCount;
	private Date startDate;
	private static Timer timer;
	
	@Override
	protected IntentFilter getIntentFilter() {
		return null;
	}
	
	@Override
	protected void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	public static void show(Activity activity){
		show(activity, true);
	}
	
	public static void show(Activity activity, boolean mintime){
		// Every read and write of the static state happens under this class lock, which the timer
		// tasks also take.
		synchronized (LoaderActivity.class) {
			if(activity == null){
				throw new NullPointerException("Cannot create a Loader activity from an empty activity.");
			}
			// While creating is set, instance is still null, so a second show() in that window
			// neither starts a new loader nor adds to the count.
			if(instance == null && !creating){
				creating = true;
				Intent loaderIntent = 
						new Intent(activity.getApplicationContext(), AppLoaderActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// mintime travels in the intent so that hide() can read it back from the running
				// activity.
				loaderIntent.putExtra("mintime", mintime);
				activity.startActivity(loaderIntent);
				activity.overridePendingTransition(0, 0);
				// Watchdog: closes the loader once the timeout has elapsed
				long timeout = Long.parseLong(Parameters.getInstance(AppGratis.getAppContext()).get("application.loader.timeout", "10000"));
				// A new timer replaces the static one each time a loader starts. finish() cancels
				// it, which also drops any pending mintime retry.
				timer = new Timer("Loader");
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						synchronized (LoaderActivity.class) {
							if(instance != null){
								// If the loader is already gone, the watchdog does nothing.
								instance.finish();
							}
						}
					}
				}, timeout);
			}else if(instance != null){
				// Each extra show() adds one to the count, while onCreate supplies the count for
				// the first show().
				instance.loadingCount++;
			}
		}
	}
	
	public static void hide(){
		synchronized (LoaderActivity.class) {
			if(instance == null){
				Logger.info("Loader : hide() method called while there's no loader shown");
			}else{
				instance.loadingCount--;
				// Example: show, show, hide, hide. onCreate sets the count to 1, the second show
				// raises it to 2, the first hide lowers it to 1 and the loader stays, and the
				// second hide lowers it to 0 and closes it.
				if(instance.loadingCount <= 0){
					// A loader that is already finishing needs no further action.
					if(!instance.isFinishing()){
						boolean mintime = instance.getIntent().getBooleanExtra("mintime", true);
						if(!mintime){
							instance.finish();
						}else{
							long mintimeValue = Long.parseLong(Parameters.getInstance(AppGratis.getAppContext()).get("application.loader.mintime", "1000"));
							final TTL ttl = new TTL(mintimeValue);
							// TTL judges from startDate whether the minimum time has been met. If
							// it has not, the hide is retried at the date TTL gives next.
							if(ttl.isAliveFromDate(instance.startDate)){
								instance.finish();
							}else{
								//Pas assez de temps écoulé
								long timeToWait = Math.max(0, ttl.getNextAliveDate(instance.startDate.getTime()).getTime() - new Date().getTime());
								// The retry counts this hide back first, so it only checks again: a
								// show made in the meantime keeps the loader up.
								timer.schedule(new TimerTask() {
									
									@Override
									public void run() {
										synchronized (LoaderActivity.class) {
											if(instance != null){
												instance.loadingCount++;
											}
											// hide() takes the class lock again while it is
											// already held here, which Java's reentrant monitors
											// allow.
											LoaderActivity.hide();
										}
									}
								}, timeToWait);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader);
		// instance is published only here, so before onCreate runs, show() sees no loader.
		instance = this;
		this.startDate = new Date();
        // This increment stands for the show() that started the activity.
        this.loadingCount++;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppGratisModelCenter.getInstance().addModel(this);
		// creating is cleared only once the activity has been resumed and registered with the
		// model center. finish() clears it as well.
		creating = false;
	}
	
	@Override
	public void onPause() {
		// The loader is registered with the model center only while it is in the foreground.
		AppGratisModelCenter.getInstance().removeModel(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		try{
			// The static state is reset first so that a later show() can start a fresh loader. The
			// finally block still finishes the activity if cancel throws.
			creating = false;
			this.loadingCount = 0;
			LoaderActivity.instance = null;
			if(LoaderActivity.timer != null){
				LoaderActivity.timer.cancel();
			}
		}finally{
			super.finish();
			// The loader closes without animation, just as it opens with
			// FLAG_ACTIVITY_NO_ANIMATION.
			this.overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
	}
	
	/**
	 * Back is swallowed, so the user cannot dismiss the loader.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home finishes the loader directly and bypasses the hide() count. The call to super
			// below still runs.
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getID() {
		return "Loader";
	}

	@Override
	public boolean isModel() {
		// Reports false even though the loader registers with the model center, unlike
		// AlertCustom, which reports true.
		return false;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onTimeout() {
		// The loader's own watchdog timer handles timing out, so a timeout request from outside is
		// treated as an error.
		throw new IllegalStateException("Loader is not supposed to timeout for display");
	}

	@Override
	public void close(boolean animated) {
		// The animated flag is ignored, because finish() always closes without animation.
		this.finish();
	}
	
	
}
