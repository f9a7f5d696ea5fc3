package net.fennetro.android.ui.quickinput;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: title and description above a one-line text field. The entered text is handed
 * to the {@link OnStringEnteredListener} when the user finishes it (done key or leaving the field).
 */
public class EditTextQIView extends LinearLayout {

	public interface OnStringEnteredListener {
		void onStringEntered(String string);
	}

	private final TextView titleView;
	private final TextView descriptionView;
	private final EditText editText;
	private OnStringEnteredListener onStringEnteredListener;

	public EditTextQIView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
		descriptionView = new TextView(context);
		editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		addView(titleView);
		addView(descriptionView);
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setOnEditorActionListener((v, actionId, event) -> {
			fireStringEntered();
			return false;
		});
		editText.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) fireStringEntered();
		});
	}

	private void fireStringEntered() {
		if (onStringEnteredListener != null)
			onStringEnteredListener.onStringEntered(getText());
	}

	public void setOnStringEnteredListener(OnStringEnteredListener listener) {
		this.onStringEnteredListener = listener;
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

	public void setText(String text) {
		editText.setText(text);
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * Redraws the row after its text was set from outside, as the settings listener does.
	 */
	public void refresh() {
		invalidate();
	}

	public void setEditable(boolean editable) {
		editText.setEnabled(editable);
	}

	public void setInputType(int inputType) {
		editText.setInputType(inputType);
	}

	public void setInputTypeNumber() {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * A signed decimal number with at most the given count of digits after the point.
	 */
	public void setInputTypeFloat(int decimals) {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		editText.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> {
			String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
			int dot = result.indexOf('.');
			return (dot >= 0 && result.length() - dot - 1 > decimals) ? "" : null;
		} });
	}
}
