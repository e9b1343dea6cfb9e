/*
 * Starts the app, taps the refresh menu item twice, and checks the event counters kept in memory.
 * It then waits until the same count reaches the serialized event file. Last, it evaluates
 * condition strings that query those counters and parameters. The checks include cases where the
 * string is not a true/false value, names a missing key, or is malformed.
 */
package com.galvenor.appgratis.core.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.io.ObjectInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

	@Test
	public void tapsAreCountedStoredAndSeenByConditions() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			shadowOf(run.main.get()).clickMenuItem(R.id.refresh);
			shadowOf(run.main.get()).clickMenuItem(R.id.refresh);

			EventCenter center = EventCenter.getInstance(run.app);
			// The open event is counted once for the single start.
			assertEquals(1, center.countForEvent("system.application.opened"));
			assertEquals(2, center.countForEvent("application.refreshbutton.clicked"));
			// After two taps the daily count is expected to be 1, so it does not follow the total
			// count of 2.
			assertEquals(1, center.dailyCountForEvent("application.refreshbutton.clicked"));
			assertFalse(center.hasEvent("selectedofferchanged"));
			// The count on disk can lag the one in memory, so the file is polled for up to 30
			// seconds rather than read once.
			run.waitUntil(() -> storedCount(run.app, "application.refreshbutton.clicked") == 2, 30000);

			ConditionExecutor conditions = ConditionExecutor.getInstance(run.app);
			String refresh = "'application.refreshbutton.clicked'";
			assertTrue(conditions.resolve("C.countForEvent(" + refresh + ") == 2 and C.hasEvent(" + refresh + ")"));
			// The taps happened just now, so neither the one-hour check nor the calendar-day check
			// has passed yet.
			assertFalse(conditions.resolve("C.eventPassedTime(" + refresh + ", 3600) or C.eventPassedCallendar(" + refresh + ", 'D')"));
			// An event that was never sent is not treated as having passed any period.
			assertFalse(conditions.resolve("C.eventPassedCallendar('never.sent.event', 's')"));
			assertTrue(conditions.resolve("P.get('scenario.timeout') > 4 and P.get('no.such.key') == null and M.getNumberOfModels() > 0"));
			assertTrue(conditions.resolve("'TRUE'"));
			// A quoted string other than 'TRUE', a null parameter value and an expression cut off
			// after the operator all resolve to false.
			assertFalse(conditions.resolve("'yes'") || conditions.resolve("P.get('no.such.key')") || conditions.resolve("C.countForEvent(" + refresh + ") =="));
			// This only becomes true once a second boundary has gone by since the last tap, so it
			// is polled rather than asserted.
			run.waitUntil(() -> conditions.resolve("C.eventPassedCallendar(" + refresh + ", 's')"), 30000);
		} finally {
			run.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static int storedCount(Context context, String event) {
		// Each file name is tried in turn, and the count comes from the first map that holds the
		// event. A missing file or a failed read is ignored and the next name is tried. The result
		// is 0 when neither file holds the event.
		for (String name : new String[] { "events.json", "alternative_events.json" }) {
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
				Event stored = ((Map<String, Event>) in.readObject()).get(event);
				if (stored != null) {
					return stored.count;
				}
			} catch (Exception notWrittenYet) {
			}
		}
		return 0;
	}
}
