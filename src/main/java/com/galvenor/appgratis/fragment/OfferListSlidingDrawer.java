/*
 * A SlidingDrawer that broadcasts its handle position locally as SLIDER_DRAG_ACTION with a height
 * extra, so other views can follow the drag. Handled touches and the close callback send the
 * handle's current top, and the open callback sends 0. This class takes over the base class's open
 * and close listeners. The public setters store the caller's listeners, which run after the
 * broadcast.
 */
package com.galvenor.appgratis.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

public class OfferListSlidingDrawer extends SlidingDrawer {
	/**
	 * True once a touch starting at or below the handle's top begins while the drawer is closed;
	 * opening or closing clears it.
	 */
	private boolean isMovingUp = false;
	private Intent intent;
	private LocalBroadcastManager localBroadcastManager;
	
	private SlidingDrawer.OnDrawerOpenListener	onDrawerOpenListener;
	private SlidingDrawer.OnDrawerCloseListener	onDrawerCloseListener;

	public OfferListSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		intent = new Intent(OfferListFragment.SLIDER_DRAG_ACTION);
		localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		super.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				isMovingUp = false;
				triggerDragEvent(0);
				if (onDrawerOpenListener != null) {
					onDrawerOpenListener.onDrawerOpened();
				}
			}
		});
		
		super.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				isMovingUp = false;
				triggerDragEvent(getHandle().getTop());
				if (onDrawerCloseListener != null) {
					onDrawerCloseListener.onDrawerClosed();
				}
			}
		});	
	}

	public OfferListSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isOpened() || (isMovingUp && isMoving())) {
			if(isOpened()) {
				isMovingUp = false;
			}
		} else if(event.getY() < getHandle().getTop()) {
			return false;
		} else {
			isMovingUp = true;
		}
		
		triggerDragEvent(getHandle().getTop());

		return super.onTouchEvent(event);
	}

	@Override
	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		this.onDrawerOpenListener = onDrawerOpenListener;
	}

	@Override
	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		this.onDrawerCloseListener = onDrawerCloseListener;
	}
	
	/**
	 * The same Intent object is reused, and its height extra is overwritten on each send.
	 */
	private void triggerDragEvent(int height) {
		intent.putExtra("height", height);
		localBroadcastManager.sendBroadcast(intent);
	}
}
