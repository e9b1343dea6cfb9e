/*
 * Checks how parameter settings shape a request. A name in the property fields parameter puts that
 * parameter's value into the query string of a GET request. A name in the postproperty fields
 * parameter switches the request to POST and sends the value in the body instead. A local test
 * server records what it receives. The last check sets the retry count to 3 and sends a request to
 * an unknown path. It expects null back, and the server sees exactly three requests.
 */
package com.galvenor.appgratis.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.webservice.GenericWebservice;

import fr.elromex.freeapps365.activities.AppRun;

import java.net.HttpURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebserviceTest {

	@Test
	public void propertyFieldsGoInTheQueryAndPostPropertyFieldsMakeThePostBody() throws Exception {
		AppRun run = new AppRun();
		try {
			String url = "http://127.0.0.1:8365/pushcallback?id=1";
			// The value expected for this listed name is offers-1.0, as the assertion below shows.
			AppGratis.parameters.set("webservice.generic.property.fields", "application.model.default", false);
			HttpURLConnection get = new GenericWebservice(run.app, url, true, false).buildConnection();
			assertEquals("GET", get.getRequestMethod());
			assertTrue(get.getURL().getQuery().contains("application.model.default=offers-1.0"));

			// Removing the query setting keeps the next request from also putting the value in the
			// query.
			AppGratis.parameters.remove("webservice.generic.property.fields");
			AppGratis.parameters.set("webservice.generic.postproperty.fields", "application.model.default", false);
			HttpURLConnection post = new GenericWebservice(run.app, url, true, false).buildConnection();
			assertEquals("POST", post.getRequestMethod());
			assertFalse(post.getURL().getQuery().contains("application.model.default"));
			// Reading the response code sends the request, which must happen before the server can
			// have recorded the body.
			assertEquals(200, post.getResponseCode());
			assertEquals("offers-1.0", run.server.received("/pushcallback").get(0).get("application.model.default"));

			AppGratis.parameters.set("webservice.defaultRetryNumber", "3", false);
			assertNull(new GenericWebservice(run.app, "http://127.0.0.1:8365/no-such-service", true, false).executeRequest());
			// Three requests for a retry count of 3 means the count is the total number of
			// attempts, not extra ones.
			assertEquals(3, run.server.received("/no-such-service").size());
		} finally {
			run.stop();
		}
	}
}
