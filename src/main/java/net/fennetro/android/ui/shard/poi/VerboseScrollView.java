/*
 * A ScrollView subclass that forwards each scroll position change to at most one listener, the one
 * last passed to setScrollViewListener; passing null stops the forwarding.
 */
package net.fennetro.android.ui.shard.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports scroll position changes to a {@link ScrollViewListener}.
 */
public class VerboseScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public VerboseScrollView(Context context) {
		super(context);
	}

	public VerboseScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerboseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * The superclass handler runs first; the listener then gets the new and old offsets, and
	 * nothing is forwarded while no listener is set.
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

}
