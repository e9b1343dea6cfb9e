/*
 * Checks that splitting with a regex separator and a maximum part count keeps the rest joined, and
 * how an event holder derives its title.
 */
package com.galvenor.appgratis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvenor.appgratis.core.events.EventHolder;

import org.junit.Test;

public class ListHelperTest {

	@Test
	public void extraPartsStayJoinedWithTheirSeparator() {
		// With at most two parts, every piece after the first stays in the second one, colons
		// included.
		assertEquals("[a, b:c:d]", ListHelper.getListWithSeparator("a:b:c:d", ":", 2).toString());
		// The dot is escaped because the separator is a regular expression; a limit of 3 above two
		// pieces just returns them.
		assertEquals("[a, b]", ListHelper.getListWithSeparator("a.b", "\\.", 3).toString());
		assertEquals("[a, b.c]", ListHelper.getListWithSeparator("a.b.c", "\\.", 2).toString());
		// Empty input gives null, not an empty list.
		assertNull(ListHelper.getListWithSeparator("", ":", 2));
		EventHolder event = new EventHolder("reachability.connection.status.changed");
		// Here the title keeps the last two dot-separated segments of the name.
		assertEquals("status.changed", event.getTitle());
		assertEquals("reachability.connection.status.changed", event.getDescription());
	}
}
