package com.batch.android.e;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Batch's parameters: a value set and saved outlives the process through the key/value store, one
 * only cached does not, and removing a value brings the built-in default back.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchParametersTest {

	@Test
	public void savedValuesPersistCachedOnesDoNotAndRemovalRestoresDefaults() {
		Application app = RuntimeEnvironment.getApplication();
		v parameters = v.a(app);
		assertEquals("10000", parameters.a("tracker.delay.initial"));
		parameters.a("tracker.delay.initial", "500", true);
		parameters.a("ws.tracker.retry", "3", false);
		parameters.a("app.custom.flag", "", true);
		assertEquals("3", parameters.a("ws.tracker.retry"));
		assertEquals("fallback", parameters.a("app.custom.flag", "fallback"));

		v.a();
		parameters = v.a(app);
		assertEquals("500", parameters.a("tracker.delay.initial"));
		assertEquals("0", parameters.a("ws.tracker.retry"));

		parameters.b("tracker.delay.initial");
		assertEquals("10000", parameters.a("tracker.delay.initial"));
		v.a();
		assertEquals("10000", v.a(app).a("tracker.delay.initial"));
	}
}
