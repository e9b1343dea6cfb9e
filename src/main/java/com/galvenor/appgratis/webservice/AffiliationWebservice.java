package com.galvenor.appgratis.webservice;

import android.content.Context;

import com.galvenor.appgratis.AppGratis;

import java.net.MalformedURLException;

/**
 * Adds the affiliation parameters to an affiliation URL. It sends no request: the URL is then
 * resolved by the AffiliationResolver.
 */
public class AffiliationWebservice extends AppGratisWebservice {

	protected AffiliationWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		super(applicationContext, baseURL);
	}

	/**
	 * @param url the affiliation URL
	 * @return the URL with the default parameters and the affiliation uid and property fields added
	 * @throws MalformedURLException if url is not a valid URL
	 */
	public static String getURLWithParameters(String url) throws MalformedURLException {
		return new AffiliationWebservice(AppGratis.getAppContext(), url).buildURL().toString();
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.affiliation.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.affiliation.property.fields";
	}

	/**
	 * POST fields cannot travel in a URL: the ones listed here are not sent.
	 */
	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.affiliation.postproperty.fields";
	}

	@Override
	protected String getPropertyCryptorKey() {
		return null;
	}

	@Override
	protected String getPropertyPostCryptorKey() {
		return null;
	}
}
