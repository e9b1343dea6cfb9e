/*
 * Parses "type/action?query" command strings. Parameters are percent-decoded, with '+' read as a
 * space. The reserved _callback and _chain parameters are read through their own getters, and a
 * parameter without '=' gives "". The type is matched without regard to case, and the action keeps
 * any further slashes. An unknown or empty type, a missing slash, a bad escape or null must raise
 * InvalidEventException.
 */
package com.galvenor.appgratis.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvenor.appgratis.core.webview.ModelWebviewEvent.EventType;

import java.util.Locale;

import org.junit.Test;

public class ModelWebviewEventTest {

	@Test
	public void commandsParseWithDecodedParametersWhateverTheDeviceLocale() throws Exception {
		Locale device = Locale.getDefault();
		// Under Turkish rules, upper-casing "i" gives a dotted capital I, so "ui" or "Tracking"
		// would not match the enum names if the default locale were used.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			ModelWebviewEvent event = new ModelWebviewEvent("ui/settitle?title=caf%C3%A9+%2B%201%25&_callback=cb4&_chain=next&flag");
			assertEquals(EventType.UI, event.type);
			assertEquals("settitle", event.action);
			// "%2B" decodes to '+', "%20" and '+' both to a space, and "%25" to '%'.
			assertEquals("café + 1%", event.getParameter("title"));
			assertEquals("cb4", event.getCallbackName());
			assertEquals("next", event.getChainEvent());
			assertEquals("", event.getParameter("flag"));
			assertEquals(EventType.TRACKING, new ModelWebviewEvent("Tracking/event").type);
			assertEquals("a/b", new ModelWebviewEvent("action/a/b").action);
		} finally {
			// Restored in finally so later tests in the same JVM keep the original locale.
			Locale.setDefault(device);
		}
		for (String wrong : new String[] { "nope/x", "/ready", "ready", "ui/x?a=%zz", null }) {
			try {
				new ModelWebviewEvent(wrong);
				fail(wrong);
			} catch (ModelWebviewEvent.InvalidEventException expected) {
			}
		}
	}
}
