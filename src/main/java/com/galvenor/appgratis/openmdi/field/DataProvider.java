package com.galvenor.appgratis.openmdi.field;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.openmdi.Storage;

import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide access to the OpenMDI values: the Storage keeps the values, and the Collection
 * tells which of them are due to be sent (the TTL of their Field).
 */
public class DataProvider {

	private static DataProvider instance = null;

	private Storage storage;

	private Collection collection;

	private DataProvider(Context context) {
		Context applicationContext = context.getApplicationContext();
		this.storage = new Storage(applicationContext);
		this.collection = new Collection(applicationContext);
		// Creates the device session id on the first run, so "ds" is always there.
		this.storage.checkDeviceSession();
	}

	/**
	 * Returns the shared instance, created on the first call.
	 *
	 * @param context any context; only its application context is kept
	 * @return the DataProvider instance
	 */
	public static synchronized DataProvider getInstance(Context context) {
		if (instance == null) {
			instance = new DataProvider(context);
		}
		return instance;
	}

	/**
	 * Returns the stored value, or null when there is none. With directRequestWS (building the
	 * send request) the value is returned only when its Field is due, i.e. never sent or its TTL
	 * elapsed since the last send; otherwise null, so it is neither sent nor marked as sent.
	 *
	 * @param parameter the parameter to read
	 * @param directRequestWS true when the value is read for the send webservice
	 * @return the value or null
	 * @throws InvalidParameterSpecException when the value cannot be given
	 */
	public String getValueForParameter(Parameter parameter, boolean directRequestWS) throws InvalidParameterSpecException {
		String value = this.storage.getValueForParameter(parameter);
		if (value != null && directRequestWS && !this.collection.getFieldForParameter(parameter).isAliveUsingTTL()) {
			value = null;
		}
		return value;
	}

	/**
	 * Stores the value and marks its Field as not sent, so the new value goes with the next send.
	 *
	 * @param parameter the parameter to write
	 * @param value the new value
	 */
	public void setValueForParameter(Parameter parameter, String value) {
		this.storage.setValueForParameter(parameter, value);
		this.collection.getFieldForParameter(parameter).setLastsend(0);
	}

	/**
	 * Reads the OpenMDI start answer: stores the session id ("session") and updates the field
	 * rules ("fields"). A missing key is skipped.
	 *
	 * @param json the start webservice answer
	 */
	public void updateCollectionWithJSON(JSONObject json) {
		this.storage.setValueForParameter(Parameter.UID_FIELD_SESSIONID, json.optString("session", null));

		JSONArray fields = json.optJSONArray("fields");
		if (fields != null) {
			this.collection.updateWithData(fields);
		} else {
			Logger.warning("No field rules in the OpenMDI start answer.");
		}
	}

	/**
	 * Stamps the given parameters as sent now.
	 *
	 * @param parameters the parameters sent by the send webservice
	 */
	public void updateCollectionWithSentParameters(List<Parameter> parameters) {
		this.collection.updateWithParameters(parameters);
	}
}
