/*
 * Turns vertical drags on a handle view into resize steps for an input view. Each move event's
 * change in screen Y is passed to the listener as a height increase. When the view grows upwards,
 * the POI shard's root scroll view is scrolled by the amount the listener returns. destroy
 * detaches the touch listener.
 */
package net.fennetro.android.ui.inputview.util;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.shard.poi.PoiShard;

public class DragResizeHandler {
	public static interface OnDragResizeListener {
		public int onResize(int heightIncrease);
		public void onResizeFinished();
	}
	
	/**
	 * Held weakly so this handler does not keep the handle view alive; destroy only detaches the
	 * listener if the view still exists.
	 */
	private WeakReference<View> dragHandle;
	
	public DragResizeHandler(final OnDragResizeListener listener, final PoiShard poiShard, final InputViewBase ivb, View dragHandle, final boolean enlargeUpwards) {
		this.dragHandle = new WeakReference<View>(dragHandle);
		dragHandle.setOnTouchListener(new View.OnTouchListener() {
			// Raw Y of the previous event in screen coordinates, so values do not depend on where
			// the handle currently sits.
			private float lastTouchY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Stops the input view's ancestors from intercepting the rest of this gesture,
					// so the drag is not taken over as a scroll.
					ivb.getParent().requestDisallowInterceptTouchEvent(true);
					
					lastTouchY = event.getRawY();
					
					return true;
				case MotionEvent.ACTION_UP:
					// Allows interception again once the finger lifts, then reports the end of the
					// resize.
					ivb.getParent().requestDisallowInterceptTouchEvent(false);
					listener.onResizeFinished();
					return true;
				// Moving the finger up gives a positive increase: from raw Y 500 to 480 the
				// increase is +20, and from 480 to 490 it is -10.
				case MotionEvent.ACTION_MOVE: {
					// Height change since the last touch event
					int heightIncrease = (int)(lastTouchY - event.getRawY());
					lastTouchY = event.getRawY();
					
					// Do nothing when there was no change
					if (heightIncrease != 0) {
						int heightScrollUpOrOffset = listener.onResize(heightIncrease);
						// A positive return value is treated as the amount by which content should
						// scroll so that upward growth stays in view.
						if (heightScrollUpOrOffset > 0) {
							if (enlargeUpwards)
								poiShard.getRootScrollView().scrollBy(0, heightScrollUpOrOffset);
						}
					}
				}
					return true;
				}
				// Other actions are not consumed, and onResizeFinished is not called for them.
				return false;
			}
			
		});
	}
	
	public void destroy() {
		View dragHandle = this.dragHandle.get();
		if (dragHandle != null)
			dragHandle.setOnTouchListener(null);
	}
}
