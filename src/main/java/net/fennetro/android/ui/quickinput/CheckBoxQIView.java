package net.fennetro.android.ui.quickinput;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: title and description on the left, a check box on the right.
 */
public class CheckBoxQIView extends LinearLayout {
	private final TextView titleView;
	private final TextView descriptionView;
	private final CheckBox checkBox;

	public CheckBoxQIView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
		descriptionView = new TextView(context);
		texts.addView(titleView);
		texts.addView(descriptionView);
		checkBox = new CheckBox(context);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A tap anywhere on the row toggles the box.
		super.setOnClickListener(v -> {
			if (checkBox.isEnabled()) checkBox.toggle();
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(int titleResourceId) {
		titleView.setText(titleResourceId);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

	public void setDescription(int descriptionResourceId) {
		descriptionView.setText(descriptionResourceId);
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}

	/**
	 * False keeps the user from changing the box; the code still can.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		checkBox.setEnabled(clickable);
	}
}
