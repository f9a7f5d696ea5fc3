package net.fennetro.android.activity.v2;

import android.view.View;

/**
 * Contract for ActionBar entries. The bar view is attached with addView on every refresh, and its
 * tag (via toString()) is what the tag lookups match.
 */
public interface I_ActionBarItem {

	/**
	 * The returned view will be shown in the ActionBar once rendered.
	 * If you have to call {@link android.view.View}.measure(..) on this view, please use <code>View.MeasureSpec.UNSPECIFIED</code>
	 * @return the View that is presented in the ActionBar. This View could be an ImageView but any other View like an LinearLayout or FrameLayout could be used
	 */
	View getActionBarView();

	/**
	 * @return the View that will be presented within a Menu (popup). Should return null if you don't need to create a menu entry.
	 */
	View getMenuView();

	/**
	 * @return the priority of this ActionBarItem. Items with a lower value keep their place in the ActionBar first;
	 * items with a negative value are never moved to the menu
	 */
	int getPriority();

	/**
	 * an active item will be presented in the actionbar / overflow menu.
	 */
	boolean isActive();

}
