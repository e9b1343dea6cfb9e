/*
 * Checks DataProvider's due logic and its device session. getValueForParameter with true gives a
 * value only while it is due; with false it gives the stored value regardless. The trace sets a
 * value, marks it sent, changes it, marks it sent again, and then applies a rule update that makes
 * the sent value due once more.
 */
package com.galvenor.appgratis.openmdi.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.openmdi.Storage;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The values OpenMDI sends are the stored ones that are due: never sent, changed since, or past the
 * TTL of their field rule since their last send. The device session id is made once and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	@Test
	public void onlyDueValuesAreGivenForSendingAndTheDeviceSessionIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataProvider data = DataProvider.getInstance(app);
		String deviceSession = data.getValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID, false);
		assertNotNull(deviceSession);
		// A fresh Storage over the same application reads the same device session after
		// checkDeviceSession, so that call keeps an existing id rather than making a new one.
		Storage reopened = new Storage(app);
		reopened.checkDeviceSession();
		assertEquals(deviceSession, reopened.getValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID));

		data.updateCollectionWithJSON(new JSONObject("{\"session\":\"s-1\",\"fields\":[{\"i\":104,\"t\":\"D\",\"s\":false,\"a\":true,\"r\":false}]}"));
		assertEquals("s-1", data.getValueForParameter(Parameter.UID_FIELD_SESSIONID, false));

		Parameter email = Parameter.UID_FIELD_EMAIL;
		data.setValueForParameter(email, "a@example.com");
		assertEquals("a@example.com", data.getValueForParameter(email, true));
		data.updateCollectionWithSentParameters(Arrays.asList(email));
		// Once marked sent, the value is no longer due, yet it stays stored.
		assertNull(data.getValueForParameter(email, true));
		assertEquals("a@example.com", data.getValueForParameter(email, false));
		data.setValueForParameter(email, "b@example.com");
		// A changed value is due again even though a send was just recorded.
		assertEquals("b@example.com", data.getValueForParameter(email, true));

		data.updateCollectionWithSentParameters(Arrays.asList(email));
		data.updateCollectionWithJSON(new JSONObject("{\"fields\":[{\"i\":104,\"t\":\"1\",\"s\":false,\"a\":true,\"r\":false}]}"));
		long end = System.currentTimeMillis() + 30000;
		// The value does not necessarily become due at once after the rule update, so this polls
		// every millisecond for up to 30000 ms.
		while (data.getValueForParameter(email, true) == null && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		assertEquals("b@example.com", data.getValueForParameter(email, true));
	}
}
