/*
 * Checks TTL's next alive date for each unit letter from one fixed local time, with the default
 * locale set to France so that weeks start on Monday, then checks that malformed strings are
 * rejected.
 */
package com.galvenor.appgratis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class TTLTest {

	@Test
	public void calendarUnitsStartTheNextSlot() {
		Locale device = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			// With the extra 250 ms, s must land on the next full second, 18:30:16, rather than
			// adding one second to 18:30:15.250.
			long wednesday = at(2019, 4, 15, 18, 30, 15) + 250;
			assertEquals(at(2019, 4, 15, 18, 30, 16), next("s", wednesday));
			assertEquals(at(2019, 4, 15, 18, 31, 0), next("m", wednesday));
			assertEquals(at(2019, 4, 15, 19, 0, 0), next("h", wednesday));
			assertEquals(at(2019, 4, 16, 0, 0, 0), next("D", wednesday));
			// The start is a Wednesday, and W goes to the following Monday at midnight; a Sunday
			// at 23:00 goes to that same Monday.
			assertEquals(at(2019, 4, 20, 0, 0, 0), next("W", wednesday));
			assertEquals(at(2019, 4, 20, 0, 0, 0), next("W", at(2019, 4, 19, 23, 0, 0)));
			assertEquals(at(2019, 5, 1, 0, 0, 0), next("M", wednesday));
			assertEquals(at(2020, 0, 1, 0, 0, 0), next("Y", wednesday));
			// A plain number, with its spaces trimmed, is a duration in milliseconds added to the
			// start.
			assertEquals(wednesday + 1500, next(" 1500 ", wednesday));
		} finally {
			// Restores the device locale even if an assertion fails, so later tests run with it.
			Locale.setDefault(device);
		}
		// A lowercase d, a count with a unit, a negative number and an empty string must each
		// throw IllegalArgumentException.
		for (String wrong : new String[] { "d", "2h", "-5", "" }) {
			try {
				new TTL(wrong);
				fail(wrong);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	private static long next(String ttl, long from) {
		return new TTL(ttl).getNextAliveDate(from).getTime();
	}

	/** Local time; month 4 is May. */
	private static long at(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
	}
}
