/*
 * On any received broadcast, without checking its action, sends a local
 * application.boot.eventreceived Intent through AppGratisBroadcastManager. Any exception is logged
 * rather than thrown out of onReceive.
 */
package fr.elromex.freeapps365.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.Logger;

/**
 * Receives the boot event and sends a local application intent.
 *
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			AppGratisBroadcastManager.getInstance(context.getApplicationContext())
					.sendBroadcast(new Intent("application.boot.eventreceived"));
		} catch (Exception e) {
			Logger.error("Error while handing boot event", e);
		}
    }

}
