/*
 * Registers the device's push token with the server. The constructor reads push.token from
 * Parameters once and refuses to build without it, and create takes the base URL from
 * webservice.push.url. getParameters builds tok, nty and the optional sil and bug entries, while
 * getPostParameters adds the old token when PushTokenAgent asks for it, along with the device UDID
 * and the result of getBitwiseOldVersions. run publishes the token to OpenMDIService before
 * sending. On success it ends tracking, broadcasts and removes the application.pushtoken.bug flag;
 * on failure it only broadcasts.
 */
package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.SystemParameterHelperWrapper;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.parameters.PushTokenAgent;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.push.PushState;
import com.galvenor.appgratis.tracking.Tracker;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class PushWebservice extends AppGratisWebservice implements WebserviceRunnable {

	// When set, the silent notification mode is sent with the request
	public boolean overrideSilent = false;
	/**
	 * The token is captured once at construction, so a later change to push.token does not affect
	 * this instance.
	 */
	private String pushToken;

	/**
	 * Default constructor
	 * @param applicationContext
	 * @param baseURL the webservice base URL
	 * @throws MalformedURLException
	 */
	protected PushWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		super(applicationContext, baseURL);
		
		pushToken = Parameters.getInstance(applicationContext).get("push.token");
		// A missing token aborts construction. An empty string still passes this check.
		if(pushToken == null)
			throw new NullPointerException("Can't create PushWebservice, the push token is null (push.token)");
	}
	
	@Override
	public String getUIDParameterKey() {
		return "webservice.push.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.push.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.push.postproperty.fields";
	}
	
	@Override
	protected Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("tok", pushToken); // Push token
		// PushState.getState() is read each time parameters are built, so the value reflects the
		// state at send time.
		params.put("nty", String.valueOf(PushState.getState())); // Push notification state		
		
		if(overrideSilent) {
			// Notification Mode
			params.put("sil",(InitWebservice.silent ? "1" : "0"));

		}

		String existBugParam = Parameters.getInstance(applicationContext).get("application.pushtoken.bug");

		// Only the exact string "1" adds bug=1. An absent value or any other value leaves the key
		// out.
		if((existBugParam != null) && ("1".equals(existBugParam))){
			params.put("bug", "1"); 
		}
		
		return params;
	}
	
	@Override
	protected Map<String, String> getPostParameters() {
		Map<String, String> postParameters = new HashMap<String, String>();	
		
		
		// Old push token, if exists
		PushTokenAgent agent = PushTokenAgent.getInstance(AppGratis.getAppContext());
		// The agent decides by comparing against the current pushToken. When it says no, otk is
		// never posted.
		boolean shouldSend = agent.shouldSendOldToken(pushToken, AppGratis.getAppContext());	
						
		if(shouldSend) {
			String oldToken = agent.oldPushToken(AppGratis.getAppContext()).token;
			// Even when sending is allowed, otk is omitted if the stored old token is null.
			if(oldToken != null) {
				postParameters.put("otk", oldToken);
			}
		}				
		
		// UDID
		String udid = SystemParameterHelper.getDeviceUDID(AppGratis.getAppContext());
		// A null or empty UDID leaves out the uid key rather than sending an empty value.
		if(udid != null && udid.length() > 0) {
			postParameters.put("uid", udid);
		}
		
		SystemParameterHelperWrapper helper = new SystemParameterHelperWrapper();
		String oldVersions = helper.getBitwiseOldVersions();
		
		// ag is sent only when the helper returns a non-null string.
		if(oldVersions != null) {
			postParameters.put("ag", oldVersions);
		}
		
		return postParameters;		
	}
	
	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.push.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.push.retry";
	}

	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.push.property.cryptor";
	}

	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.push.property.postcryptor";
	}

	public static PushWebservice create(Context applicationContext) throws MalformedURLException {
		return new PushWebservice(
				applicationContext,
				Parameters.getInstance(applicationContext).get("webservice.push.url"));
	}		
	
	
	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.push.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		return getCryptorForKey("webservice.push.cryptor");
	}
	
	/* (non-Javadoc)
	 * @see com.galvenor.appgratis.webservice.AppGratisWebservice#getPostCryptor()
	 */
	@Override
	protected Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.push.postcryptor");
	}
	
	@Override
	public void run() {
		// The token is handed to OpenMDIService before the request, whatever the outcome.
		OpenMDIService.getInstance(AppGratis.getAppContext()).setValueForParameter(Parameter.UID_FIELD_TOKENPUSH, pushToken);
		
		Tracker.getInstance().actionStart("push", System.currentTimeMillis(), "webservice", "Push webservice");
		if(executeRequest() != null) {
			Tracker.getInstance().actionEnd("push", System.currentTimeMillis());
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.registerpush.succeed"));
			
			// Clear the push token bug flag on success
			Parameters.getInstance(applicationContext).remove("application.pushtoken.bug");
		}else{
			// The bug flag is left in place on failure, so the next attempt sends bug=1 again.
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.registerpush.failed"));
		}
	}

	@Override
	public String getWebserviceIdentifier() {
		// The identifier is constant, unlike push callback's query-based one.
		return "webservice.push";
	}
}
