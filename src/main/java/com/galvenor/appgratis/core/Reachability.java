/*
 * Tracks whether the device has a network connection. The constructor reads the current state and
 * registers a receiver for connectivity broadcasts. The receiver updates the stored flag and calls
 * onConnectivityChange only when the state flips, and subclasses override that hook to react.
 */
package com.galvenor.appgratis.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class Reachability {
    private BroadcastReceiver   networkStateReceiver;
    /**
     * Atomic because the receiver writes it while callers may read it from another thread.
     */
    private AtomicBoolean       isConnected;

    public Reachability(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }

        networkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as connected; a repeated broadcast with an unchanged
                // state is ignored.
                boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if(connected != isConnected.get()){
                    isConnected.set(connected);
                    onConnectivityChange();
                }
            }

        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkStateReceiver, filter);
        
        // Read from the connectivity service after registering; later broadcasts are compared with
        // this value.
        isConnected = new AtomicBoolean(isConnectedNow(context));
    }
    
    public boolean isConnected() {
        return isConnected.get();
    }

    protected void onConnectivityChange() {
        // Called whenever the connectivity state changes; isConnected() holds the new state
    }

    private boolean isConnectedNow(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
