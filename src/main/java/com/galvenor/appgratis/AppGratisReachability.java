/*
 * Singleton that turns each connectivity change into a "reachability.connection.status.changed"
 * local broadcast carrying the current isConnected() result under "hasInternet".
 */
package com.galvenor.appgratis;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.core.Reachability;

public class AppGratisReachability extends Reachability {

    private static AppGratisReachability instance;

    // Wake on demand -> not created if not explicitly created
    public synchronized static AppGratisReachability getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (instance == null) {
            instance = new AppGratisReachability(context);
        }

        return instance;
    }

    private AppGratisReachability(Context context) {
        super(context);
    }

    @Override
    protected void onConnectivityChange() {
        try {
            // Send the broadcast
            Intent intent = new Intent("reachability.connection.status.changed");
            intent.putExtra("hasInternet", isConnected());
            // The broadcast uses the application context and is sent before super runs; the
            // finally block keeps the base callback running even if sending fails.
            AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(intent);
        } finally {
            super.onConnectivityChange();
        }
    }

}
