/*
 * An action bar item made of a 48dp icon and, for priority zero or above, a menu row with icon and
 * text, so it can move to the overflow popup. Both views share the click listeners. setIsActive
 * refreshes the bar, and setOverlayView can wrap the icon together with a view stacked on top of
 * it.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.util.ScreenDpi;

public class ActionBarButton implements I_ActionBarItem {

	private LinearLayout menuLayout;
	private ImageView actionBarImage;
	private RelativeLayout actionBarLayout;
	private int priority;
	private String menuText;
	private boolean active = true;
	private ActionBar actionBar;

	public ActionBarButton(final ActionBar actionBar, int menuTextResId, int menuIconResId, int iconResId, int priority) {
		this.actionBar = actionBar;
		this.priority = priority;
		Context ctx = actionBar.getContext();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Negative priorities keep the item in the bar, so no menu row is built and getMenuView
		// returns null.
		if (priority >= 0) {
			menuLayout = (LinearLayout) inflater.inflate(R.layout.actionbar_menu_item_button, null);
			ImageView menuImage = (ImageView) menuLayout.findViewById(R.id.fennetro_actionbar_button_menu_icon);
			TextView menuTextView = (TextView) menuLayout.findViewById(R.id.fennetro_actionbar_button_menu_text);
			menuTextView.setText(ctx.getResources().getString(menuTextResId));
			menuImage.setImageResource(menuIconResId);

			menuLayout.setHapticFeedbackEnabled(true);
		}

		actionBarImage = new ImageView(ctx);
		actionBarImage.setImageResource(iconResId);
		actionBarImage.setLayoutParams(new LinearLayout.LayoutParams(ScreenDpi.dpToPixel(48), ScreenDpi.dpToPixel(48)));
		actionBarImage.setHapticFeedbackEnabled(true);
	}

	public void setActionBarDrawable(int drawableResId) {
		actionBarImage.setImageResource(drawableResId);
	}

	/**
	 * Sets an layout that is 'drawn' above the current ImageView
	 */
	public void setOverlayView(View overlay) {
		// The image is detached from any previous wrapper so it can be re-parented below.
		if (actionBarLayout != null) {
			actionBarLayout.removeView(actionBarImage);
		}
		if (overlay == null) {
			actionBarLayout = null;
			actionBar.refresh();
			return;
		}
		// The item is removed and later re-added at the same index so the bar refreshes with the
		// new wrapper. The removal's refresh also detaches the bare image from the bar before it
		// joins the wrapper.
		int currentIndex = actionBar.indexOf(this);
		if (currentIndex >= 0) {
			// this item is already present in the current actionbar
			actionBar.removeItem(this);
		}

		actionBarLayout = new RelativeLayout(actionBar.getContext());
		actionBarLayout.setLayoutParams(actionBarImage.getLayoutParams());
		actionBarLayout.addView(actionBarImage);
		// Added after the image, so the overlay draws above it.
		actionBarLayout.addView(overlay);
		// only add it back if it was already present in the list
		if (currentIndex >= 0) {
			actionBar.addItem(currentIndex, this);
		}
	}

	@Override
	public View getMenuView() {
		return menuLayout;
	}

	@Override
	public View getActionBarView() {
		if (actionBarLayout != null) return actionBarLayout;
		return actionBarImage;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public void setIsActive(boolean active) {
		this.active = active;
		actionBar.refresh();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * The menu row gets the same listener, so a tap acts alike whether the item sits in the bar or
	 * in the popup.
	 */
	public void setOnClickListener(View.OnClickListener clickListener) {
		actionBarImage.setOnClickListener(clickListener);
		if (menuLayout != null) {
			menuLayout.setOnClickListener(clickListener);
		}
	}

	public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
		actionBarImage.setOnLongClickListener(longClickListener);
		if (menuLayout != null) {
			menuLayout.setOnLongClickListener(longClickListener);
		}
	}
}
