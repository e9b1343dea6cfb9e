package com.galvenor.appgratis.packages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.storage.AsyncObjectWriter;
import com.galvenor.appgratis.core.storage.SyncedDataProvider;
import com.galvenor.appgratis.packages.PackageHistory.PackageHistoryType;
import com.galvenor.appgratis.webservice.PackageHistoryWebservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On package install,update or uninstall tracking
 */
public class PackageEventTracker implements SyncedDataProvider<ArrayList<PackageHistory>>{

	private static PackageEventTracker instance;
	
	protected AtomicInteger 				  state 		= new AtomicInteger(0);	
	protected ArrayList<PackageHistory>       events 		= new ArrayList<PackageHistory>();
	protected Context						  applicationContext;
	protected AsyncObjectWriter<ArrayList<PackageHistory>>   writer;
	protected Handler                         handler       = new Handler();
	protected long 							  handlerDelay;
	protected long							  lastDelay;
	
	/**
	 * Get the current PackageEventTracker instance.
	 * 
	 * @see PackageEventTracker
	 * 
	 * @param context
	 * @return the PackageEventTracker instance
	 */
	public synchronized static PackageEventTracker getInstance(Context context) {
		// Single instance per process. The constructor requires the main thread, so the first
		// getInstance call must come from there.
		if (instance == null) {
			instance = new PackageEventTracker(context);
		}
		
		return instance;
	}
	
	/**
	 * Create the tracker and reload the persisted events
	 * @param context
	 */
	protected PackageEventTracker(Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		} else if (Looper.myLooper() != Looper.getMainLooper()) {
			// The handler field is created with new Handler() before this check. Passing the check
			// means retries posted by schedulePost run on the main looper.
			throw new IllegalStateException("PackageEventTracker must be initialized on main thread");
		}
		
		this.applicationContext = context.getApplicationContext();		
		
		this.writer = new AsyncObjectWriter<ArrayList<PackageHistory>>(this, applicationContext);
		writer.start();
		
		// reload the package event list from file (persistence )
		ArrayList<PackageHistory> fileData = writer.readFromFile(applicationContext);

		if ((fileData != null) && (fileData.isEmpty() == false)) {
			events.addAll(fileData);
			
			// reset sending flags
			for (PackageHistory ph : events) {
				// The sending flag is saved with each event. Sends in flight when the file was
				// written did not survive, so without this reset those events would never be
				// picked again.
				ph.sending = false;
			}
		}
		
		// Base retry delay in milliseconds, 60000 (one minute) by default. A non-numeric value
		// makes parseLong throw out of the constructor.
		this.handlerDelay = Long.parseLong(Parameters.getInstance(applicationContext).get("packagehistory.send.delay",
							Long.toString(DEFAULT_HANDLER_DELAY)));
		this.lastDelay	  = 0;
		
