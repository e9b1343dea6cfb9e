package com.galvenor.appgratis.core.webservice;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.security.Cryptor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the GET and POST parameters of a request and builds its URL. A parameter added again
 * under the same name replaces the earlier value.
 */
public class URLBuilder {

	private String baseURL;
	private Map<String, String> getParameters;
	private Map<String, String> postParameters;

	/**
	 * @param baseURL the URL the query is appended to; it may carry its own query
	 * @throws MalformedURLException if baseURL is not a valid URL
	 */
	public URLBuilder(String baseURL) throws MalformedURLException {
		new URL(baseURL);

		this.baseURL = baseURL;
		this.getParameters = new LinkedHashMap<String, String>();
		this.postParameters = new LinkedHashMap<String, String>();
	}

	/**
	 * Adds a parameter to the query string
	 */
	public void addGETParameter(String key, String value) {
		getParameters.put(key, value);
	}

	/**
	 * Adds a parameter to the POST body
	 */
	public void addPOSTParameter(String key, String value) {
		postParameters.put(key, value);
	}

	/**
	 * @return the POST parameters, the live map: changes to it change the request
	 */
	public Map<String, String> getPOSTParameters() {
		return postParameters;
	}

	/**
	 * Builds the URL: the base URL followed by the GET parameters as URL-encoded key=value pairs.
	 * @param sorter orders and selects the keys, or null to keep them all in insertion order
	 * @param cryptor when not null, the query becomes the single field "p" holding the encrypted query
	 * @return the URL, or null if it cannot be built
	 */
	public URL build(URLSorter sorter, Cryptor cryptor) {
		List<String> keys = sorter != null ? sorter.getKeysOrdered(getParameters) : new ArrayList<String>(getParameters.keySet());

		StringBuilder query = new StringBuilder();
		for (String key : keys) {
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(encode(key));
			query.append("=");
			query.append(encode(getParameters.get(key)));
		}

		String queryString = query.toString();
		if (cryptor != null && queryString.length() > 0) {
			queryString = "p=" + cryptor.encrypt(queryString);
		}

		String url = baseURL;
		if (queryString.length() > 0) {
			url += (baseURL.indexOf('?') >= 0 ? "&" : "?") + queryString;
		}

		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			Logger.error("Unable to build URL " + url, e);
			return null;
		}
	}

	/**
	 * URL-encodes value in UTF-8; null gives "".
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}

		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error("Unable to encode " + value, e);
			return value;
		}
	}

	/**
	 * Splits a query string into its key=value pairs. Keys and values are left as they are, not
	 * decoded; a key without "=" gets "".
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query == null || query.length() == 0) {
			return result;
		}

		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			if (index < 0) {
				result.put(pair, "");
			} else {
				result.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}

		return result;
	}
}
