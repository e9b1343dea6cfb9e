/*
 * Stand-in for Google Play services' analytics HitBuilders
 * (com.google.android.gms.analytics.HitBuilders), written from the calls the app makes; not the real
 * library. Each builder builds a map of what was set.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits sent to a {@link Tracker}. Every built map has the field "hitType" ("event",
 * "appview" or "timing") and one field per value set, named after the setter: "category",
 * "action", "label", "value" and "variable". Setting null removes the field.
 */
public final class HitBuilders {

	private static final String FIELD_HIT_TYPE = "hitType";

	private static final String FIELD_CATEGORY = "category";

	private static final String FIELD_ACTION = "action";

	private static final String FIELD_LABEL = "label";

	private static final String FIELD_VALUE = "value";

	private static final String FIELD_VARIABLE = "variable";

	private HitBuilders() {
	}

	private static void put(Map<String, String> fields, String name, String value) {
		if (value == null) {
			fields.remove(name);
		}
		else {
			fields.put(name, value);
		}
	}

	/**
	 * Builds an event hit.
	 */
	public static class EventBuilder {

		private final Map<String, String> fields = new HashMap<String, String>();

		public EventBuilder() {
			fields.put(FIELD_HIT_TYPE, "event");
		}

		/**
		 * @param category
		 *            The event category
		 * @return This builder
		 */
		public EventBuilder setCategory(String category) {
			put(fields, FIELD_CATEGORY, category);
			return this;
		}

		/**
		 * @param action
		 *            The event action
		 * @return This builder
		 */
		public EventBuilder setAction(String action) {
			put(fields, FIELD_ACTION, action);
			return this;
		}

		/**
		 * @param label
		 *            The event label
		 * @return This builder
		 */
		public EventBuilder setLabel(String label) {
			put(fields, FIELD_LABEL, label);
			return this;
		}

		/**
		 * @param value
		 *            The event value
		 * @return This builder
		 */
		public EventBuilder setValue(long value) {
			put(fields, FIELD_VALUE, String.valueOf(value));
			return this;
		}

		/**
		 * @return A new map of the fields set
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	/**
	 * Builds a screen view hit. The screen name comes from the tracker when the hit is sent.
	 */
	public static class AppViewBuilder {

		private final Map<String, String> fields = new HashMap<String, String>();

		public AppViewBuilder() {
			fields.put(FIELD_HIT_TYPE, "appview");
		}

		/**
		 * @return A new map of the fields set
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	/**
	 * Builds a timing hit.
	 */
	public static class TimingBuilder {

		private final Map<String, String> fields = new HashMap<String, String>();

		public TimingBuilder() {
			fields.put(FIELD_HIT_TYPE, "timing");
		}

		/**
		 * @param category
		 *            The timing category
		 * @return This builder
		 */
		public TimingBuilder setCategory(String category) {
			put(fields, FIELD_CATEGORY, category);
			return this;
		}

		/**
		 * @param value
		 *            The timing interval, in milliseconds
		 * @return This builder
		 */
		public TimingBuilder setValue(long value) {
			put(fields, FIELD_VALUE, String.valueOf(value));
			return this;
		}

		/**
		 * @param variable
		 *            The timing name
		 * @return This builder
		 */
		public TimingBuilder setVariable(String variable) {
			put(fields, FIELD_VARIABLE, variable);
			return this;
		}

		/**
		 * @param label
		 *            The timing label
		 * @return This builder
		 */
		public TimingBuilder setLabel(String label) {
			put(fields, FIELD_LABEL, label);
			return this;
		}

		/**
		 * @return A new map of the fields set
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}
}
