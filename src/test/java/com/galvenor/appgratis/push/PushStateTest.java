/*
 * Traces PushState.getState as the settings change. Sound is bit 1 and vibrate is bit 2, as 7 to 6
 * and 6 to 4 show, and turning sound back on gives 5. With notifications off the state is 0
 * whatever the other settings, and areNotificationsEnabled is false.
 */
package com.galvenor.appgratis.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvenor.appgratis.AppGratis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushStateTest {

	@Test
	public void stateBitsFollowTheSettings() {
		assertEquals(7, PushState.getState());
		AppGratis.parameters.set("settings.push.sound", "false", false);
		assertEquals(6, PushState.getState());
		AppGratis.parameters.set("settings.push.vibrate", "false", false);
		assertEquals(4, PushState.getState());
		AppGratis.parameters.set("settings.push.sound", "true", false);
		assertEquals(5, PushState.getState());
		AppGratis.parameters.set("settings.push.notification", "false", false);
		assertEquals(0, PushState.getState());
		assertFalse(PushState.areNotificationsEnabled());
	}
}