		if (events.isEmpty() == false) {
			// Events left over from a previous run are sent right away.
			triggerSendToServer();
		}		
	}
	
	/**
	 * Call on package install
	 * @param bundle
	 */
	public void onPackageInstalled(String bundle) {		
		
		if (bundle == null) {
			throw new NullPointerException("Null bundle");
		}

		// The tracking mode is read from parameters on every event, so a configuration change
		// applies to the next event.
		if(shouldTrack(new PackageTrackerMode(PackageTrackerMode.INSTALL))) {
			synchronized (events) {
				events.add(new PackageHistory(PackageHistoryType.INSTALL, bundle));
				
				// Called inside the lock so that the state counter moves together with the list
				// change.
				onChange();
			}
			
			triggerSendToServer();
		}
	}
	
	/**
	 * Call on package update
	 */
	public void onPackageUpdated(String bundle) {
		
		if (bundle == null) {
			throw new NullPointerException("Null bundle");
		}
		
		if(shouldTrack(new PackageTrackerMode(PackageTrackerMode.UPDATE))) {
			synchronized (events) {
				events.add(new PackageHistory(PackageHistoryType.UPDATE, bundle));
				
				onChange();
			}
			
			triggerSendToServer();
		}
	}
	
	/**
	 * Call on package uninstall
	 * @param bundle
	 */
	public void onPackageUninstalled(String bundle) {
		
		if (bundle == null) {
			throw new NullPointerException("Null bundle");
		}
		
		if(shouldTrack(new PackageTrackerMode(PackageTrackerMode.UNINSTALL))) {
			synchronized (events) {
				events.add(new PackageHistory(PackageHistoryType.UNINSTALL, bundle));
				
				onChange();
			}
			
			this.triggerSendToServer();
		}
	}
	
	/**
	 * @param mode
	 * @return true if should track specified mode type
	 */
	protected boolean shouldTrack(PackageTrackerMode mode) {
		// Bit flags from "package.tracker.mode", INSTALL (1) by default. For example "5" tracks
		// installs and uninstalls. A non-numeric value makes parseInt throw.
		int option = Integer.parseInt(AppGratis.parameters.get("package.tracker.mode", Integer.toString(PACKAGE_HISTORY_MODE_DEFAULT)));
		PackageTrackerMode optionMode = new PackageTrackerMode(option);		
		
		// True when the requested type is also enabled in the configured flags.
		return (mode.isInstall() && optionMode.isInstall() 
				|| mode.isUpdate() && optionMode.isUpdate() 
				|| mode.isUninstall() && optionMode.isUninstall() 
				|| mode.isView() && optionMode.isView()
			);
	}
	
	/**
	 * Call on successful webservice response
	 */
	public void onSendToServerSuccess(List<PackageHistory> events) {
		
		if (events == null) {
			throw new NullPointerException("Null events");
		}
		
		Logger.debug("PackageEventTracker : Successfully sent " + events.size() + " events");

		// reset the delay
		this.lastDelay = 0;
		
		synchronized (this.events) {
			// removeAll matches by PackageHistory.equals (bundle, type, date). Only the sent
			// events go, and events added during the send stay.
			this.events.removeAll(events);
			
			onChange();
		}		
	}
	
	/**
	 * Call on unsuccessful webservice response
	 */
	public void onSendToServerFailed(List<PackageHistory> events) {
		
		if (events == null) {
			throw new NullPointerException("Null events");
		}
		
		Logger.debug("PackageEventTracker : Failed to send " + events.size() + " events");
		
		synchronized (this.events) {
			for (PackageHistory p : events) {
				// Clearing the flags lets the next triggerSendToServer pick these events again.
				p.sending = false;
			}
			
			onChange();
		}
		
		this.schedulePost();
	}
	
	/**
	 * Notify on data change
	 */
	protected void onChange() {
		// Every change to events or their sending flags bumps state and notifies the writer.
		// getState exposes this counter.
		state.getAndIncrement();
		
		writer.notifyChange();
	}
	
	/**
	 * Trigger data sending to server
	 */
	protected void triggerSendToServer() {
		
		ArrayList<PackageHistory> toSend;
		int state;
		
		synchronized (this.events) {
			if (events.isEmpty()) {
				return;
			}
			
			toSend = new ArrayList<PackageHistory>();			
			// state is read under the same lock that selects the batch, so it matches the snapshot
			// being sent.
			state = this.state.get();
						
			for (PackageHistory e : events) {
				// Event is not being sent yet
				if (e.sending != true) {
					toSend.add(e);
					e.sending = true;
				}
			}
			
			// All elements are being sent...
			if (toSend.isEmpty() == true) {
				Logger.debug("PackageEventTracker : Everything is already sending");
				return;
			}
			
			// Setting the sending flags is a change too, so it is counted and written.
			onChange();
		}
		
		Logger.debug("PackageEventTracker : Starting to send " + toSend.size() + " events");
		
		callWebservice(toSend, state);
	}
	
	/**
	 * Call the PackageHistory webservice
	 * @param toSend
	 * @param state
	 */
	protected void callWebservice(List<PackageHistory> toSend, int state) {
		// Try to send data to server
		try {
			PackageHistoryWebservice ws = PackageHistoryWebservice.create(applicationContext, state, toSend);
			
			AppGratisWebserviceExecutor.getInstance(applicationContext).submit(ws);
					
		} catch (Exception e) {
			Logger.error("Error while initializing PackageHistoryWebservice", e);
			// A failure to build or submit the request takes the same path as a failed response:
			// flags are cleared and a retry is scheduled.
			onSendToServerFailed(toSend);
		}
	}
	
	/**
	 * Post elements if necessary
	 */
	private synchronized void schedulePost() {
		// Cancels any pending retry, so at most one is ever scheduled.
		handler.removeCallbacksAndMessages(null);
		
		// The delay is multiplied by this factor after each failure; the default 1 keeps it fixed.
		double multiplier = Double.parseDouble(Parameters.getInstance(applicationContext).get("packagehistory.send.multiplier", Integer.toString(PACKAGE_HISTORY_BACKOFF_DEFAULT)));
		
		if (multiplier > 1){
			if (lastDelay == 0){
				lastDelay = handlerDelay;			
			}
			else {
				// With 2, from 60000: 120000, 240000 and so on. After ten doublings it reaches
				// 61440000, and the next would pass the cap.
				lastDelay = (long) (lastDelay * multiplier);
			}			
			Long maxDelay = Long.parseLong(Parameters.getInstance(applicationContext).get("packagehistory.send.maxdelay", Long.toString(DEFAULT_MAX_HANDLER_DELAY)));
			// The cap defaults to 64800000 ms (18 hours), so the delay never grows beyond it.
			if (lastDelay > maxDelay){
				// too much delay, restore to max delay
				lastDelay = maxDelay;
			}
		}
		else {			
			// no exponential backoff : use the delay
			lastDelay = handlerDelay;
		}

		// Runs on the main looper and retries whatever is not yet in flight.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				triggerSendToServer();
			}
		}, lastDelay);
	}

	@Override
	public int getState() {
		return state.get();
	}

	@Override
	public ArrayList<PackageHistory> getData() {
		synchronized (events) {
			// The list is a copy, so later changes to events do not affect it. The PackageHistory
			// objects inside are shared.
			return new ArrayList<PackageHistory>(events);
		}
	}

	@Override
	public String getFileName() {
		return FILE_NAME;
	}
	
	// File where to store events
	private static final String FILE_NAME = "package_event_history.data";
	
	// Default delay to retry (one minute)
	private static final long DEFAULT_HANDLER_DELAY = 60000L;
	
	// Default back-off multiplier (1: no back-off)
	private static final int PACKAGE_HISTORY_BACKOFF_DEFAULT = 1;
	
	// package default history mode is install
	private static final int PACKAGE_HISTORY_MODE_DEFAULT = PackageTrackerMode.INSTALL;
	
	// Default maximum retry delay (18 hours)
	private static final long DEFAULT_MAX_HANDLER_DELAY = 64800000L;
}
