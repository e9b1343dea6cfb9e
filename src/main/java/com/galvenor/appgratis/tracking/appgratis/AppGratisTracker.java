/*
 * Implements the Tracking interface with every method body empty. Session, event, view and
 * timed-action calls made through it have no effect and return normally.
 */
package com.galvenor.appgratis.tracking.appgratis;

import android.app.Activity;

import com.galvenor.appgratis.tracking.Tracking;

/**
 * Holds no state, so each instance behaves the same and the no-argument constructor has nothing to
 * set up.
 */
public class AppGratisTracker implements Tracking {

    public AppGratisTracker() {
    }

    @Override
    public void startSession(Activity activity) {
    }

    @Override
    public void stopSession(Activity activity) {
    }

    @Override
    public void rejoinSession(Activity activity) {
    }

    @Override
    public void leaveSession(Activity activity) {
    }

    @Override
    public void trackEvent(String category, String action, String label, long value) {
    }

    @Override
    public void userDidEnterInView(String name) {
    }

    @Override
    public void actionStart(String name, long timestamp, String category, String label) {
    }

    @Override
    public void actionEnd(String name, long timestamp) {
    }

}
