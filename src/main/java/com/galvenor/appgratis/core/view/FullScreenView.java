/*
 * A popup window that covers the anchor view plus an action bar strip above it; subclasses supply
 * its content through createView, which the constructor calls. show places the popup at the
 * anchor's screen position raised by actionBarHeight, and hide dismisses it.
 */
package com.galvenor.appgratis.core.view;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public abstract class FullScreenView extends PopupWindow implements PopupWindow.OnDismissListener {

	private final View anchorView;
	private final int screenWidth;
	private final int screenHeight;
	private final int actionBarHeight;

	public FullScreenView(Activity context, View anchorView, int actionBarHeight) {
		super(context);
		
		if(anchorView == null) {
			throw new NullPointerException("null anchorView");
		}
		
		this.actionBarHeight = actionBarHeight;
		this.anchorView = anchorView;

		setOutsideTouchable(true);
		setOnDismissListener(this);

		// The size is fixed here from the anchor's current size, so the anchor must already be
		// laid out; before layout getWidth and getHeight return 0.
		this.screenWidth = anchorView.getWidth();
		this.screenHeight = anchorView.getHeight() + actionBarHeight;

		setWidth(screenWidth);
		setHeight(screenHeight);

		// createView runs during this constructor, before a subclass's own field initialisers, so
		// it must not rely on subclass fields.
		setContentView(createView(context, anchorView));
	}

	public void show() {
		int[] locations = new int[2];
		anchorView.getLocationOnScreen(locations);

		int anchorViewX = locations[0];
		int anchorViewY = locations[1];

		// For an anchor at y=200 with actionBarHeight 56, the popup's top lands at y=144.
		showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorViewX,
				anchorViewY - actionBarHeight);

		new Handler().postDelayed(new Runnable() {
			public void run() {

			}
		}, anchorView.getResources().getInteger(android.R.integer.config_mediumAnimTime) * 2);
	}

	public void hide() {
		dismiss();
	}

	protected abstract View createView(Activity anchoredActivity, View anchorView);

	@Override
	public void onDismiss() {

	}
}
