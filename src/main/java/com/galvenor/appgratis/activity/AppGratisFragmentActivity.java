/*
 * Fragment-capable twin of AppGratisActivity, with the same lifecycle. When getIntentFilter
 * returns a filter, a receiver is registered in onCreate and unregistered in onDestroy, and
 * broadcasts go to onReceive while the activity is not finishing. It also turns on hardware
 * acceleration when allowed. It adds getRootView, which returns the parent of the content frame.
 */
package com.galvenor.appgratis.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.view.ViewHelper;

@SuppressLint("InlinedApi")
public abstract class AppGratisFragmentActivity extends SherlockFragmentActivity {
	
	/*
	 * LIFECYCLE 
	 */
	
	private BroadcastReceiver broadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		IntentFilter intentFilter = getIntentFilter();
		if(intentFilter != null) {
			this.broadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// The isFinishing check drops late broadcasts, so subclass code never runs for
					// an activity that is closing.
					if(!AppGratisFragmentActivity.this.isFinishing()) {
						AppGratisFragmentActivity.this.onReceive(context, intent);
					}
				}
			};
			
			// The receiver is registered through the application context singleton, and the field
			// is kept so onDestroy removes the same instance.
			AppGratisBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.broadcastReceiver, intentFilter);
		}

		// For hardware acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(ViewHelper.canActivityUseHardwareAcceleration(this.getApplicationContext())) {
				Logger.debug("Activity : Use hardware acceleration");
				// With the same constant as value and mask, only the hardware-acceleration window
				// flag changes.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			} else {
				Logger.debug("Activity : Use sofware acceleration");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregistering sits in try/finally so that a failure there never skips super.onDestroy.
		try {
			if(this.broadcastReceiver != null) {
				AppGratisBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.broadcastReceiver);
			}
		} 
		finally 
		{
			super.onDestroy();
		}
	}
	
	/*
	 * ROOT VIEW UTILS 
	 */
	
	public View getRootView() {
	    // android.R.id.content is the frame that holds the layout passed to setContentView, and
	    // this returns the view that contains that frame. The cast throws ClassCastException if
	    // that parent is not a View.
	    return (View) findViewById(android.R.id.content).getParent(); 
	}
	
	/*
	 * BROADCASTRECEIVER 
	 */
	
	/**
	 * Sous classes can use BroadcastReceiver filter here.
	 */
	protected IntentFilter getIntentFilter() {
		// A null filter disables the receiver entirely, and onDestroy then has nothing to
		// unregister.
		return null;
	}

	/**
	 * You should override this if you override getIntentFilter()
	 */
	protected void onReceive(Context context, Intent intent) {
	}
}
