/*
 * Base class for HTTP calls: a subclass overrides hook methods for parameters, headers, POST data,
 * key ordering, encryption, timeout and retry settings, then calls executeRequest to get the
 * response body as bytes. executeRequest calls buildConnection, which calls buildURL, which runs
 * buildParameters to fill the shared builder and headers map before the builder produces the URL.
 * Both are instance state kept across calls, and every buildConnection, including each retry, runs
 * the add methods on them again. Timeouts and retry counts are read from Parameters, with
 * per-subclass keys taking priority over the defaults.
 */
package com.galvenor.appgratis.core.webservice;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.locale.Locale;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cryptor;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class Webservice {

	/**
	 * Parameters keys for the default retry count and timeout; their values must parse as
	 * integers.
	 */
	private static final String DEFAULT_RETRY_NUMBER_KEY = "webservice.defaultRetryNumber";
	private static final String DEFAULT_TIMEOUT_KEY = "webservice.defaultTimeout";

	protected Context applicationContext;

	/**
	 * The base URL goes to a URLBuilder, the only step here declared to throw
	 * MalformedURLException.
	 */
	protected Webservice(Context applicationContext, String baseURL) throws MalformedURLException {
		if(applicationContext == null) {
			throw new NullPointerException("null applicationContext");
		}

		if(baseURL == null) {
			throw new NullPointerException("null baseURL");
		}

		this.applicationContext = applicationContext;
		this.builder = new URLBuilder(baseURL);
		this.headers = new HashMap<String, String>();
	}

	/**
	 * builder accumulates GET and POST parameters and headers accumulates header pairs for the
	 * object's lifetime.
	 */
	private URLBuilder builder;
	private Map<String, String> headers;

	/**
	 * Add parameters like device/application info
	 */
	protected void addDefaultParameters() {

		// Device Locale
		Locale deviceLocale = LocaleHelper.getDeviceLocale();
		// Each locale field is sent only when non-null; device, system and user locales use the
		// prefixes d, s and u with la, re and tz suffixes.
		if(deviceLocale != null) {
			if(deviceLocale.language != null) {
				builder.addGETParameter("dla", deviceLocale.language);
			}
			if(deviceLocale.region != null) {
				builder.addGETParameter("dre", deviceLocale.region);
			}
			if(deviceLocale.timezone != null) {
				builder.addGETParameter("dtz", deviceLocale.timezone);
			}
		}

		// System Locale
		Locale systemLocale = LocaleHelper.getSystemLocale(applicationContext);
		if(systemLocale != null) {
			if(systemLocale.language != null) {
				builder.addGETParameter("sla", systemLocale.language);
			}
			if(systemLocale.region != null) {
				builder.addGETParameter("sre", systemLocale.region);
			}
			if(systemLocale.timezone != null) {
				builder.addGETParameter("stz", systemLocale.timezone);
			}
		}

		// User locale
		Locale userLocale = LocaleHelper.getUserLocale(applicationContext);
		if(userLocale != null) {
			if(userLocale.language != null) {
				builder.addGETParameter("ula", userLocale.language);
			}
			if(userLocale.region != null) {
				builder.addGETParameter("ure", userLocale.region);
			}
			if(userLocale.timezone != null) {
				builder.addGETParameter("utz", userLocale.timezone);
			}
		}

		// prefered language
		String language = LocaleHelper.getPreferedLanguage(applicationContext);
		if(language != null) {
			builder.addGETParameter("la", language);
		}

		// prefered region
		String region = LocaleHelper.getPreferedRegion(applicationContext);
		if(region != null) {
			builder.addGETParameter("re", region);
		}

		// prefered timezone
		String timezone = LocaleHelper.getPreferedTimezone(applicationContext);
		if(timezone != null) {
			builder.addGETParameter("tz", timezone);
		}

		// device type (Galaxy Nexus S)
		String deviceType = SystemParameterHelper.getDeviceModel();
		if(deviceType != null) {
			builder.addGETParameter("dty", deviceType);
		}	

		// os VErsion (ICS)
		String OSVersion = SystemParameterHelper.getOSVersion();
		if(OSVersion != null) {
			builder.addGETParameter("osv", OSVersion);
		}	

		// application version
		String appVersion = SystemParameterHelper.getAppVersion(applicationContext);
		if(appVersion != null) {
			builder.addGETParameter("apv", appVersion);
		}	

		// screen density
		Float density = SystemParameterHelper.getScreenDensity(applicationContext);
		if(density != null) {
			// String.valueOf prints the float form, so a density of 2 is sent as "2.0".
			builder.addGETParameter("de", String.valueOf(density));
		}

		// product ID
		String productID = SystemParameterHelper.getProductID(applicationContext);
		if(productID != null) {
			builder.addGETParameter("pid", productID);
		}

		// bundle ID
		String bundleName = SystemParameterHelper.getBundleName(applicationContext);
		if(bundleName != null) {
			builder.addGETParameter("bid", bundleName);
		}

	}

	/**
	 * Add parameters for sub classes
	 */
	protected void addParameters() {
		Map<String, String> parameters = getParameters();
		if(parameters == null || parameters.isEmpty()) {
			return;
		}

		// Null keys and null values are skipped, but unlike addGetParameter, empty strings are
		// still added.
		for(String key : parameters.keySet()) {
			String value = parameters.get(key);
			if(key != null && value != null) {
				builder.addGETParameter(key, value);
			}
		}

	}

	protected void addGetParameter(String key, String value) {
		// Empty keys or values are ignored, not only null ones.
		if(key == null || key.length() == 0 || value == null || value.length() == 0)  {
			return;
		}

		builder.addGETParameter(key, value);
	}

	protected void addPostParameter(String key, String value) {
		if(key == null || key.length() == 0 || value == null || value.length() == 0)  {
			return;
		}

		// POST parameters kept in the builder are read back in buildConnection, where they turn
		// the request into a POST.
		builder.addPOSTParameter(key, value);
	}

	/**
	 * Override this to give parameters to be added to the request
	 * @return the parameters as a Map
	 */
	protected Map<String, String> getParameters() {
		return null;
	}

	protected void addDefaultHeaders() {
		String UA = HeaderHelper.generateUserAgent(applicationContext);
		if(UA != null) {
			// The user agent is stored under both "UserAgent" and "x-UserAgent".
			headers.put("UserAgent", UA);
			headers.put("x-UserAgent", UA);
		}

		String AL = HeaderHelper.generateAcceptLanguage(applicationContext);

		if(AL != null) {
			headers.put("Accept-Language", AL);
		}

		// gzip is advertised here; executeRequest unwraps the body only when the response declares
		// gzip.
		headers.put("Accept-Encoding", "gzip");

	}

	/**
	 * Add headers for sub classes
	 */
	protected void addHeaders() {
		Map<String, String> headers = getHeaders();
		if(headers == null || headers.isEmpty()) {
			return;
		}

		// Subclass headers are merged after the defaults, so a subclass header with the same key
		// replaces the default value.
		this.headers.putAll(headers);
	}

	/**
	 * Override this to give headers to be added to the request
	 * @return the headers as a Map
	 */
	protected Map<String, String> getHeaders() {
		return null;
	}

	/**
	 * Override this to give parameters to be added in POST
	 * @return the parameters as a Map
	 */
	protected Map<String, String> getPostParameters() {
		return null;
	}

	/**
	 * Override this to customize URL generation
	 * @return an URLSorter that will order get parameters
	 */
	protected URLSorter getURLSorter() {
		return null;
	}

	/**
	 * Override this to encrypt the query string
	 * @return a cryptor that will be used to encrypt parameters before sending the request over the network or null if data should go over the network in clear
	 */
	protected Cryptor getCryptor() {
		return null;
	}

	/**
	 * Override this to encrypt the POST body
	 * @return a cryptor that will be used to encrypt parameters before sending the request over the network or null if data should go over the network in clear
	 */
	protected Cryptor getPostCryptor() {
		return null;
	}

	/**
	 * Returns the body of the first attempt with a 2xx or 3xx status, otherwise null. Exceptions
	 * are logged and the attempt counted; since the loop is do-while, at least one attempt is made
	 * even when the retry count is 0. With a retry count of 3, up to three attempts run, each on a
	 * freshly built connection.
	 */
	public byte[] executeRequest() {
		HttpURLConnection conn = buildConnection();
		if(conn == null) {
			return null;
		}

		InputStream is = null;
		int tries = 0;
		byte[] content = null;
		try {
			do {
				try {
					// A used connection cannot connect again, so each retry builds a new one.
					if(tries > 0) {
						// The previous connection is released before a new one is built, because a
						// used HttpURLConnection cannot connect again.
						conn.disconnect();
						conn = buildConnection();
						if(conn == null) {
							return null;
						}
					}
					conn.connect();
					is = new BufferedInputStream(conn.getInputStream());

					if (Webservice.isResponseValid(conn.getResponseCode())) {
						// deal with gzip
						String header = conn.getHeaderField("Content-Encoding");
						InputStream actualIS = is;
						// The Content-Encoding match is exact and case-sensitive; any other value
						// reads the body as-is.
						if(header != null && header.equals("gzip")) {
							actualIS = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						int bufferSize = 0;

						// read from input stream and write to output stream
						while ((bufferSize = actualIS.read(buffer, 0, buffer.length)) != -1){
							baos.write(buffer, 0, bufferSize);
						}
						baos.flush();
						content = baos.toByteArray();
						baos.close();
						actualIS.close();

						// no need for retry
						return content;
					}
				} catch (Exception e) {
					Logger.warning("Error while executing WS call ", e);
				} 
				tries++;

			} while (tries < getMaxRetryCount());
		} finally {
			try {
				// Runs on every exit, including a successful return, so the connection is always
				// released.
				conn.disconnect();
			} catch (Exception e) {
			}
		}

		return null;
	}

	public static boolean isResponseValid(int status) {
		// Inclusive bounds: 200 and 399 are valid, 304 is valid, 400 and 404 are not.
		return status >= 200 && status <= 399;
	}

	protected URL buildURL() {
		buildParameters();
		return builder.build(getURLSorter(), getCryptor());
	}

	protected HttpURLConnection buildConnection() {
		HttpURLConnection conn = null;
		try {
			// Each call rebuilds the URL, so parameters and headers are added to the shared state
			// again.
			conn = (HttpURLConnection) buildURL().openConnection();

			// getTimeout sits inside this try, so a bad timeout value makes the connection fail to
			// build and null be returned.
			conn.setConnectTimeout(getTimeout());
			conn.setReadTimeout(getTimeout());

			if(!headers.isEmpty()) {
				for(String key : headers.keySet()) {
					String value = headers.get(key);
					if(key != null && value != null) {
						conn.setRequestProperty(key, value);
					}
				}
			}

			// Set after the header loop so the request asks for gzip even if a subclass header
			// used the same key.
			conn.setRequestProperty("Accept-Encoding","gzip");

			Map<String, String> postParameters = builder.getPOSTParameters();
			Map<String, String> additionalPostParameters = getPostParameters();
			if(additionalPostParameters != null) {
				postParameters.putAll(additionalPostParameters);
			}
			// Any POST parameter switches the request to POST with a form body; otherwise the
			// default GET method is used.
			if(postParameters != null  && postParameters.size() > 0) {

				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				if(!postParameters.isEmpty()) {

					String data = buildPostParameters(postParameters);

					// getOutputStream opens the connection implicitly, so the body is sent here,
					// before executeRequest calls connect.
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(data);

					writer.close();
					os.close();
				}
			}
		} catch (Exception e) {
			// Any failure while building is logged, the half-built connection released, and null
			// returned, which executeRequest passes on as null.
			Logger.error("Can't create Http connection", e);
			if(conn != null) {
				conn.disconnect();
			}
			conn = null;
		}

		return conn;
	}

	protected void buildParameters() {
		// Defaults go in before subclass additions; for headers this lets subclass values win.
		addDefaultParameters();
		addParameters();
		addDefaultHeaders();
		addHeaders();
	}


	/**
	 * Builds a form body "k1=v1&k2=v2" in map key order with URLBuilder.encode on each name and
	 * value, so {a: "1"} gives "a=1". With a POST cryptor, the whole encoded string is encrypted
	 * and sent as one field, "p=<encrypted text>".
	 */
	private String buildPostParameters(Map<String, String> parameters) {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (String param : parameters.keySet()) {
			if(first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLBuilder.encode(param));
			result.append("=");
			result.append(URLBuilder.encode(parameters.get(param)));
		}

		Cryptor cryptor = getPostCryptor();
		return  cryptor != null ? String.format("p=%s", cryptor.encrypt(result.toString())) : result.toString();
	}

	private int getTimeout() {
		// A subclass-specific key is checked first; when it is null or has no value, the default
		// key is used, whose value must be present and numeric or Integer.parseInt throws
		// NumberFormatException.
		String key = getSpecificTimeoutKey();
		if(key != null) {
			String timeout = Parameters.getInstance(applicationContext).get(key);
			if(timeout != null) {
				return Integer.parseInt(timeout);
			}
		}

		return Integer.parseInt(Parameters.getInstance(applicationContext).get(DEFAULT_TIMEOUT_KEY));
	}

	/**
	 * Subclasses return a Parameters key to use their own timeout; null means the default key.
	 */
	protected String getSpecificTimeoutKey() {
		return null;
	}

	private int getMaxRetryCount() {
		// Same lookup order as getTimeout, here giving the maximum number of attempts.
		String key = getSpecificRetryCountKey();
		if(key != null) {
			String retryNumber = Parameters.getInstance(applicationContext).get(key);
			if(retryNumber != null) {
				return Integer.parseInt(retryNumber);
			}
		}

		return Integer.parseInt(Parameters.getInstance(applicationContext).get(DEFAULT_RETRY_NUMBER_KEY));
	}

	/**
	 * Subclasses return a Parameters key for their own retry count; null means the default key.
	 */
	protected String getSpecificRetryCountKey() {
		return null;
	}
}
