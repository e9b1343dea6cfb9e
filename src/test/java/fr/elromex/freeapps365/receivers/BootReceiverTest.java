/*
 * Sends the system boot broadcast to the app and runs the main looper. It then checks that exactly
 * one application.boot.eventreceived broadcast reached a receiver on the app's broadcast manager,
 * and that EventCenter counted that event once.
 */
package fr.elromex.freeapps365.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.events.EventCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's boot broadcast is relayed inside the app as the application.boot.eventreceived event.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootIsRelayedAsAnAppEvent() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> relayed = new ArrayList<String>();
		AppGratisBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				relayed.add(intent.getAction());
			}
		}, new IntentFilter("application.boot.eventreceived"));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Under Robolectric, broadcasts are queued on the main looper, so it is idled before
		// counting.
		shadowOf(Looper.getMainLooper()).idle();

		// A count of more than one on either side would mean the boot was handled twice.
		assertEquals(1, relayed.size());
		assertEquals(1, EventCenter.getInstance(app).countForEvent("application.boot.eventreceived"));
	}
}
