/*
 * Builds a form row with a label and a checkbox for a boolean attribute. A user toggle evaluates
 * the JavaScript checked or unchecked post event. Setting a value from code suppresses those
 * events unless the parameter map sets "triggerJsEvent", and it writes the resulting checkbox
 * state back to the value holder as a Boolean. The checked state also survives a Bundle round
 * trip, and voice tokens offer localized yes and no as the only answers.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.voice.VoiceToken;
import net.fennetro.genui.JsEventType;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.MapFennetro;

public class BooleanInputView extends InputViewBase
{
	private static final String BUNDLE_VALUE = "value";

	private final TextView label;
	private final CheckBox checkBox;
	private final LinearLayout linearLayout;
	/**
	 * Stays true except while setValueToUi is changing the checkbox, so only user toggles fire
	 * JavaScript events by default.
	 */
	private boolean triggerJsEvents = true;

	protected BooleanInputView(final PoiShard parent, final Activity activity, final ValueHolder valueHolder, final InputViewBase compositeParent, final boolean formatAlignNormal, final JsWrapperAndroid jsWrapper)
	{
		super(parent, valueHolder, compositeParent, formatAlignNormal, jsWrapper);

		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout)inflater.inflate(R.layout.poi_row_bool, null);

		label = (TextView)linearLayout.findViewById(R.id.poirow_title);
		renderTitle(linearLayout, label);

		checkBox = (CheckBox)linearLayout.findViewById(R.id.poirow_field);
		// The initial value is applied before the listener is attached, so setting up the row
		// never fires a JavaScript event.
		setValueToUi(valueHolder.getValueOrDefault());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked)
			{
				if(triggerJsEvents)
				{
					// The event follows the new state: checked evaluates onAttribBoolCheckedPost,
					// unchecked evaluates onAttribBoolUncheckedPost.
					final JsEventType eventType = checked ? JsEventType.onAttribBoolCheckedPost : JsEventType.onAttribBoolUncheckedPost;
					evalJavaScript(eventType, null);
				}
			}
		});

		addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setDefaultConfig();
	}

	@Override
	public void setHorizontalFilling(final boolean fillHorizontal)
	{
		LinearLayout.LayoutParams layout;

		if(fillHorizontal)
		{
			layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		linearLayout.setLayoutParams(layout);
	}

	@Override
	public void setMultiLine(final boolean multiLineLabel)
	{
		// The checkbox's existing layout parameters are edited: centred under the label in
		// vertical mode and pushed right in horizontal mode.
		final LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)checkBox.getLayoutParams();

		if(multiLineLabel)
		{
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			layout.gravity = Gravity.CENTER_HORIZONTAL;
		}
		else
		{
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.gravity = Gravity.RIGHT;
		}

		checkBox.setLayoutParams(layout);
	}

	@Override
	public void setEditable(final boolean editable)
	{
		checkBox.setEnabled(editable);
	}

	@Override
	public void setUi(final UiCssParserAndroid uiCssParser)
	{
		super.setUi(uiCssParser);

		if(uiCssParser.isLabel())
		{
			uiCssParser.applyTo(label);
		}
		if(uiCssParser.isValue())
		{
			uiCssParser.applyTo(checkBox);
		}
	}

	@Override
	public String getLabel()
	{
		return label.getText().toString();
	}

	@Override
	public void setLabel(final String newLabel)
	{
		label.setText(newLabel);
	}

	@Override
	public GpsDataAttribValue getValueFromUi()
	{
		return (new GpsDataTrivialValue(Boolean.valueOf(checkBox.isChecked())));
	}

	@Override
	public void setValueToUi(final GpsDataAttribValue value)
	{
		setValueToUi(value, null);
	}

	@Override
	public void setValueToUi(final GpsDataAttribValue value, final MapFennetro parameter)
	{
		// With a null parameter map events are suppressed; the flag is set back to true afterwards
		// so later user taps fire events again.
		triggerJsEvents = parameter != null && parameter.get("triggerJsEvent", false);

		// A value that cannot be read as a boolean leaves the box unchecked.
		checkBox.setChecked(value.asBoolean(false));

		// The holder receives a fresh Boolean value read from the checkbox, so it always holds the
		// same form the UI shows.
		valueHolder.setValue(getValueFromUi());

		triggerJsEvents = true;
	}

	@Override
	public void convertView(final ValueHolderContainer container, final ValueHolder holder)
	{
		super.convertView(container, holder);
		// After the row is rebound to another holder, the holder's value or its default is shown.
		setValueToUi(valueHolder.getValueOrDefault());
	}

	@Override
	public boolean hasMandatoryValue(final MandatoryDetails mandatoryDetails)
	{
		// Always true, since an unchecked box is itself a valid answer.
		return true;
	}

	@Override
	protected void fromBundle(final Bundle bundle)
	{
		if(bundle.containsKey(BUNDLE_VALUE))
		{
			// setChecked runs with triggerJsEvents true, so if the restored state differs from the
			// current one the JavaScript event fires.
			checkBox.setChecked(bundle.getBoolean(BUNDLE_VALUE));
		}
	}

	@Override
	public Bundle toBundle()
	{
		final Bundle out = super.toBundle();
		out.putBoolean(BUNDLE_VALUE, checkBox.isChecked());
		return out;
	}

	@Override
	public List<VoiceToken> getVoiceTokens()
	{
		// Each base token is limited to one of two answers, mapping "true" to the localized yes
		// and "false" to the localized no.
		final List<VoiceToken> baseTokens = super.getVoiceTokens();
		baseTokens.forEach(token -> {
			token.setContentType(VoiceToken.ContentType.ONE_OF);
			final Map<String, String> possibleValues = new HashMap<>();
			final String yes = FennetroApplication.instance().getResources().getString(R.string.lang_yes);
			final String no = FennetroApplication.instance().getResources().getString(R.string.lang_no);
			possibleValues.put("true", yes);
			possibleValues.put("false", no);
			token.setPossibleContent(possibleValues);
		});
		return baseTokens;
	}

	@Override
	public void setAutoFocusable(final boolean autoFocus)
	{
	}

	@Override
	public boolean canConvertView()
	{
		// Returns true, so the row can be rebound through convertView, which reloads the new
		// holder's value.
		return true;
	}

	@Override
	public void setRecordable(final boolean recordable)
	{
	}

	@Override
	public void setScannable(final boolean scannable)
	{
	}
}
