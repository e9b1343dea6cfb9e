/*
 * Calls the push-callback endpoint once and broadcasts whether it succeeded. Its field, timeout,
 * retry, URL-pattern and cryptor settings are all read under webservice.pushcallback keys. The
 * shouldCrypt flag switches both the query cryptor and the POST cryptor from the configured ones
 * to a Cipher built from a fixed string. The identifier includes the query string, so requests
 * with different parameters get different identifiers.
 */
package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.security.Cipher;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.tracking.Tracker;

import java.net.MalformedURLException;

public class PushCallbackWebservice extends GenericWebservice implements WebserviceRunnable {
	
	/**
	 * False selects the configured cryptors. True makes both getCryptor and getPostCryptor return
	 * a new Cipher on each call.
	 */
	private boolean shouldCrypt = false;	
	
	/**
	 * Default constructor
	 * @param baseURL the webservice base URL
	 * @throws MalformedURLException
	 */
	public PushCallbackWebservice(Context applicationContext, String baseURL, boolean shouldCrypt) throws MalformedURLException {
		super(applicationContext, baseURL);
		this.shouldCrypt = shouldCrypt;
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.pushcallback.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.pushcallback.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.pushcallback.postproperty.fields";
	}

	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.pushcallback.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.pushcallback.retry";
	}

	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.pushcallback.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		// The logic is inverted relative to the flag's name: when shouldCrypt is false the
		// configured cryptor key is used, and when it is true the fixed Cipher is used.
		if(!this.shouldCrypt) 
			return getCryptorForKey("webservice.pushcallback.cryptor");
		else
			return new Cipher("YOUR_CIPHER_KEY");
	}	
	
	@Override
	protected Cryptor getPostCryptor() {
		if(!this.shouldCrypt) 
			return getCryptorForKey("webservice.pushcallback.postcryptor");
		else
			return new Cipher("YOUR_CIPHER_KEY");
	}	

	@Override
	public void run() {
		Tracker.getInstance().actionStart("pushcallback", System.currentTimeMillis(), "webservice", "Push callback webservice");
		// Only a null result counts as failure. No exception is caught here, so anything thrown by
		// executeRequest propagates out of run without a broadcast.
		if(executeRequest() != null) {
			Tracker.getInstance().actionEnd("pushcallback", System.currentTimeMillis());
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.pushcallback.succeed"));
		}else{
			AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.pushcallback.failed"));
		}
	}

	@Override
	public String getWebserviceIdentifier() {
		// Appending getQueryString makes the identifier depend on the request's parameters rather
		// than being constant.
		return "webservice.pushcallback/" + getQueryString();
	}
}
