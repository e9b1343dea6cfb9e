/*
 * Covers two parts of the webservice layer. One is the rule by which InitWebservice accepts a JSON
 * response. The other is how GenericWebservice sends its query under each value of the
 * webservice.generic.cryptor parameter. The second test sends real requests to the backend server
 * and reads back the parameters it received.
 */
package com.galvenor.appgratis.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.core.security.Cipher;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGratisWebserviceTest {

	@Test
	public void responseNeedsABodyAndAValidHeaderStatus() throws Exception {
		InitWebservice init = InitWebservice.create(RuntimeEnvironment.getApplication());
		// Accepted: a header with status 200 and a body, or a body with no header at all, even
		// when the body is an array.
		assertTrue(init.checkWSResponse(new JSONObject("{\"header\":{\"status\":200,\"code\":0},\"body\":{}}")));
		assertTrue(init.checkWSResponse(new JSONObject("{\"body\":[]}")));
		// Rejected: a non-200 status, a missing body, a JSON null body, and a null response.
		assertFalse(init.checkWSResponse(new JSONObject("{\"header\":{\"status\":500},\"body\":{}}")));
		assertFalse(init.checkWSResponse(new JSONObject("{\"header\":{\"status\":200}}")));
		assertFalse(init.checkWSResponse(new JSONObject("{\"header\":{\"status\":200},\"body\":null}")));
		assertFalse(init.checkWSResponse(null));
	}

	@Test
	public void cipherModeEncryptsTheQueryWhileNoneOrAnUnknownModeLeavesItClear() throws Exception {
		AppRun run = new AppRun();
		try {
			// In mode 1 the server sees only the id from the URL and one parameter p that holds
			// the encrypted query.
			AppGratis.parameters.set("webservice.generic.cryptor", "1", false);
			request(run, "http://127.0.0.1:8365/pushcallback?id=1");
			Map<String, String> ciphered = run.server.received("/pushcallback").get(0);
			assertEquals("[id, p]", ciphered.keySet().toString());
			// Decrypting p with the class's key must give back a query that carries bid set to the
			// package name.
			assertTrue(new Cipher(AppGratisWebservice.CIPHER_KEY).decrypt(ciphered.get("p")).contains("bid=" + run.app.getPackageName()));

			// Mode 0 and the unknown mode 7 both send bid in clear; indexes 1 and 2 of received()
			// are read as the second and third requests.
			AppGratis.parameters.set("webservice.generic.cryptor", "0", false);
			request(run, "http://127.0.0.1:8365/pushcallback?id=2");
			AppGratis.parameters.set("webservice.generic.cryptor", "7", false);
			request(run, "http://127.0.0.1:8365/pushcallback?id=3");
			assertEquals(run.app.getPackageName(), run.server.received("/pushcallback").get(1).get("bid"));
			assertEquals(run.app.getPackageName(), run.server.received("/pushcallback").get(2).get("bid"));
		} finally {
			run.stop();
		}
	}

	private static void request(AppRun run, String url) throws Exception {
		// Only a non-null result is required, so the test checks that the request completed, not
		// what it returned.
		assertTrue(new GenericWebservice(run.app, url, true, false).executeRequest() != null);
	}
}
