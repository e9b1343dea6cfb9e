/*
 * Handles the install referrer broadcast by first passing the intent to Google Analytics'
 * CampaignTrackingReceiver, then storing its referrer extra as the OpenMDI referrer parameter.
 * Each step has its own try block, so a failure in the first still lets the second run, and no
 * exception leaves onReceive.
 */
package com.galvenor.appgratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;

public class AppGratisInstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // (1) send intent to Google Analytics First
        try {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
        catch (Exception e) {
            Logger.error("Error while sending installation referer intent to GA", e);
        }
        // now handle our stuff
        try {
            sendDataToOpenMDI(context, intent);
        }
        catch (Exception e) {
            Logger.error("Error while handling installation referer intent", e);
        }
    }

	private void sendDataToOpenMDI(Context context, Intent intent) {
		// (2) send the referrer to OpenMDI
		String data = intent.getStringExtra("referrer");
		// A missing referrer extra becomes an exception, which onReceive catches and logs.
		if (data != null) {
			OpenMDIService.getInstance(context.getApplicationContext()).setValueForParameter(Parameter.UID_FIELD_REFERRER, data);
		}
		else throw new NullPointerException("Missing referrer string extra");
	}
}
