/*
 * Builds the OpenMDI start request on the same Webservice base as the send request, with three
 * differences: it supplies no form body, it adds no "m" flag, and it uses start-specific URL,
 * timeout and retry keys. The constructor is protected, so callers obtain an instance through
 * create, which resolves the URL. The overrides then supply the query values and headers for the
 * call.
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
import java.util.HashMap;
import java.util.Map;

/**
 * Start the OpenMDI service.
 */
public class StartWebservice extends Webservice {

	/** Context */
	private Context context;
	
	/**
	 * Default constructor
	 * @param applicationContext
	 * @param url
	 * @throws MalformedURLException
	 */
	protected StartWebservice(Context applicationContext, String url) throws MalformedURLException {
		super(applicationContext, url);
		
		// The context is kept for the DataProvider, Parameters and header lookups made by the
		// overrides.
		this.context = applicationContext;
	}

	/* 
	 * Add the GET parameters
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getParameters()
	 */
	@Override
	protected Map<String, String> getParameters() {
		// Each value is added only when it is non-null and non-empty, so a missing id or version
		// is simply absent from the query.
		Map<String, String> webserviceParameters = new HashMap<String, String>();
		
		// Add the session id
		String sessionId = null;
		// A lookup failure is only printed, so sessionId stays null and "s" is left out.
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
		// Handled like the session id: on failure or an empty value, "ds" is not sent.
		try {
			deviceSessionId = DataProvider.getInstance(context).getValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID, false);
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
		
		//	Add the silent mode
		String silentMode = Parameters.getInstance(context).get("application.silent.mode");
		if( silentMode != null && silentMode.length() > 0 ) {
			try {
				// Re-printing the parsed number turns "01" into "1"; a non-numeric setting throws,
				// is logged, and leaves "sil" out. The value is handed to the base class rather
				// than placed in the returned map.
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
		
		// The same generated user-agent string is sent under both header names.
		headers.put("UserAgent", HeaderHelper.generateUserAgent(context));
		headers.put("x-UserAgent", HeaderHelper.generateUserAgent(context));
		
		// Return
		return headers;
	}

	@Override
	protected Map<String, String> getPostParameters() {
		// No form fields are supplied, so unlike the send request nothing is read from
		// DataProvider for a body.
		return null;		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getSpecificTimeoutKey()
	 */
	@Override
	protected String getSpecificTimeoutKey() {
		// Selects the start-specific timeout setting key.
		return OpenMDIService.WEBSERVICE_START_TIMEOUT_KEY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galvenor.appgratis.core.webservice.Webservice#getSpecificRetryCountKey()
	 */
	@Override
	protected String getSpecificRetryCountKey() {
		// Selects the start-specific retry count setting key.
		return OpenMDIService.WEBSERVICE_START_RETRY_KEY;
	}
	
	/**
	 * Create the object
	 * @param applicationContext
	 * @return
	 * @throws MalformedURLException
	 */
	public static StartWebservice create(Context applicationContext) throws MalformedURLException {
		// Get the host
		String url = Parameters.getInstance(applicationContext).get(OpenMDIService.WEBSERVICE_START_URL_KEY);
		// An unset or empty setting falls back to a built-in URL, with http when the running mode
		// reports isHTTP() and https otherwise.
		if (url == null || url.length() == 0) {
			if( OpenMDIService.getInstance(applicationContext).configuration.runningMode.isHTTP()) {
				url = "http://api.service.example/openmdi/start/1.4";
	    	} else {
	    		url = "https://api.service.example/openmdi/start/1.4";
	    	}
		}
		return new StartWebservice(applicationContext, url);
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
