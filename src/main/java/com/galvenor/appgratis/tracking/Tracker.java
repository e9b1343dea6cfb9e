/*
 * Fans tracking calls out to any number of subscribed Tracking implementations. Tracker itself
 * implements Tracking: each call is queued on its Dispatcher as a method name with arguments, and
 * the dispatcher's worker replays it by name on every subscribed tracker. subscribeTracker and
 * unsubscribeTracker edit the dispatcher's tracker map under the map's lock, and start and stop
 * control the worker, so calls made before start wait in the queue. Errors while queuing are
 * logged and never reach the caller.
 */
package com.galvenor.appgratis.tracking;

import android.app.Activity;

import com.galvenor.appgratis.core.Logger;

import java.io.InvalidClassException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Tracker implements Tracking
{
    private static Tracker instance = null;
    
    /**
     * Creates the single instance lazily; synchronized so concurrent first calls share one.
     */
    public static synchronized Tracker getInstance()
    {
        if (Tracker.instance == null)
        {
            Tracker.instance = new Tracker();
        }
        return Tracker.instance;
    }
    
    /**
     * Stays null if the Dispatcher constructor throws, since that catch only logs the error.
     */
    private Dispatcher dispatcher;
    
    private Tracker()
    {
        try
        {
            this.dispatcher = new Dispatcher();
            
        }
        catch (Exception e)
        {
            Logger.error("Tracking", "Unable to create the Tracker.", e);
        }
    }
    
    // ADD or SUbscribe
    
    private void trackerAddTracker(Tracking tracker) throws InvalidClassException
    {
        // Only methods declared on the tracker's own class are checked, matching how Task looks
        // them up.
        Method[] methods = tracker.getClass().getDeclaredMethods();
        Map<String, Method> map = new HashMap<String, Method>();
        
        for (int i = 0; i < methods.length; ++i)
        {
            map.put(methods[i].getName(), methods[i]);
        }
        
        // tasks find methods by name, so names must be unique
        if (methods.length != map.size()) {
            // For example, two overloads of trackEvent give two methods but only one map key, so
            // that tracker is refused.
            throw new InvalidClassException(tracker.getClass().getName(), "Tracker must have unique methods name.");
        }
        
        synchronized(this.dispatcher.trackers)
        {
            // A second tracker of the same class replaces the first one.
            this.dispatcher.trackers.put(tracker.getClass(), tracker);
        }
    }
    
    private void trackerRemoveTracker(Class<? extends Tracking> tracker)
    {
        synchronized(this.dispatcher.trackers)
        {
            this.dispatcher.trackers.remove(tracker);
        }
    }
    
    public static void subscribeTracker(Tracking tracker) throws InvalidClassException
    {
        if (tracker != null)
        {
            // A null tracker is ignored without any error.
            Tracker.getInstance().trackerAddTracker(tracker);
        }
    }
    
    public static void unsubscribeTracker(Class<? extends Tracking> tracker)
    {
        if (tracker != null)
        {
            Tracker.getInstance().trackerRemoveTracker(tracker);
        }
    }
    
    public static void start()
    {
        // Calling start again stops the previous worker first, so only one worker takes tasks.
        Tracker.getInstance().dispatcher.start();
    }
    
    public static void stop()
    {
        Tracker.getInstance().dispatcher.stop();
    }

    @Override
    public void startSession(Activity activity)
    {
        try {
            // The name must match the Tracking method exactly, because each subscribed tracker is
            // called by this name.
            this.dispatcher.dispatch("startSession", activity);
        } catch (Exception e) {
            Logger.error("Cannot startSession: " + e.getMessage(), e);
        }
    }

    @Override
    public void stopSession(Activity activity)
    {
        try {
            this.dispatcher.dispatch("stopSession", activity);
        } catch (Exception e) {
            Logger.error("Cannot stopSession: " + e.getMessage(), e);
        }
    }

    @Override
    public void rejoinSession(Activity activity)
    {
        try {
            this.dispatcher.dispatch("rejoinSession", activity);
        } catch (Exception e) {
            Logger.error("Cannot rejoinSession: " + e.getMessage(), e);
        }
    }

    @Override
    public void leaveSession(Activity activity)
    {
        try {
            this.dispatcher.dispatch("leaveSession", activity);
        } catch (Exception e) {
            Logger.error("Cannot leaveSession: " + e.getMessage(), e);
        }
    }

    @Override
    public void trackEvent(String category, String action, String label, long value)
    {
        try {
            // The long value is boxed to a Long here and unboxed again when the task is replayed.
            this.dispatcher.dispatch("trackEvent", category, action, label, value);
        } catch (Exception e) {
            Logger.error("Cannot trackEvent: " + e.getMessage(), e);
        }
    }

    @Override
    public void userDidEnterInView(String viewName)
    {
        try {
            this.dispatcher.dispatch("userDidEnterInView", viewName);
        } catch (Exception e) {
            Logger.error("Cannot userDidEnterInView: " + e.getMessage(), e);
        }
    }

    @Override
    public void actionStart(String actionName, long startTime, String category, String label)
    {
        try {
            // The arguments are matched to parameters by position, so this order must follow the
            // receiving method's signature.
            this.dispatcher.dispatch("actionStart", actionName, startTime, category, label);
        } catch (Exception e) {
            Logger.error("Cannot actionStart: " + e.getMessage(), e);
        }
    }

    @Override
    public void actionEnd(String eventUID, long endTime)
    {
        try {
            // A null argument such as eventUID makes task creation fail; the error is logged here
            // and the call is dropped.
            this.dispatcher.dispatch("actionEnd", eventUID, endTime);
        } catch (Exception e) {
            Logger.error("Cannot actionEnd: " + e.getMessage(), e);
        }
    }

}
