package com.galvenor.appgratis.webservice;

import android.content.Context;

import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request to any URL, such as the webview "request" command. The default parameters (with the
 * generic uid and property fields) and the default headers are added only when asked for.
 */
public class GenericWebservice extends AppGratisWebservice {

	private boolean addParameters;
	private boolean addHeaders;
	private String queryString;

	/**
	 * Request with the default parameters and headers
	 * @param baseURL the URL to call
	 * @throws MalformedURLException
	 */
	protected GenericWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		this(applicationContext, baseURL, true, true);
	}

	/**
	 * @param baseURL the URL to call
	 * @param addParameters true to add the default parameters and the generic fields
	 * @param addHeaders true to add the default headers
	 * @throws MalformedURLException
	 */
	public GenericWebservice(Context applicationContext, String baseURL, boolean addParameters, boolean addHeaders) throws MalformedURLException {
		super(applicationContext, baseURL);

		this.addParameters = addParameters;
		this.addHeaders = addHeaders;
		String query = new URL(baseURL).getQuery();
		this.queryString = query != null ? query : "";
	}

	/**
	 * @return the query of the URL given at construction, "" if it has none
	 */
	public String getQueryString() {
		return queryString;
	}

	@Override
	protected void addDefaultParameters() {
		if (addParameters) {
			super.addDefaultParameters();
		}
	}

	@Override
	protected void addDefaultHeaders() {
		if (addHeaders) {
			super.addDefaultHeaders();
		}
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.generic.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.generic.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.generic.postproperty.fields";
	}

	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.generic.property.cryptor";
	}

	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.generic.property.postcryptor";
	}

	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.generic.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.generic.retry";
	}

	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.generic.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		return getCryptorForKey("webservice.generic.cryptor");
	}

	@Override
	protected Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.generic.postcryptor");
	}
}
