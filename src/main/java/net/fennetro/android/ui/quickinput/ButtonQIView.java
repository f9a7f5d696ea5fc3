package net.fennetro.android.ui.quickinput;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: title and description on the left, a button on the right.
 */
public class ButtonQIView extends LinearLayout {
	private final TextView titleView;
	private final TextView descriptionView;
	private final Button button;

	public ButtonQIView(Context context) {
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
		button = new Button(context);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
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

	public void setButtonLabel(String label) {
		button.setText(label);
	}

	public void setButtonLabel(int labelResourceId) {
		button.setText(labelResourceId);
	}

	public void setButtonBackgroundResource(int resId) {
		button.setBackgroundResource(resId);
	}

	public Button getButton() {
		return button;
	}

	/**
	 * The listener is called when the button is pressed.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		button.setOnClickListener(listener);
	}
}
