/*
 * An AutoCompleteTextView that drops the usual typed-length threshold. Its suggestion filter may
 * run for any input, even an empty field.
 */
package net.fennetro.android.ui.inputview.textviewworkaround;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class FennetroAutoCompleteView extends AutoCompleteTextView {

	public FennetroAutoCompleteView(Context context) {
		super(context);
	}

	public FennetroAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FennetroAutoCompleteView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returning true for every input overrides the inherited threshold check, so zero characters
	 * are enough to start filtering.
	 */
	@Override
	public boolean enoughToFilter () {
		return true;
	}

}
