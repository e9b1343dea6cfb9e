package com.galvenor.appgratis.core;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alert texts of a model: its tags take the values of the data, and a tag left without one goes.
 */
@RunWith(RobolectricTestRunner.class)
public class TagHelperTest {

	@Test
	public void eachTagIsReplacedOrRemovedAlone() throws Exception {
		Map<String, String> tags = new HashMap<String, String>();
		TagHelper.flatten(new JSONObject("{\"offer\":{\"title\":\"Puzzle Harbor\"}}"), tags);
		assertEquals("Get Puzzle Harbor for  until  today", TagHelper.replaceTagsWithJSON("Get %{title} for %{price} until %{end} today", tags));
	}
}
