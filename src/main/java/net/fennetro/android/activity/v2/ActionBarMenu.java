/*
 * A modal list popup whose rows are prebuilt views held in a list; the adapter returns them as
 * they are instead of recycling them. Adding a row measures it without constraints and widens the
 * popup to the widest row so far. clear empties the list and resets that width, so the next fill
 * sizes the popup afresh.
 */
package net.fennetro.android.activity.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import net.fennetro.android.R;

public class ActionBarMenu extends ListPopupWindow {

	private ArrayList<View> views = new ArrayList<View>();
	private BaseAdapter adapter;
	private int popupWidth;
	private Context context;

	public ActionBarMenu(Context context) {
		super(context);
		init(context);
	}

	public ActionBarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionBarMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ActionBarMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored; the stored view for the position is returned.
				return views.get(position);
			}
		};
		setAdapter(adapter);
		setModal(true);
	}

	/**
	 * Builds a row from the shared row layout with the given icon; the second argument is shown as
	 * the row text as given. Returns the row so the caller can attach listeners.
	 */
	public View addItem(int menuIconResId, String menuTextResId) {
		// add menu item
		LinearLayout menuLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_menu_item_button, null);
		ImageView menuImage = (ImageView) menuLayout.findViewById(R.id.fennetro_actionbar_button_menu_icon);
		TextView menuTextView = (TextView) menuLayout.findViewById(R.id.fennetro_actionbar_button_menu_text);
		menuImage.setImageResource(menuIconResId);
		menuTextView.setText(menuTextResId);
		addItem(menuLayout);
		return menuLayout;
	}

	public void addItem(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int measuredWidth = view.getMeasuredWidth();
		// Width only grows while adding; e.g. rows of 180, 240 and 200 px leave the popup 240 px
		// wide.
		if (measuredWidth > popupWidth) {
			popupWidth = measuredWidth;
			setWidth(popupWidth);
		}
		views.add(view);
		adapter.notifyDataSetChanged();
	}

	public void clear() {
		// setWidth is not called here; the next addItem sets it, since any positive width exceeds
		// zero.
		popupWidth = 0;
		views.clear();
		adapter.notifyDataSetChanged();
	}
}
