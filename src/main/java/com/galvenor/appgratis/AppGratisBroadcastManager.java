/*
 * Receives local broadcasts through the BroadcastManager base and handles only those whose action
 * parses into a complete EventHolder. For each one it records the action in the EventCenter, sends
 * it to AppGratisTracker when the tracker is started, and notifies the scenario while a
 * MainActivity exists. It also keeps a daily count for the webservice init start event. The single
 * instance is built from the first non-null context given to getInstance.
 */
package com.galvenor.appgratis;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.events.BroadcastManager;
import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.events.EventHolder;

public class AppGratisBroadcastManager extends BroadcastManager {
 
    private static AppGratisBroadcastManager instance;
    private Context context;

    /**
     * The first call must pass a non-null context; later calls return the existing instance
     * whatever they pass, null included.
     */
    public static synchronized AppGratisBroadcastManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("Null context");
            }
            instance = new AppGratisBroadcastManager(LocalBroadcastManager.getInstance(context), context);
        }
        return instance;
    }

    private AppGratisBroadcastManager(LocalBroadcastManager localBroadcastManager, Context context) {
        super(localBroadcastManager);
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        // The application context is kept because the instance lives as long as the static field.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onBroadcast(Intent intent) {
        Logger.debug("Event received : " + intent.getAction());
        if (shouldManageIntent(intent)) {
        	//Add event to the center
        	EventCenter.getInstance(context).trackEvent(intent.getAction());
        	EventHolder event = null;
        	try {
                event = new EventHolder(intent.getAction());
            } catch (Exception ex) { // This should not happen as we have tested the event in shouldManageIntent
            }
        	if (event != null) {
        		// Tracker events carry the parsed domain, key and title with a value of 1.
        		if (AppGratisTracker.isStarted()) {
        			// tracking
                	AppGratisTracker.trackEvent(event.getDomain(), event.getKey(), event.getTitle(), 1L);
        		}
	            // The scenario only hears of events while a MainActivity instance exists, so
	            // events before it is created are not passed on.
	            if (MainActivity.getInstance() != null) {
	            	AppGratisScenario.getInstance().notifyEvent(intent);
	            }
	            
	            try{
            		// A counting failure is logged and swallowed here, so it cannot escape
            		// onBroadcast.
            		if ("webservice.init.willstart".equals(intent.getAction())){
            			EventCenter.getInstance(AppGratis.getAppContext()).dailyCountForEvent("webservice.init.willstart");
            		}
            	}catch(Exception e){
            		Logger.error("Failled to set event.",e);
            	}
        	}
        }
    }
    
    /**
     * Only event with 'fullname' : domain.key.title
     */
    private boolean shouldManageIntent(Intent intent){
    	String eventName = intent.getAction();
    	if (eventName == null || eventName.length() == 0){
    		return false;
    	}
    	EventHolder event = null;
    	try {
            event = new EventHolder(eventName);
        } catch (Exception ex) {
        	Logger.debug("Wrong event format to be managed as a valid Intent: " + ex.getLocalizedMessage());
        }
    	// A parse exception leaves event null, so unparseable actions are rejected just like
    	// parsed actions that are not complete.
    	return event != null && event.isComplet();
    }
}
