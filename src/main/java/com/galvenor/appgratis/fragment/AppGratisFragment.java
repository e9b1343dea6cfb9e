/*
 * Base fragment that routes app broadcasts to subclasses. A subclass returns a filter from
 * getIntentFilter, onCreate registers an inner receiver for that filter with
 * AppGratisBroadcastManager, and onDestroy unregisters the same receiver. Each intent reaches
 * onReceive only while isValid holds.
 */
package com.galvenor.appgratis.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galvenor.appgratis.AppGratisBroadcastManager;

public abstract class AppGratisFragment extends Fragment {
	private BroadcastReceiver broadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = getIntentFilter();
		// With the default null filter no receiver is created, so onDestroy has nothing to
		// unregister.
		if(intentFilter != null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(isValid()) {
						AppGratisFragment.this.onReceive(context, intent);
					}
				}
			};
			AppGratisBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
		}
	}
	
	@Override
	public void onDestroy() {
		// The finally block makes super.onDestroy run even if unregistering throws.
		try {
			if(broadcastReceiver != null) {
				AppGratisBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(broadcastReceiver);
			}
		} finally {
			super.onDestroy();
		}
	}
	
	protected boolean isValid() {
		return  !isDetached() 
				&& getActivity() != null 
				&& !getActivity().isFinishing();
	}
	
	protected IntentFilter getIntentFilter() {
		return null;
	}
	
	protected void onReceive(Context context, Intent intent) { }
}
