/*
 * Builds the OpenMDI send request on top of the shared Webservice base: create picks the URL,
 * getParameters supplies the query values, getHeaders the headers and getPostParameters the form
 * body, while timeout and retry settings are looked up under send-specific keys. getPostParameters
 * also records in treatedParameters each Parameter whose value went into the body. SenderAsync
 * creates one instance per run, calls executeRequest, and only after a non-null result passes that
 * list to DataProvider.updateCollectionWithSentParameters so those values can be marked as sent.
 */
package com.galvenor.appgratis.openmdi.webservice;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.HeaderHelper;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.Webservice;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.openmdi.field.DataProvider;

import java.net.MalformedURLException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Send the stored UID to the OpenMDI service.
 */
public class SendWebservice extends Webservice {

	/** Context */
	private Context context;
	
	/** Store the last list of treated parameters */
	public List<Parameter> 	treatedParameters;
		
	/**
	 * Default constructor
	 * @param applicationContext
	 * @param url
	 * @throws MalformedURLException
	 */
	public SendWebservice(Context applicationContext, String url) throws MalformedURLException {
		// The context is kept because every parameter, header and DataProvider lookup below needs
		// it.
		super(applicationContext, url);
		this.context = applicationContext;
		// Starts empty and is appended to only by getPostParameters; SenderAsync reads it after a
		// successful request.
		this.treatedParameters = new ArrayList<Parameter>();
	}

	/* 
	 * Add the GET parameters
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getParameters()
	 */
	@Override
	protected Map<String, String> getParameters() {
		// Query values are gathered into a fresh map on each call; any value that is null or empty
		// is left out rather than sent blank.
		Map<String, String> webserviceParameters = new HashMap<String, String>();
		
		// Add the session id
		String sessionId = null;
		// A lookup failure is only printed, so sessionId stays null and the "s" key is omitted.
		try {
			sessionId 	= DataProvider.getInstance(context).getValueForParameter(Parameter.UID_FIELD_SESSIONID, false);
		} catch (InvalidParameterSpecException e) {
			e.printStackTrace();
		}
		if( sessionId != null && sessionId.length() > 0 ) {
			 webserviceParameters.put("s", sessionId);
		}

		// Add the devicesession id
		String deviceSessionId = null;
		// Same pattern as the session id: on failure or an empty value, "ds" is not sent.
		try {
			deviceSessionId 	= DataProvider.getInstance(context).getValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID, false);
		} catch (InvalidParameterSpecException e) {
			e.printStackTrace();
		}
		if( deviceSessionId != null && deviceSessionId.length() > 0 ) {
			 webserviceParameters.put("ds", deviceSessionId);
		}
		
		// Add the product id
		String productId 	= SystemParameterHelper.getProductID(context);
		if( productId != null && productId.length() > 0 ) {
			webserviceParameters.put("pid", productId);
		}

		// Add the app version (apv)
		String appVersion 	= SystemParameterHelper.getAppVersion(context);
		if( appVersion != null && appVersion.length() > 0 ) {
			webserviceParameters.put("apv", appVersion);
		}
		
		// Add the cryptage
		webserviceParameters.put("m", String.valueOf(OpenMDIService.getInstance(context).configuration.isCryptage()));

		//	Add the silent mode
		String silentMode = Parameters.getInstance(context).get("application.silent.mode");
		if( silentMode != null && silentMode.length() > 0 ) {
			try {
				// Parsing and re-printing normalises the setting, so "01" is sent as "1"; a
				// non-numeric value such as "yes" throws, is logged below, and "sil" is omitted.
				// Unlike the other values, it goes to the base class through addGetParameter, not
				// into the returned map.
				super.addGetParameter("sil", String.valueOf(Integer.parseInt(silentMode)));
			} catch(Exception ex) {
				Logger.error("Error while formating 'sil' parameter.", ex);
			}
		}
		
		// Return
		return webserviceParameters;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		
		// Both header names carry the same generated user-agent string.
		headers.put("UserAgent", HeaderHelper.generateUserAgent(context));
		headers.put("x-UserAgent", HeaderHelper.generateUserAgent(context));
		
		// Return
		return headers;
	}

	@Override
	protected Map<String, String> getPostParameters() {		
		
		// Every Parameter constant is queried, with true as the second lookup argument where the
		// query values pass false.
		Map<String, String> webserviceParameters = new HashMap<String, String>();
		
		// Retrieve all the available parameters
		for(Parameter parameter : Parameter.values() ) {
			
			// Extract its value
			String value = null;
			try {
				value = DataProvider.getInstance(context).getValueForParameter(parameter, true);
			} catch (InvalidParameterSpecException e) {
				// A parameter that cannot be read is logged and skipped; the loop goes on with the
				// rest.
				Logger.verbose("Cannot send parameter " + parameter.getValue() );
			}
			
			// Not empty, ok
			if(value != null && value.length() > 0 ) {
				// Keys are the numeric code as text, so a parameter whose getValue() is 12 is sent
				// as "12".
				webserviceParameters.put(Integer.toString(parameter.getValue()), value);
				
				// Add the current parameter to the treated parameter
				this.treatedParameters.add(parameter);
			}
		}
		
		return webserviceParameters;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getSpecificTimeoutKey()
	 */
	@Override
	protected String getSpecificTimeoutKey() {
		// The base class reads the timeout for this request under the send-specific key.
		return OpenMDIService.WEBSERVICE_SEND_TIMEOUT_KEY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getSpecificRetryCountKey()
	 */
	@Override
	protected String getSpecificRetryCountKey() {
		return OpenMDIService.WEBSERVICE_SEND_RETRY_KEY;
	}
	
	/**
	 * Create the object
	 * @param applicationContext
	 * @return
	 * @throws MalformedURLException
	 */
	public static SendWebservice create(Context applicationContext) throws MalformedURLException {
		// Get the host
		String url = Parameters.getInstance(applicationContext).get(OpenMDIService.WEBSERVICE_SEND_URL_KEY);
		// An unset or empty setting falls back to a built-in URL whose scheme follows the running
		// mode: http when isHTTP() is true, otherwise https.
		if (url == null || url.length() == 0) {
			if( OpenMDIService.getInstance(applicationContext).configuration.runningMode.isHTTP()) {
				url = "http://api.service.example/openmdi/send/1.4";
	    	} else {
	    		url = "https://api.service.example/openmdi/send/1.4";
	    	}
		}
		return new SendWebservice(applicationContext, url);
	}

	@Override
	protected URLSorter getURLSorter() {
		return null;
	}
	
	@Override
	protected Cryptor getCryptor() {
		return null;
	}
}
