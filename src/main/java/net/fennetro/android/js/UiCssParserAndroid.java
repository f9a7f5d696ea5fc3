/*
 * Turns CSS-like style declarations, already parsed by the base class, into Android view
 * properties. applyTo(View) picks an overload by the view's runtime type. Each overload first
 * applies width and height, then only the properties that the style declares, so undeclared
 * properties keep their current values. Helper methods map CSS keywords to Android constants,
 * fonts and size units.
 */
package net.fennetro.android.js;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.util.UiCssParser;
import net.fennetro.util.FennetroConstants;

public class UiCssParserAndroid extends UiCssParser {

	public UiCssParserAndroid(String stylicity, String cssSelectorName) {
		super(stylicity, cssSelectorName);
	}

    public int getColorInt() {
        // A missing color falls back to white. An unknown color string makes Color.parseColor
        // throw IllegalArgumentException.
        return hasColor() ? Color.parseColor(getColor()) : Color.WHITE;
    }

    public int getBackgroundColorInt() {
        return hasBackgroundColor() ? Color.parseColor(getBackgroundColorJava()) : Color.WHITE;
    }

	private void applyToGeneral(View view) {
		if (hasWidth()) {
			ViewGroup.LayoutParams param = view.getLayoutParams();
			// A value that does not parse keeps the current layout width, e.g. "abc" leaves
			// param.width unchanged.
			param.width = FennetroConstants.toInteger(getWidthStr(), param.width);
			view.setLayoutParams(param);
		}
		if (hasHeight()) {
			ViewGroup.LayoutParams param = view.getLayoutParams();
			param.height = FennetroConstants.toInteger(getHeightStr(), param.height);
			view.setLayoutParams(param);
		}
	}

	public void applyTo(View view) {
		if (view instanceof TextView)
			applyTo((TextView)view);
		else if (view instanceof Button)
			applyTo((Button)view);
		else if (view instanceof ImageView)
			applyTo((ImageView)view);
		else if (view instanceof LinearLayout)
			applyTo((LinearLayout)view);
		else
			applyToGeneral(view);
	}

	public void applyTo(TextView tv) {
		if (tv == null)
			return;

		applyToGeneral(tv);

		// background & editing
		if (hasBackgroundColor())
			tv.setBackgroundColor(getBackgroundColorInt());
		if (hasColor())
			tv.setTextColor(getColorInt());
		if (hasFontFamily())
			tv.setTypeface(getTypefaceFamily());
		// Weight and style are OR-ed together so that setting one keeps the other, e.g. bold plus
		// italic gives BOLD|ITALIC. This runs after the family is set, so the style applies to the
		// chosen face.
		if (hasFontWeight())
			tv.setTypeface(tv.getTypeface(), getStyleWeight() | getStyle());
		if (hasFontStyle())
			tv.setTypeface(tv.getTypeface(), getStyleWeight() | getStyle());
		if (hasFontSize()) {
			int[] fontSize = getFontSize();
			// setTextSize takes the unit first, then the size.
			tv.setTextSize(fontSize[1], fontSize[0]);
		}
		// The "editable" property is mapped onto clickability, not onto text input.
		if (hasEditable())
			tv.setClickable(isEditable());
		if (hasVisibility())
			tv.setVisibility(getVisibilityInt());
		if (hasEnabled())
			tv.setEnabled(isEnabled());

		// content
		if (hasContent())
			tv.setText(getContent());
		// Only "nowrap" turns on horizontal scrolling; other values leave the current setting as
		// it is.
		if (hasWordWrap() && getWordWrap().equals("nowrap"))
			tv.setHorizontallyScrolling(true);
	}

	public void applyTo(Button btn) {
		if (btn == null)
			return;
		applyTo((TextView)btn);
	}

	public void applyTo(ImageView iv) {
		if (iv == null)
			return;

		applyToGeneral(iv);

		if (hasBackgroundColor())
			iv.setBackgroundColor(getBackgroundColorInt());
		if (hasVisibility())
			iv.setVisibility(getVisibilityInt());
		if (hasEnabled())
			iv.setEnabled(isEnabled());
		if (hasEditable())
			iv.setClickable(isEditable());
	}

	public void applyTo(LinearLayout layout) {
		if (layout == null)
			return;

		applyToGeneral(layout);

		if (hasBackgroundColor())
			layout.setBackgroundColor(getBackgroundColorInt());
		if (hasVisibility())
			layout.setVisibility(getVisibilityInt());
		if (hasEnabled())
			layout.setEnabled(isEnabled());
		if (hasEditable())
			layout.setClickable(isEditable());
	}

	public Typeface getTypefaceFamily() {
		String family = getFontFamily();
        Typeface face = Typeface.DEFAULT;

		// Unknown or missing family names fall back to Typeface.DEFAULT.
		if ("serif".equals(family))
			face = Typeface.SERIF;
		else if ("sans-serif".equals(family))
			face = Typeface.SANS_SERIF;
		else if ("monospace".equals(family))
			face = Typeface.MONOSPACE;
		return face;
	}

	public int getStyleWeight() {
		return ("bold".equals(getFontWeight())) ? Typeface.BOLD : Typeface.NORMAL;
	}

	public int getStyle() {
		return ("italic".equals(getFontStyle())) ? Typeface.ITALIC : Typeface.NORMAL;
	}

	/**
	 * @return size and unit (0: px, 1: dp, 2: sp)
	 */
	public int[] getFontSize() {
		// A value of 0 equals TypedValue.COMPLEX_UNIT_PX, so a "px" suffix keeps it.
		Integer unit = 0;
		String sizeStr = getFontSizeStr();
		
		// For example, "14sp" gives [14, COMPLEX_UNIT_SP] and "12dip" strips three characters to
		// give [12, COMPLEX_UNIT_DIP].
		if (sizeStr.endsWith("sp")) {
			sizeStr = sizeStr.substring(0, sizeStr.length() - 2);
			unit = TypedValue.COMPLEX_UNIT_SP;
		} else if (sizeStr.endsWith("dp")) {
			sizeStr = sizeStr.substring(0, sizeStr.length() - 2);
			unit = TypedValue.COMPLEX_UNIT_DIP;
		} else if (sizeStr.endsWith("dip")) {
			sizeStr = sizeStr.substring(0, sizeStr.length() - 3);
			unit = TypedValue.COMPLEX_UNIT_DIP;
		} else if (sizeStr.endsWith("px")) {
			sizeStr = sizeStr.substring(0, sizeStr.length() - 2);
		} else
			unit = TypedValue.COMPLEX_UNIT_SP;

		// Fractions are truncated, e.g. "12.5sp" gives 12. An unparseable number gives size 1.
		return new int[] { (int) FennetroConstants.toFloat(sizeStr, 1), unit };
	}
	
	public int getVisibilityInt() {
		String visExpr = getVisibility();
        // "hidden" keeps the view's space (INVISIBLE). Any other value, including null, removes it
        // from layout (GONE).
        return "visible".equals(visExpr) ? View.VISIBLE : "hidden".equals(visExpr) ? View.INVISIBLE : View.GONE;
	}


}
