package com.galvenor.appgratis.packages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.c2dm.GCMHelper;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.parameters.Parameters;

/**
 * On application installed event broadcast receiver
 */
public class PackageEventReceiver extends BroadcastReceiver{

	/** Package Protocol name used by android */
	private static final String PACKAGE_PROTOCOL = "package:";
	
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {				
		
		// Package broadcasts carry data such as "package:com.example.app". The prefix is trimmed
		// below to leave "com.example.app".
		String bundle = intent.getData().toString();
		if(bundle != null) {
			
			// get bundle package (trim the "package:" prefix)
			if(bundle.startsWith(PACKAGE_PROTOCOL)){
				bundle = bundle.substring(PACKAGE_PROTOCOL.length());
			}
			
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){				
				
				long firstInstallTime = 0;
				
				try {
					// PackageInfo.firstInstallTime only exists from API 9. On older devices, or
					// when the package is not found, firstInstallTime stays 0.
					if(Build.VERSION.SDK_INT > 8) {
						PackageManager packageManager = context.getPackageManager();
						
						// get package info
						PackageInfo packageInfo = packageManager.getPackageInfo(bundle, 0);
						// get first install timestamp
						firstInstallTime = packageInfo.firstInstallTime;
					}						
				} catch (PackageManager.NameNotFoundException e) {
					Logger.error("Failed to find first install date", e);
				}		
				
				// avoid tracking already installed packages
				TTL ttl = new TTL(TTL.Every.HOUR);
				// Tracked when the one-hour TTL reports the install time as not alive, or when no
				// install time could be read (0).
				if(!ttl.isAliveFromTimestamp(firstInstallTime) || firstInstallTime == 0) {
					PackageEventTracker.getInstance(context).onPackageInstalled(bundle);
				}
			} else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
				// get bundle uninstalled (an update also removes the old version first, with
				// EXTRA_REPLACING: that is not an uninstall)
				Logger.debug("App removed : " + bundle);
				
				PackageEventTracker.getInstance(context).onPackageUninstalled(bundle);
				
			} else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
								
				// get bundle updated
				if(context.getPackageName().equals(bundle)) {
					// get appGratis application update
					manageAppGratisUpdate(intent, context);
				}
				// Every replaced package is tracked, including the one handled by
				// manageAppGratisUpdate above.
				PackageEventTracker.getInstance(context).onPackageUpdated(bundle);
				Logger.debug("App updated : " + bundle);

			}
		}
	}

	/**
	 * Manage appGratis update
	 * @param intent
	 * @param context 
	 */
	private void manageAppGratisUpdate(Intent intent, Context context) {
		
		// Manage push token on appgratis update
		try {
			Logger.debug("Update : AppGratis updated");
			
			String pushToken = Parameters.getInstance(context.getApplicationContext()).get("push.token");
			if(pushToken == null || pushToken.length() == 0) {
				
				Logger.debug("Update : Call GCM to get a pushtoken");				
				
				// The flag is stored before registering, so it is already set if registration
				// fails.
				Parameters.getInstance(context.getApplicationContext()).set("application.pushtoken.bug", "1", true);
				String senderID = Parameters.getInstance(context.getApplicationContext()).get("webservice.push.account");
				// Registration is only requested when no push token is stored. An existing token
				// is left as it is.
				GCMHelper.register(context.getApplicationContext(), senderID);
			}
			else {
				Logger.debug("Update : Already have a pushtoken");	
			}
		} catch (Throwable e) {
			// Catches Throwable so that an update-handling failure is only logged and never
			// escapes onReceive.
			Logger.error("Error while managing appgratis update event", e);
		}
	}
}
