/*
 * A horizontal toolbar that lays out I_ActionBarItem views and moves the ones that do not fit into
 * a popup ActionBarMenu, which a 48dp overflow button opens. Each change to the item list calls
 * refresh. Refresh detaches all child views, measures the active items and splits them into
 * visible and overflow items by priority and width. It then refills the popup. List order decides
 * display order, while priority decides which items keep a place. The bar's measured width is read
 * at refresh time, so a refresh before the first layout pass works with a width of zero.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.android.R;
import net.fennetro.android.util.ScreenDpi;

public class ActionBar extends LinearLayout {

	private LinearLayout menuLayout;
	/**
	 * Overflow button, added to the bar only when at least one item went to the menu; a tap opens
	 * the popup anchored to it.
	 */
	private ImageView menuButton;
	private List<I_ActionBarItem> items = new ArrayList<I_ActionBarItem>();
	private ActionBarMenu popupMenu;

	public ActionBar(Context context) {
		super(context);
		init();
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ActionBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {

		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.buttonbar_bg);

		menuLayout = new LinearLayout(getContext());
		menuLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		menuLayout.setOrientation(VERTICAL);
		menuLayout.setGravity(Gravity.RIGHT);
		menuLayout.setBackgroundResource(R.drawable.actionbar_menu_border_1dp);

		menuButton = new ImageView(getContext());
		menuButton.setImageResource(R.drawable.ib_menu);
		menuButton.setLayoutParams(new LayoutParams(ScreenDpi.dpToPixel(48), ScreenDpi.dpToPixel(48)));
		menuButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		menuButton.setAdjustViewBounds(true);
		menuButton.setOnClickListener(v -> {
			openMenu();
		});
	}

	public void addItem(I_ActionBarItem item) {
		items.add(item);
		refresh();
	}
	public int indexOf(I_ActionBarItem item) {
		return items.indexOf(item);
	}

	public void addItem(int index, I_ActionBarItem item) {
		items.add(index, item);
		refresh();
	}

	public void removeItem(I_ActionBarItem item) {
		items.remove(item);
		refresh();
	}

	/**
	 * Snapshot of the item list, so the loops below can remove items from the list without
	 * disturbing their own iteration.
	 */
	I_ActionBarItem[] getActionBarItemArr(){
		return items.toArray(new I_ActionBarItem[items.size()]);
	}

	/**
	 * Removes each item whose view tag, as text, is in the given set; items with no tag are kept.
	 * A null or empty set returns at once without a refresh.
	 */
	public int removeItemsByTag(final Set<String> tagsToRemove) {
		if (tagsToRemove == null || tagsToRemove.size() == 0) return 0;
		for (I_ActionBarItem item : getActionBarItemArr()) {
			Object tag = item.getActionBarView().getTag();
			if (tag == null) continue;
			if (tagsToRemove.contains(tag.toString())) {
				items.remove(item);
			}
		}
		refresh();
		return 0;
	}

	/**
	 * @return the list of existing tags in the ActionBar
	 */
	public List<String> getTagNames() {
		List<String> ret = new ArrayList<>();
		for (I_ActionBarItem item : getActionBarItemArr()) {
			Object tag = item.getActionBarView().getTag();
			if (tag == null) continue;
			ret.add(tag.toString());
		}
		return ret;
	}

	public I_ActionBarItem getByTag(String tag) {
		if (tag == null || tag.length() == 0) return null;
		for (I_ActionBarItem item : getActionBarItemArr()) {
			Object tt = item.getActionBarView().getTag();
			if (tt == null) continue;
			if (tag.equals(tt.toString()))return item;
		}
		return null;
	}

	/**
	 * Returns the cached measured width unless it is zero or a remeasure is asked for; otherwise
	 * the view is measured without constraints.
	 */
	private int getActionBarWidth(I_ActionBarItem item, boolean remeasure) {
		View view = item.getActionBarView();
		if (view.getMeasuredWidth() > 0 && !remeasure) return view.getMeasuredWidth();
		view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		return view.getMeasuredWidth();
	}

	public void refresh() {
		refresh(false);
	}

	public void refresh(boolean forceRemeasure) {

		// Views are detached first, since a view can have only one parent and each visible item
		// view is added again below.
		removeAllViews();

		int width = getMeasuredWidth();
		int requiredWidth = 0;
		ArrayList<I_ActionBarItem> activeItems = new ArrayList<I_ActionBarItem>();

		for (I_ActionBarItem item : items) {
			if (!item.isActive()) continue;
			requiredWidth += getActionBarWidth(item, forceRemeasure);
			activeItems.add(item);
		}

		// sort by priority, lowest value first
		activeItems.sort(new Comparator<I_ActionBarItem>() {
			@Override
			public int compare(I_ActionBarItem o1, I_ActionBarItem o2) {
				return Integer.compare(o1.getPriority(), o2.getPriority());
			}
		});

		// When all active items together are wider than the bar, the overflow button's width is
		// reserved before any item is placed.
		if (requiredWidth > width) {
			width -= menuButton.getLayoutParams().width;
		}

		// both maps are keyed by the position in items, so the original order is kept
		TreeMap<Integer, I_ActionBarItem> visibleItems = new TreeMap<Integer, I_ActionBarItem>();
		TreeMap<Integer, I_ActionBarItem> menuItems = new TreeMap<Integer, I_ActionBarItem>();
		int currentWidth = 0;

		for (I_ActionBarItem item : activeItems) {
			int widthOfNewItem = getActionBarWidth(item, false);
			// Placement is greedy in priority order: an item that does not fit goes to the menu,
			// but a later, narrower one may still fit. Negative priorities always stay visible.
			// Example: bar 300 px, button 96 px, C (-1, 100 px), A (0, 120 px), B (1, 120 px); 340
			// > 300 leaves 204, C takes 100, and A would reach 220, so A and B go to the menu.
			if (currentWidth + widthOfNewItem > width && item.getPriority() >= 0) {
				// menu item
				menuItems.put(items.indexOf(item), item);
			} else {
				// actionbar button
				visibleItems.put(items.indexOf(item), item);
				currentWidth += widthOfNewItem;
			}
		}

		for (I_ActionBarItem item : visibleItems.values()) {
			addView(item.getActionBarView());
		}

		if (menuItems.size() > 0) {
			addView(menuButton);
		}

		populateMenu(menuItems);
	}

	/**
	 * The popup is created on first use and rebuilt on each refresh; only items with priority zero
	 * or above reach it, in list order.
	 */
	private void populateMenu(TreeMap<Integer, I_ActionBarItem> menuItems) {
		// fill menu with menu items that did not "fit" to the actionbar
		if (popupMenu == null) {
			popupMenu = new ActionBarMenu(getContext());
		}
		popupMenu.clear();
		for (Map.Entry<Integer, I_ActionBarItem> i : menuItems.entrySet()) {
			I_ActionBarItem item = i.getValue();
			popupMenu.addItem(item.getMenuView());
		}
	}

	/**
	 * Does nothing before the first refresh has created the popup, or while the popup is already
	 * showing.
	 */
	public void openMenu() {
		if (popupMenu != null && !isMenuOpen()) {
			popupMenu.setAnchorView(menuButton);
			popupMenu.show();
		}
	}

	public void closeMenu() {
		if (popupMenu == null) return;
		popupMenu.dismiss();
	}

	public boolean isMenuOpen() {
		return popupMenu != null && popupMenu.isShowing();
	}

	public void toggleMenu() {
		if (isMenuOpen()) {
			closeMenu();
		} else {
			openMenu();
		}
	}
}
