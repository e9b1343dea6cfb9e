/*
 * Turns an event string sent from a model, shaped like "type/action" optionally followed by
 * "?query", into an EventType, an action name and a map of URL-decoded parameters. The parsing
 * constructor splits the string and feeds the query through the same addParameter path used by
 * callers. The reserved "_callback" and "_chain" parameters are read back through dedicated
 * getters, and toIntent repackages the whole event as an Android Intent.
 */
package com.galvenor.appgratis.core.webview;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webservice.URLBuilder;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ModelWebviewEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class InvalidEventException extends Exception {

		private static final long serialVersionUID = 1L;

		public InvalidEventException() {
			super();
		}

		public InvalidEventException(String detailMessage) {
			super(detailMessage);
		}

		public InvalidEventException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidEventException(Throwable throwable) {
			super(throwable);
		}

	}

	public static enum EventType {
		UI, PACKAGE, EVENT, EXTERNAL, PROPERTIES, SOCIAL, MAILING, TRACKING, ACTION, CREDENTIAL, RATING, REQUEST, PASTEBOARD
		;

		@SuppressLint("DefaultLocale")
		public static EventType fromString(String text) {
			if (text == null) {
				throw new NullPointerException("Null text");
			}
			// The name must match a constant ignoring case. Otherwise valueOf throws
			// IllegalArgumentException. Locale.US, because a Turkish default locale would turn
			// "ui" into "U" and a dotted capital I.
			String name = text.toUpperCase(Locale.US);
			return EventType.valueOf(name);
		}
	}

	/**
	 * Any failure, including a null event or an unknown type name, is rethrown as
	 * InvalidEventException. A '?' at index 0 is not treated as a query separator, so the whole
	 * string goes to setActionAndType.
	 */
	public ModelWebviewEvent(String event) throws InvalidEventException {
		try {
			int parametersIndex = event.indexOf("?");
			if (parametersIndex > 0) {
				setActionAndType(event.substring(0, parametersIndex));

				// Injects parameters
				parameters = new HashMap<String, String>();
				// This local shadows the field. Its entries reach the field only through
				// addParameters, which decodes each value.
				Map<String, String> parameters = URLBuilder.parseQuery(event.substring(parametersIndex + 1));
				addParameters(parameters);
			} else {
				setActionAndType(event);

				// No parameters
				parameters = new HashMap<String, String>(0);
			}
		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}

	/**
	 * Unlike the parsing path, this constructor rejects an empty action.
	 */
	public ModelWebviewEvent(EventType type, String action) {
		if (type == null) {
			throw new NullPointerException("Null type");
		}
		if (action == null || action.length() == 0) {
			throw new NullPointerException("Null action");
		}

		this.type = type;
		this.action = action;
		this.parameters = new HashMap<String, String>();
	}

	/**
	 * Stored values are always URL-decoded with UTF-8. If that charset were unsupported, the error
	 * is logged and the parameter is not stored.
	 */
	public void addParameter(String key, String value) {
		if (key == null) {
			throw new NullPointerException("Null key");
		} else if (value == null) {
			throw new NullPointerException("Null value");
		}
		try {
			parameters.put(key, URLDecoder.decode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.error("Error while adding parameter", e);
		}
	}

	/**
	 * A null value in the given map throws NullPointerException from addParameter, and entries
	 * added before it stay in place.
	 */
	public void addParameters(Map<String, String> parameters) {
		if (parameters == null) {
			throw new NullPointerException("Null parameters");
		}
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);
			addParameter(key, value);
		}
	}

	public void removeParameter(String key) {
		if (key == null) {
			throw new NullPointerException("Null key");
		}
		parameters.remove(key);
	}

	public String getParameter(String key) {
		if (key == null) {
			throw new NullPointerException("Null key");
		}
		return parameters.get(key);
	}

	public EventType type;
	public String action;
	protected Map<String, String> parameters;

	/**
	 * For "ui/ready", splitIndex is 2, the type comes from "ui" and the action is "ready". A
	 * leading or missing '/' is rejected.
	 */
	private void setActionAndType(String event) throws InvalidEventException {
		int splitIndex = event.indexOf("/");
		if (splitIndex <= 0) {
			throw new InvalidEventException("An event body must be a 'type/name' combinaison, [" + event + "] is invalid");
		}
		type = EventType.fromString(event.substring(0, splitIndex));
		action = event.substring(splitIndex + 1);
	}

	// Internal reserved utils

	public String getCallbackName() {
		return parameters.get("_callback");
	}

	/**
	 * ModelWebView.sendChainCallback fires this value as a new event when it is present.
	 */
	public String getChainEvent() {
		return parameters.get("_chain");
	}

	/**
	 * The action becomes the Intent action, and each parameter becomes a String extra under the
	 * same key.
	 */
	public Intent toIntent() {
		Intent intent = new Intent(action);

		for (String key : parameters.keySet()) {
			intent.putExtra(key, parameters.get(key));
		}

		return intent;
	}
}
