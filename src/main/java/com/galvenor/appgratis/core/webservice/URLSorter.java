/*
 * Orders the GET parameter keys of a request by a pattern list, where "*" asks that keys not named
 * in the pattern be appended after the named ones.
 */
package com.galvenor.appgratis.core.webservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URLSorter {

	private List<String> pattern;

	public URLSorter() {
		pattern = new ArrayList<String>();
	}

	public URLSorter(String commaSeparatedPattern) {
		pattern = new ArrayList<String>();

		if (commaSeparatedPattern != null && commaSeparatedPattern.length() > 0) {
			// Items are not trimmed, so "a, b" holds " b", which matches no key named "b".
			pattern.addAll(Arrays.asList(commaSeparatedPattern.split(",")));
		}
	}

	public URLSorter(List<String> pattern) {
		this.pattern = new ArrayList<String>();

		if (pattern != null) {
			this.pattern.addAll(pattern);
		}
	}

	/**
	 * With pattern "b,*,a" and keys a, b, c the result is [b, a, c]: named keys in pattern order,
	 * then leftovers in HashSet order wherever "*" sits. Without "*", unnamed keys are dropped; an
	 * empty pattern returns every key.
	 */
	public List<String> getKeysOrdered(Map<String, ?> getParameters) {
		if (pattern == null || pattern.size() == 0) {
			return new ArrayList<String>(getParameters.keySet());
		}

		Set<String> keySet = new HashSet<String>(getParameters.keySet());
		List<String> result = new ArrayList<String>();

		boolean shouldAddOthers = false;

		for (String key : pattern) {
			
			if (key.equals("*")) {
				shouldAddOthers = true;
			} else if (keySet.contains(key)) {
				result.add(key);
				keySet.remove(key);
			}
		}

		if (shouldAddOthers) {
			for (String key : keySet) {
				result.add(key);
			}
		}

		return result;
	}

}
