/*
 * Sends a batch of package history events to a server as one JSON POST field, then reports the
 * outcome back to the tracker that owns the events. The static create methods pick the base URL
 * from Parameters, using a separate key for view events, and the constructor rejects a null or
 * empty batch. run() executes the request: a null response or any exception goes to onError,
 * anything else to onSuccess. Both callbacks pass the same event list to either the view-event
 * tracker or the package-event tracker, chosen by viewEvents, and then broadcast a success or
 * failure intent. getPostParameters fills the single content field from buildJSON, which builds
 * one JSON object per event.
 */
package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.packages.PackageEventTracker;
import com.galvenor.appgratis.packages.PackageHistory;
import com.galvenor.appgratis.packages.PackageViewEventTracker;
import com.galvenor.appgratis.packages.PackageViewHistory;
import com.galvenor.appgratis.tracking.Tracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageHistoryWebservice extends AppGratisWebservice implements WebserviceRunnable {
	/**
	 * Used only to build the webservice identifier.
	 */
	private int state;
	/**
	 * The same list reference is serialized into the body and later handed back to the tracker in
	 * onSuccess or onError.
	 */
	private List<PackageHistory> events;
	/**
	 * Chooses three things: the URL key in create, which tracker receives the result, and whether
	 * view-specific fields are serialized.
	 */
	private boolean viewEvents;
	
	/**
	 * Default constructor
	 * @param baseURL the webservice base URL
	 * @throws MalformedURLException
	 */
	protected PackageHistoryWebservice(Context applicationContext, String baseURL, int state, List<PackageHistory> toSend, boolean viewEvents) throws MalformedURLException {
		super(applicationContext, baseURL);
		
		// A null or empty batch is rejected, so the header count is always at least 1 and the
		// callbacks always receive events.
		if(toSend == null || toSend.isEmpty())
			throw new NullPointerException("Empty toSend");
		
		if(applicationContext == null)
			throw new NullPointerException("Null applicationContext");
		
		this.state = state;
		this.events = toSend;
		this.viewEvents = viewEvents;
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.packagehistory.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.packagehistory.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.packagehistory.postproperty.fields";
	}
	
	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.packagehistory.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.packagehistory.retry";
	}

	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.packagehistory.pattern");
	}


	@Override
	public Cryptor getCryptor() {
		return getCryptorForKey("webservice.packagehistory.cryptor");
	}
	
	@Override
	public Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.packagehistory.postcryptor");
	}
	
	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.packagehistory.property.cryptor";
	}

	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.packagehistory.property.postcryptor";
	}
	
	/**
	 * The view tracker is obtained through getSynchronizedInstance, the package tracker through
	 * getInstance. The broadcast is sent after the tracker has been told.
	 */
	private void onSuccess() {
		if(this.viewEvents)
			PackageViewEventTracker.getSynchronizedInstance(this.applicationContext).onSendToServerSuccess(this.events);
		else
			PackageEventTracker.getInstance(this.applicationContext).onSendToServerSuccess(this.events);
		
		AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.package.succeed"));
	}
	
	/**
	 * Mirrors onSuccess. The tracker gets the same list back as failed, and the failure broadcast
	 * follows.
	 */
	private void onError() {		
		if(this.viewEvents)
			PackageViewEventTracker.getSynchronizedInstance(this.applicationContext).onSendToServerFailed(this.events);
		else
			PackageEventTracker.getInstance(this.applicationContext).onSendToServerFailed(this.events);
		
		AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.package.failed"));
	}

	@Override
	public void run() {
		try {
			// actionEnd is reached only on success, so a failed send leaves this action started
			// but not ended.
			Tracker.getInstance().actionStart("packagehistory", System.currentTimeMillis(), "webservice", "Package History webservice");
			byte[] result = executeRequest();
			// A null result is turned into an exception so that it reaches the same catch block as
			// a thrown error and onError runs exactly once.
			if(result == null) {				
				throw new IOException("Wrong response from package history webservice (!= 200)");
			}else{
				Tracker.getInstance().actionEnd("packagehistory", System.currentTimeMillis());
				onSuccess();
			}
		} catch (Exception e) {
			Logger.error("Error while sending package history", e);
			onError();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.galvenor.appgratis.webservice.AppGratisWebservice#getPostParameters()
	 */
	@Override
	protected Map<String, String> getPostParameters() {
		Map<String, String> postParameters = new HashMap<String, String>();
		
		// buildJSON returns null if a JSONException occurs, and the content entry then maps to
		// null.
		postParameters.put("content", buildJSON());
		
		return postParameters;		
	}
	
	
	private String buildJSON() {		
		try{
			// Parent node informations
			JSONObject jsonContent = new JSONObject();
			
			JSONObject header = new JSONObject();
			// The header date is the time the body is built, not the time of any event.
			header.put("date", getFormattedDate(new Date()));
			header.put("count", this.events.size());
			
			// OpenMDI parameters
			String sessionId = OpenMDIService.getInstance(this.applicationContext).getSessionID();
			// The session IDs are added only when they are non-null and non-empty, so the s and ds
			// keys may be absent.
			if(sessionId != null && sessionId.length() > 0)
				header.put("s", sessionId);
		
			String deviceSessionId = OpenMDIService.getInstance(this.applicationContext).getLocalSessionID();
			if(deviceSessionId != null && deviceSessionId.length() > 0)
				header.put("ds", deviceSessionId);
			
			// Data node informations
			JSONArray body = new JSONArray();
			// Body entries follow the order of the events list.
			for(PackageHistory event: this.events)
				body.put(buildJSONObject(event));
			
			jsonContent.put("header", header);
			jsonContent.put("body", body);
			
			return jsonContent.toString();
		}catch(JSONException e){}		

		return null;
	}
	
	private JSONObject buildJSONObject(PackageHistory event) throws JSONException {
		JSONObject result = new JSONObject();		
		
		result.put("bundle", event.bundle);
		result.put("type", event.type.toString());
		result.put("date", getFormattedDate(event.date));
		
		if(this.viewEvents) {
			// A view-only batch still serializes only the base fields for an event unless its type
			// is VIEW and its object really is a PackageViewHistory.
			if(event.type == PackageHistory.PackageHistoryType.VIEW && event instanceof PackageViewHistory) {
				PackageViewHistory e = (PackageViewHistory) event;
				// JSONObject.NULL keeps the key in the output with a JSON null. org.json's put
				// with a plain null would remove the key instead.
				result.put("campaignID", e.campaignID != null ? e.campaignID : JSONObject.NULL);
				result.put("active", e.active);
				result.put("day", e.day != null ? e.day : JSONObject.NULL);
			}
		}
		
		return result;
	}
	
	
	
	
	private String getFormattedDate(Date date) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared.
		// Locale.US fixes the digit style, and Z appends the zone offset in the form +hhmm, for
		// example +0100.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

		return format.format(date);
	}
	
	@Override
	public String getWebserviceIdentifier() {
		// Example: a state of 3 gives "packages.event.sender.3".
		return "packages.event.sender." + this.state;
	}
	
	/**
	 * Static helper
	 * @throws MalformedURLException
	 */
	public static PackageHistoryWebservice create(Context applicationContext, int state, List<PackageHistory> toSend, boolean viewEvents) throws MalformedURLException {
		// View batches read webservice.packagehistory.view.url, and all other batches read
		// webservice.packagehistory.url.
		String baseURL = viewEvents 
				? Parameters.getInstance(applicationContext).get("webservice.packagehistory.view.url")
				: Parameters.getInstance(applicationContext).get("webservice.packagehistory.url");
		
		return new PackageHistoryWebservice(applicationContext, baseURL, state, toSend, viewEvents);
	}
	
	/**
	 * Static helper
	 * @throws MalformedURLException 
	 */
	public static PackageHistoryWebservice create(Context applicationContext, int state, List<PackageHistory> toSend) throws MalformedURLException {
		// Defaults to a non-view batch, using the regular URL, the package tracker and no view
		// fields.
		return create(applicationContext, state, toSend, false);
	}
}
