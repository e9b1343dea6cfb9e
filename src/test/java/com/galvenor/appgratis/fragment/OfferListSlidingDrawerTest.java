/*
 * Sends touch events straight to the drawer, each with the current uptime as both down and event
 * time. The handle is pressed just inside its top, dragged to a third and then half of the list
 * height, and released near the bottom. The mask height must lie between its open and closed
 * values during the drag. After release the drawer must be closed with the mask at list height
 * minus handle top minus 10. A tap on the handle must reopen it and restore list height minus 10.
 */
package com.galvenor.appgratis.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dragging the offer list down and tapping its handle: the mask under the offer page follows the list,
 * so the page grows while the list goes down and shrinks back when it is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferListSlidingDrawerTest {

	@Test
	public void maskUnderThePageFollowsTheDraggedList() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			OfferListSlidingDrawer drawer = (OfferListSlidingDrawer) run.main.get().findViewById(R.id.offerListSlider);
			View mask = run.main.get().findViewById(R.id.offerListMask);
			View handle = drawer.getHandle();
			// getDimension returns pixels as a float; the cast truncates to whole pixels.
			int listHeight = (int) run.app.getResources().getDimension(R.dimen.Main_listFragmentHeight);
			assertTrue(drawer.isOpened());
			assertEquals(listHeight - 10, mask.getLayoutParams().height);

			float x = handle.getWidth() / 2f;
			// Pressing 5 pixels below the handle's top keeps the touch inside the handle so the
			// drag is taken.
			touch(drawer, MotionEvent.ACTION_DOWN, x, handle.getTop() + 5);
			touch(drawer, MotionEvent.ACTION_MOVE, x, listHeight / 3);
			touch(drawer, MotionEvent.ACTION_MOVE, x, listHeight / 2);
			// Idling lets the mask layout catch up with the moves before its height is read.
			run.idle(100);
			int dragged = mask.getLayoutParams().height;
			assertTrue(dragged < listHeight - 10 && dragged > handle.getHeight() - 10);
			touch(drawer, MotionEvent.ACTION_UP, x, listHeight - 20);
			// A full second lets the closing animation finish before the state is checked.
			run.idle(1000);
			assertFalse(drawer.isOpened());
			assertEquals(listHeight - handle.getTop() - 10, mask.getLayoutParams().height);

			touch(drawer, MotionEvent.ACTION_DOWN, x, handle.getTop() + 5);
			// Down and up at the same point form a tap, which is expected to open the closed
			// drawer.
			touch(drawer, MotionEvent.ACTION_UP, x, handle.getTop() + 5);
			run.idle(1000);
			assertTrue(drawer.isOpened());
			assertEquals(listHeight - 10, mask.getLayoutParams().height);
		} finally {
			run.stop();
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A meta state of 0 means no modifier keys are held.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
