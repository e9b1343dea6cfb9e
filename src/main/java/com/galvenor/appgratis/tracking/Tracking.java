/*
 * The tracking calls that Tracker forwards and that each subscribed tracker receives by method
 * name, with the same arguments Tracker was given.
 */
package com.galvenor.appgratis.tracking;

import android.app.Activity;

public interface Tracking
{
    void startSession(Activity activity);

    void stopSession(Activity activity);

    void rejoinSession(Activity activity);

    void leaveSession(Activity activity);

    void trackEvent(String category, String action, String label, long value);

    void userDidEnterInView(String view);

    void actionStart(String eventUID, long startTime, String category, String label);

    void actionEnd(String eventUID, long endTime);
}
