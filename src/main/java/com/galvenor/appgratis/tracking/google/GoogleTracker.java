/*
 * Sends events, screen views and timings to Google Analytics through one lazily built Tracker,
 * while the session methods only create that tracker or do nothing. Timed actions are kept in a
 * map keyed by action name: actionStart stores the start timestamp, category and label, and
 * actionEnd removes the entry and sends a timing hit of end minus start. For a given name, a start
 * must come before its end, and a second start with the same name replaces the first. The Tracking
 * methods log failures instead of throwing.
 */
package com.galvenor.appgratis.tracking.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.tracking.Tracking;

import java.util.HashMap;
import java.util.Map;

public class GoogleTracker implements Tracking  {

    private Context context;
    private Tracker mTracker;              // Google Analytics tracker object (singleton)
    private int xmlId;                      // XML file id
    private Map<String, GoogleTimedEvent> timedEvents = new HashMap<String, GoogleTimedEvent>();

    public GoogleTracker(Context context, int xmlId) {
        if (context == null) {
            throw new NullPointerException("GAN needs a context.");
        }

        // Only the application context is kept, so no Activity passed in is held by this tracker;
        // this context is also what GoogleAnalytics.getInstance receives.
        this.context = context.getApplicationContext();
        this.xmlId = xmlId;
    }

    /**
     * Builds the tracker from the XML resource id on the first call and reuses it afterwards.
     * Being synchronized means concurrent first calls create only one tracker, and exceptions from
     * the analytics library reach the caller.
     */
    public synchronized Tracker getTracker() {
        if (this.mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(this.xmlId);
        }
        
        return this.mTracker;
    }
    
    /* ****************************** *
     * Tracking Interface Methods     *
     * ****************************** */
    
    @Override
    public void startSession(Activity activity) {
        // Starting a session only forces the tracker to be created early; no hit is sent.
        try {
            getTracker();
        } catch (Exception e) {
            Logger.error("Error while starting GA session", e);
        }
    }

    @Override
    public void stopSession(Activity activity) {
        //nothing
    }

    @Override
    public void rejoinSession(Activity activity) {
        //nothing
    }

    @Override
    public void leaveSession(Activity activity) {
        //nothing
    }

    @Override
    public void trackEvent(String category, String action, String label, long value) {
        
        // Null or empty category, action or label is logged as an error and nothing is sent; the
        // value itself is not checked.
        if (category == null || action == null || label == null) {
            Logger.error("Null parameter on event tracking.");
            return;

        } else if (category.length() == 0 || action.length() == 0 || label.length() == 0) {
            Logger.error("Empty parameter on event tracking.");
            return;
        }
        
        try {
            // The parameter is read on every call and defaults to "false". Anything but "true"
            // (case-insensitive) sends 0 instead of the value, so a value of 42 is sent as 0
            // unless the parameter is true.
            boolean sendValue = Boolean.parseBoolean(
                    Parameters.getInstance(this.context.getApplicationContext()).get("tracking.google.sendvalue", "false")
                    );
            
            Tracker t = getTracker();
            t.send(
                    new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(sendValue ? value : 0)
                    .build()
                    );
        } 
        catch(Exception e) {
            Logger.error("Error while tracking GA event", e);
        }
    }

    @Override
    public void userDidEnterInView(String name) {
        
        if (name == null || name.length() == 0) {
            Logger.error("Trying to log null view event in GA");
            return;
        }

        try {
            // Get tracker, set screen name and send view event
            Tracker t = getTracker();
            // The screen name is set on the shared tracker, so it also applies to later hits from
            // that tracker until another view replaces it.
            t.setScreenName(name);
            t.send(new HitBuilders.AppViewBuilder().build());

        } catch (Exception e) {
            Logger.error("Error while tracking view event in GA", e);
        }
    }

    @Override
    public void actionStart(String name, long timestamp, String category, String label) {
        try {
            // A null name is turned into an exception so the shared catch logs it; category, label
            // and timestamp are stored without checks.
            if (name == null) {
                throw new NullPointerException("Null action name");
            }
            
            GoogleTimedEvent evt = new GoogleTimedEvent(category, label, timestamp);
            synchronized (this.timedEvents) {
                // A repeated start for the same name overwrites the earlier entry, so only the
                // latest start can be ended.
                this.timedEvents.put(name, evt);
            }
        }
        catch (Exception e) {
            Logger.error("Error while tracking actionStart in GA: " + (name == null ? "null" : name), e);
        }
    }

    @Override
    public void actionEnd(String name, long timestamp) {
        
        try {
            if (name == null) {
                throw new NullPointerException("Null action name");
            }
            
            // Only a found entry's start time reaches the timing hit. This initial value is
            // replaced in that case and is unused otherwise.
            long startTime = timestamp + 1; //to make sure start > end
            
            GoogleTimedEvent evt;
            
            // Removing and checking under one lock keeps an actionStart for the same name from
            // changing the entry in between.
            synchronized (this.timedEvents) {
                // Retrieve event from the 'timed events' collection
                evt = this.timedEvents.remove(name);

                if (evt != null) {
                    startTime = evt.startTime;
                    
                    // The stored event started after this end: it is a newer event with the same name,
                    // so this end is discarded and 'evt' is put back in the collection
                    if (startTime > timestamp) {
                        // With a start stored at 200 and an end arriving at 150, 200 > 150, so the
                        // entry is restored for a later end and nothing is sent. Equal times pass
                        // and give a zero interval.
                        Logger.warning("GA : actionEnd received for an already replaced event : " + name);
                        this.timedEvents.put(name, evt);
                        return;
                    }
                }
            }

            // A name that was never started or was already ended only logs a warning and sends no
            // hit.
            if (evt == null) {
                Logger.warning("GA : Unable to retreive action on actionEnd with name : " + name);
            }
            else {
                Tracker t = getTracker();
                // The interval is end minus stored start: a start of 1000 and an end of 1750 give
                // 750, in whatever units the caller used for both timestamps. The action name goes
                // in the timing variable.
                t.send(new HitBuilders.TimingBuilder()
                .setCategory(evt.category)            // Timing category (required)
                .setValue(timestamp - startTime)            // Timing interval (required)
                .setVariable(name) // Timing name
                .setLabel(evt.label)              // Timing label
                .build());
            }
        } catch (Exception e) {
            Logger.error("Error while tracking actionEnd in GA: " + (name == null ? "null" : name), e);
        }
    }

}
