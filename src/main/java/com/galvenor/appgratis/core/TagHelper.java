package com.galvenor.appgratis.core;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * TagHelper flattens a JSONObject into tags and replaces tags in a string.
 */
public class TagHelper {
	private static String TAG_PATTERN = "\\%\\{([^}]*)\\}";

	/**
	 * Replaces tags with values
	 *
	 * Example : 
	 * <pre>
	 * {@code
	 * JSONObject res = new JSONObject("{\"tag1\": {\"x\":\"10\"}, \"tag2\":\"value2\"}");
	 * Map<String, String> tags = new HashMap<String, String>();
	 * TagHelper.flatten(res, tags);
	 * // tags = { "%{x}":"10", "%{tag2}":"value2" }
	 * String result = TagHelper.replaceTagsWithJSON(content, tags);
	 * }
	 * </pre>
	 *
	 * @param content    content where %{...} place holders exist.
	 * @param tags       flat map of tags, for example: tag:{x:{y:test}} gives {"%{y}":"test"}
	 *
	 * @return Given content with replaced tags, remaining tags removed
	 */
	public static String replaceTagsWithJSON(String content, Map<String, String> tags) {
		String resultContent;

		resultContent = content;

		// Replacement is literal, not regex, and follows map iteration order, so a value that
		// contains another tag may or may not be replaced in turn. Every value must be non-null,
		// or replace throws.
		for (String tag : tags.keySet()) {
			resultContent = resultContent.replace(tag, tags.get(tag));
		}

		//clean unreplaced tags
		if (Pattern.compile(TAG_PATTERN).matcher(resultContent).find()) {
			Logger.warning("Unreplaced data for a %{tag} in: " + resultContent);
		}

		// Any tag left without a value is removed from the content.
		resultContent = resultContent.replaceAll(TAG_PATTERN, "");

		return resultContent;
	}

	/**
	 * Flatten a json object
	 *
	 * Remove groups in a json object.
	 * For example : tag:{x:{y:test}}" gives "%{y}":"test"
	 * For example : {tag1: {x:"10", y:"20"}, tag2: test} gives {%{x}: 10, %{y}:20, %{tag2}: test}
	 *
	 * @param dict (JSONObject - r) object to flatten
	 *
	 * @param result (Map<String, String> - w) Flatten result
	 */
	public static void flatten(JSONObject dict, Map<String, String> result) {
		//for each key:
		// is value a string
		//  => yes: flat
		//  => no : (recursive) flat
		@SuppressWarnings("unchecked")
		Iterator<String> keyIter = dict.keys();

		// Nested keys lose their path, so the same key at two depths maps to one tag and the last
		// one visited wins; JSONObject key order is unspecified.
		while (keyIter.hasNext()) {
			try {
				String key;

				key = keyIter.next();

				// Any non-string value is treated as an object. Numbers, booleans, arrays and
				// nulls make getJSONObject throw and are skipped by the catch below.
				if (!dict.get(key).getClass().equals(String.class)) {
					//by default, transform all struncture to flat structure.
					flatten(dict.getJSONObject(key), result);
				} else {
					result.put("%{" + key + "}", dict.getString(key));
				}
			} catch (Exception e) {
				//values that are neither strings nor objects are skipped
			}
		}
	}
}
