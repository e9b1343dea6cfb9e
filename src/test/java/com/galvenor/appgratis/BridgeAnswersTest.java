/*
 * Sends bridge commands from the offer page and reads each reply from the last javascript URL the
 * page loaded. That URL is an AppGratis.fire call named by the command's _callback value.
 * Properties, locale, uid values, the pasteboard and installed packages are covered.
 */
package com.galvenor.appgratis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeAnswersTest {

	@Test
	public void propertiesUidPasteboardAndPackagesAnswerThePage() throws Exception {
		AppRun run = new AppRun();
		try {
			ModelWebView page = run.start().offerPage();
			run.send(page, "properties/set?key=page.note&value=a%20b%2Bc&save=true");
			// Keys answer in the order asked, and an unknown key answers null. The value set above
			// comes back decoded, with %20 as a space and %2B as a plus.
			run.send(page, "properties/get?keys=page.note,webview.console.protocol,osv,no.such.key&_callback=cb1");
			assertEquals("cb1', {\"page.note\":\"a b+c\",\"webview.console.protocol\":\"appgratis:\",\"osv\":\"15\",\"no.such.key\":null})", answer(page));
			run.send(page, "properties/getlocale?_callback=cb2");
			// Forward slashes are escaped in the JSON reply, so a zone such as Europe/Paris is
			// expected as Europe\/Paris.
			assertEquals("cb2', {\"language\":\"en\",\"region\":\"US\",\"timezone\":\"" + TimeZone.getDefault().getID().replace("/", "\\/") + "\"})", answer(page));
			run.send(page, "properties/setuid?key=104&value=me%40example.com");
			// uid 303 is expected to answer with the value given to credential/optin.
			run.send(page, "credential/optin?value=ON");
			run.send(page, "properties/getuid?keys=104,303&_callback=cb3");
			assertEquals("cb3', {\"104\":\"me@example.com\",\"303\":\"ON\"})", answer(page));

			run.send(page, "pasteboard/set?value=it%27s%20%22code%22%0A%3C%2Fscript%3E");
			run.send(page, "pasteboard/get?_callback=cb4");
			// Double quotes and the newline are backslash-escaped and the slash of </script>
			// becomes \/, while the single quote is left as is.
			assertEquals("cb4', \"it's \\\"code\\\"\\n<\\/script>\")", answer(page));
			run.send(page, "package/isInstalled?package=fr.elromex.freeapps365.activities&_callback=cb5");
			assertEquals("cb5', true)", answer(page));
			run.send(page, "package/isInstalled?package=com.example.absent&_callback=cb6");
			assertEquals("cb6', false)", answer(page));
			run.send(page, "package/listInstalled?_callback=cb7");
			assertTrue(answer(page).matches("cb7', \\[.*\"bundle\":\"fr.elromex.freeapps365.activities\".*\\]\\)"));
		} finally {
			run.stop();
		}
	}

	/**
	 * Drops the fire-call prefix, leaving the callback name, its closing quote and the argument
	 * with the closing parenthesis. It fails with the URL as message when the page loaded anything
	 * else.
	 */
	private static String answer(ModelWebView page) {
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:AppGratis.fire('"));
		return url.substring("javascript:AppGratis.fire('".length());
	}
}
