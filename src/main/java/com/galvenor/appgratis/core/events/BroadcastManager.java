/*
 * Wraps a LocalBroadcastManager so that each outgoing intent first passes through an overridable
 * onBroadcast hook before local dispatch, while registering and unregistering receivers go
 * straight through to the wrapped manager.
 */
package com.galvenor.appgratis.core.events;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galvenor.appgratis.core.Logger;

public class BroadcastManager {

    private final LocalBroadcastManager localBroadcastManager;

    public BroadcastManager(LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * The hook runs first, on the calling thread; any exception it throws is logged, the intent is
     * still sent, and the local manager's result is returned.
     */
    public boolean sendBroadcast(Intent intent) {

        try {
            onBroadcast(intent);
        }
        catch (Exception e) {
            Logger.error("Error on treating intent", e);
        }

        return localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing here; subclasses override it to react to each sent intent.
     */
    protected void onBroadcast(Intent intent) {

    }
}
