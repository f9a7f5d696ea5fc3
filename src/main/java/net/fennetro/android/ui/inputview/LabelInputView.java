/*
 * Read-only row that shows a title and a description built from the attribute's value or its
 * default. Description text containing "${" has its variables replaced against the shard's GPS
 * data before it is rendered as HTML. The text is rebuilt on view conversion and on every POI
 * edit. The editing, focus, scan and record setters do nothing, the mandatory check always passes,
 * and the value read back is the configured label, not the displayed text.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.db.FennetroResolverAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

public class LabelInputView extends InputViewBase {

	private final LinearLayout linearLayout;
	private final TextView label;
	private final TextView description;

	protected LabelInputView(PoiShard poiShard, Activity activity,
							 ValueHolder valueHolder,
							 InputViewBase inputViewParent,
							 boolean hideAttribs, JsWrapperAndroid jsWrapper) {
		super(poiShard, valueHolder, inputViewParent, hideAttribs, jsWrapper);
		// Inflates the label row without a parent; it is attached below with wrap-content params.
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.poi_row_label, null);
		label = (TextView)linearLayout.findViewById(R.id.poirow_title);
		description = (TextView)linearLayout.findViewById(R.id.poirow_label_value);
		// The description uses the base class value font size, in scaled pixels.
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP, getValueFontSize());
		if("link".equals(valueHolder.getType())) {
			// For the link type, Linkify.ALL makes web addresses, emails, phone numbers and map
			// addresses clickable.
			description.setAutoLinkMask(Linkify.ALL);
		}
		// Shows the value or its default right away, so the row has text before any edit happens.
		GpsDataAttribValue value = valueHolder.getValueOrDefault();
		setValueToUi(value);
		setHorizontalFilling(true);
		addView(linearLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setDefaultConfig();

		renderTitle(linearLayout, label);
	}

	@Override
	public void setHorizontalFilling(boolean hasHorizontalFilling) {
		if(hasHorizontalFilling) {
			// Full width when filling; otherwise the row wraps its content.
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void setMultiLine(boolean multiLine) {
		// Multi-line stacks the title above the description; otherwise they sit side by side.
		if(multiLine) {
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		} else {
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public void setUi(UiCssParserAndroid uiCssParser) {
		super.setUi(uiCssParser);
		// Styles reach the title and description only when the parser marks the attribute as a
		// label.
		if(uiCssParser.isLabel()) {
			uiCssParser.applyTo(label);
			uiCssParser.applyTo(description);
		}
	}

	@Override
	public String getLabel() {
		return label.getText().toString();
	}

	@Override
	public void setLabel(String newLabel) {
		label.setText(newLabel);
	}

	@Override
	public GpsDataAttribValue getValueFromUi() {
		// Returns the configured label text, not the substituted description.
		return new GpsDataTrivialValue(getPoiAttribConfig().getLabel());
	}

	@Override
	public void setValueToUi(GpsDataAttribValue value) {
		String originalValue = value.asString("");
		String valueStringToEmpty = originalValue;
		// Substitution runs only when the text contains "${". Braces are not kept for variables
		// that are not found, and recursive replacement is allowed, with values resolved through
		// the shard's GPS data.
		if(valueStringToEmpty.contains("${")) {
			PoiReplaceOptions options = new PoiReplaceOptions();
			options.setOnNotFoundKeepBraces(false);
			options.setAllowRecursive(true);
			GpsData gpsData = poiShard.getGpsData(true);
			PoiReplaceVariable2 replaceVariable = new PoiReplaceVariable2(
				new FennetroResolverAndroid(poiShard), gpsData, options);
			// Re-reads the same string as originalValue.
			String s = value.asString("");
			valueStringToEmpty = replaceVariable.replace(s);
		}
		// The result is rendered as HTML, so markup in the value or in substituted variables is
		// shown formatted.
		description.setText(TextSize.fromHtml(valueStringToEmpty));
	}

	@Override
	public ValueHolderContainer[] updateResultValueHolderOrReturn() {
		// A label contributes no result containers.
		return null;
	}

	@Override
	protected void fromBundle(Bundle savedInstanceState) {
	}

	@Override
	public void convertView(ValueHolderContainer valueHolderContainer,
			ValueHolder valueHolder) {
		super.convertView(valueHolderContainer, valueHolder);
		setValueToUi(this.valueHolder.getValueOrDefault());
	}

	@Override
	public boolean hasMandatoryValue(MandatoryDetails mandatoryDetails) {
		// A label never blocks a mandatory check.
		return true;
	}

	@Override
	public boolean canConvertView() {
		return true;
	}

	@Override
	public void onPoiEdited(InputViewBase inputViewSource) {
		// Re-evaluates on every edit, so substituted variables follow changes in other fields.
		setValueToUi(valueHolder.getValueOrDefault());
	}

	@Override
	public void setEditable(boolean editable) {
	}

	@Override
	public void setAutoFocusable(boolean autoFocusable) {
	}

	@Override
	public void setScannable(boolean scannable) {
	}

	@Override
	public void setRecordable(boolean recordable) {
	}
}
