package com.galvenor.appgratis.webservice;

import android.content.Context;

import com.galvenor.appgratis.SystemParameterHelperWrapper;
import com.galvenor.appgratis.core.ListHelper;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cipher;
import com.galvenor.appgratis.core.security.CryptMode;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.Webservice;
import com.galvenor.appgratis.openmdi.OpenMDIService;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the AppGratis webservices. Besides the default parameters, it sends the fields each
 * service lists in its parameters: the OpenMDI values of the uid fields and the property fields
 * in the query, the post-property fields in the POST body. It also reads the sorter and cryptor
 * each service configures.
 */
public abstract class AppGratisWebservice extends Webservice {

	/**
	 * Key of the Cipher used by the CIPHER crypt mode
	 */
	public static final String CIPHER_KEY = "YOUR_CIPHER_KEY";

	protected AppGratisWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		super(applicationContext, baseURL);
	}

	/**
	 * @return the key of the parameter listing, comma separated, the OpenMDI parameter ids sent in the query, or null
	 */
	public abstract String getUIDParameterKey();

	/**
	 * @return the key of the parameter listing, comma separated, the property names sent in the query, or null
	 */
	public abstract String getPropertyParameterKey();

	/**
	 * @return the key of the parameter listing, comma separated, the property names sent in the POST body, or null
	 */
	public abstract String getPropertyPostParameterKey();

	/**
	 * @return the key of the crypt mode of the property values sent in the query, or null
	 */
	protected abstract String getPropertyCryptorKey();

	/**
	 * @return the key of the crypt mode of the property values sent in the POST body, or null
	 */
	protected abstract String getPropertyPostCryptorKey();

	/**
	 * Adds the uid, property and post-property fields after the default parameters.
	 */
	@Override
	protected void addDefaultParameters() {
		super.addDefaultParameters();

		// uid fields: "<OpenMDI parameter id>=<value>"
		for (String field : getFields(getUIDParameterKey())) {
			try {
				addGetParameter(field, OpenMDIService.getInstance(applicationContext).getValueForParameterID(Integer.parseInt(field)));
			} catch (Exception e) {
				Logger.error("Unable to add uid field " + field, e);
			}
		}

		Cryptor cryptor = getCryptorForKey(getPropertyCryptorKey());
		for (String field : getFields(getPropertyParameterKey())) {
			addGetParameter(field, getPropertyValue(field, cryptor));
		}

		Cryptor postCryptor = getCryptorForKey(getPropertyPostCryptorKey());
		for (String field : getFields(getPropertyPostParameterKey())) {
			addPostParameter(field, getPropertyValue(field, postCryptor));
		}
	}

	/**
	 * The response is valid when it holds a "body", and its "header" status, when given, is a
	 * valid HTTP status.
	 * @param response the response envelope {"header": {...}, "body": ...}
	 * @return true if the response is valid
	 */
	protected boolean checkWSResponse(JSONObject response) {
		if (response == null || response.isNull("body")) {
			return false;
		}

		JSONObject header = response.optJSONObject("header");
		return header == null || !header.has("status") || isResponseValid(header.optInt("status"));
	}

	/**
	 * @param key the parameter holding the sorter pattern
	 * @return a sorter for that pattern, or null if the parameter is not set
	 */
	protected URLSorter getSorterForKey(String key) {
		String pattern = Parameters.getInstance(applicationContext).get(key);
		return (pattern == null || pattern.length() == 0) ? null : new URLSorter(pattern);
	}

	/**
	 * @param key the parameter holding a CryptMode value
	 * @return a Cipher for CIPHER, null for NONE, an unknown value or a parameter not set
	 */
	protected Cryptor getCryptorForKey(String key) {
		if (key == null) {
			return null;
		}

		String mode = Parameters.getInstance(applicationContext).get(key);
		if (mode == null || mode.length() == 0) {
			return null;
		}

		try {
			if (CryptMode.fromValue(Integer.parseInt(mode)) == CryptMode.CIPHER) {
				return new Cipher(CIPHER_KEY);
			}
		} catch (Exception e) {
			Logger.error("Unknown crypt mode " + mode + " for " + key, e);
		}

		return null;
	}

	/**
	 * The names listed in the parameter named key; empty if the key or the parameter is not set.
	 */
	private List<String> getFields(String key) {
		List<String> fields = null;
		if (key != null) {
			fields = ListHelper.getListWithSeparator(Parameters.getInstance(applicationContext).get(key), ",", Integer.MAX_VALUE);
		}

		return fields != null ? fields : new ArrayList<String>(0);
	}

	/**
	 * The parameter of that name, else the device value, encrypted when a cryptor is given.
	 */
	private String getPropertyValue(String name, Cryptor cryptor) {
		String value = Parameters.getInstance(applicationContext).get(name);
		if (value == null || value.length() == 0) {
			value = new SystemParameterHelperWrapper().getValue(name);
		}

		return (cryptor != null && value != null) ? cryptor.encrypt(value) : value;
	}
}
