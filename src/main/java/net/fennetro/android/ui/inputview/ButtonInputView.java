/*
 * Shows one attribute value as the text of a labelled button. A tap runs the attribute's
 * onAttribEdit JavaScript, and a matching voice command clicks the same button. The constructor
 * inflates the row, styles the label and button, shows the parsed default value, wires the click
 * handler and attaches the row before applying the default configuration. The value is read back
 * from the button text. The mandatory check always passes and no change is ever reported.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.voice.VoiceToken;
import net.fennetro.genui.JsEventType;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

import org.apache.commons.lang3.StringUtils;

public class ButtonInputView extends InputViewBase 
{
	private static final String BUNDLE_VALUE = "value";

	private final Button textButton;
	private final TextView label;
	private final LinearLayout linearLayout;
	
	protected ButtonInputView(final PoiShard poiShard, final JsWrapperAndroid jsWrapper, GpsData gpsData, Activity activity, ValueHolder vh, InputViewBase parent, boolean needsLabel)
	{
		super(poiShard, vh, parent, needsLabel, jsWrapper);
	
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the row's layout params come only from the addView call
		// below or from setHorizontalFilling.
		linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_button, null);

		label = (TextView) linearLayout.findViewById(R.id.poirow_title);
		// The title is rendered before the visibility check, so a hidden label still carries its
		// text for getLabel.
		renderTitle(linearLayout, label);
		
		if (!poiAttribConfig.hasLabel()){
			label.setVisibility(View.GONE);
		}
		
		textButton = (Button) linearLayout.findViewById(R.id.poirow_field);
		// The button text takes the label's font style and size, with the size interpreted in
		// scaled pixels.
		textButton.setTypeface(null,getLabelFontOption());
		textButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,getLabelFontSize());
		
		{
			final String value = poiAttribConfig.getValue();
			if (value == null || value.length() == 0)
			{
				poiAttribConfig.getLabel();
			}
		}
		// The parsed default is shown first; convertView later replaces it with the holder's value
		// or default.
		setValueToUi(poiAttribConfig.getDefaultValueParsed());
		
		
		textButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try 
				{
					// Script errors are caught here and reported, tagged with the button and event
					// type, so a failing handler does not escape the click listener.
					evalJavaScript(JsEventType.onAttribEdit, null);	
				}
				catch (Throwable tw)
				{
					CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript(ButtonInputView.this, getErrorInfo("textButton-"+JsEventType.onAttribEdit), tw);
				}				
			}
		});
		
		addView(linearLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setDefaultConfig();
		// For a hidden attribute whose record has no stored value, the default is shown again.
		// When gpsData is null this step is skipped.
		if (!poiAttribConfig.isVisible())	{
			if (gpsData != null && gpsData.getPoiValue(poiAttribConfig.getId(), (GpsDataAttribValue) null) == null)	{
				setValueToUi(poiAttribConfig.getDefaultValueParsed()); //just take value of what is specified as default because no value exists
			}
		}
	}

	@Override
	public void setHorizontalFilling(boolean horizontalFilling) 
	{		
		LinearLayout.LayoutParams parms=null;
		// Filling makes the row span the parent's width; otherwise it wraps its content. Either
		// way the height wraps.
		if (horizontalFilling){
			parms=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else{
			parms=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		linearLayout.setLayoutParams(parms);
	}

	@Override
	public void setMultiLine(boolean isMultiLine) 
	{
		// Multi-line puts the row's children in one column, otherwise in one row.
		if (isMultiLine){
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		}
		else{
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);	
		}
	}

	@Override
	public void setEditable(boolean isEditable) 
	{
		textButton.setEnabled(isEditable);
	}

	@Override
	public void setRecordable(boolean isRecordable) 
	{
		/* nothing to do -> no textfield, so no mouse or keyboard editing anyway*/
	}

	@Override
	public void setAutoFocusable(boolean isAutoFocusable) 
	{
		/* nothing to do -> no contentfield, so nothing to focus */
	}

	@Override
	public void setScannable(boolean isScannable) 
	{
		/* nothing to do -> no textfield, so no mouse or keyboard editing anyway*/
	}

	@Override
	public void setUi(UiCssParserAndroid uiCssParser)
	{
		super.setUi(uiCssParser);
		// The stylesheet may target the label, the value or both, and each part is styled only
		// when it is flagged.
		if (uiCssParser.isLabel())
		{
			uiCssParser.applyTo(label);
		}
		if (uiCssParser.isValue())
		{
			uiCssParser.applyTo(textButton);
		}
	}
	
	@Override
	public boolean canConvertView() {
		return true;
	}

	@Override
	public void convertView(final ValueHolderContainer vhcToConvert, final ValueHolder vhCurrent) 
	{
		super.convertView(vhcToConvert, vhCurrent);
		// Read after the base conversion, so the button shows whatever holder state that
		// conversion leaves.
		GpsDataAttribValue value = valueHolder.getValueOrDefault();
		setValueToUi(value);
	}
	
	@Override
	public String getLabel() 
	{
		return label.getText().toString();
	}

	@Override
	public void setLabel(String labelText) 
	{
		label.setText(labelText);
	}

	@Override
	public GpsDataAttribValue getValueFromUi() {
		// The button text becomes a trivial value, so a button showing "Start" yields the value
		// "Start".
		return new GpsDataTrivialValue(textButton.getText().toString());
	}

	@Override
	public void setValueToUi(GpsDataAttribValue value) 
	{
		textButton.setAllCaps(false); //otherwise the button text would be all upper cased
		// An absent value is shown as an empty string through the "" fallback.
		textButton.setText(value.asString("")); 
	}

	@Override
	public boolean hasMandatoryValue(MandatoryDetails mandatoryCheckDetails) {
		return true;
	}
	
	@Override
	public boolean hasValueChanged(){
		// Always false, since the button text is set only from code and is never typed.
		return false;
	}
	
	@Override
	protected void fromBundle(Bundle toConvert) 
	{
		toConvert.containsKey(BUNDLE_VALUE);
	}
	
	@Override
	public Bundle toBundle() 
	{
		Bundle result = super.toBundle();
		return(result);
	}
	
	@Override
	public List<VoiceToken> getVoiceTokens() {
		// Each token from the base class is reworked into a "tap this button" command.
		List<VoiceToken> tokens = super.getVoiceTokens();
		Resources resources = FennetroApplication.instance().getResources();
		tokens.forEach(token-> {
			// A set merges the base triggers with the current button text, so a trigger equal to
			// that text appears once.
			Set<String> addTriggers = new HashSet<>(token.getTriggerCommands());
			addTriggers.add(textButton.getText().toString());
			List<String> triggers = new ArrayList<>();
			for (String aT : addTriggers) {
				// Each trigger is placed into a localized phrase that may hold several
				// alternatives separated by "|". For example, a phrase "tap %s|press %s" with
				// "Save" gives "tap Save" and "press Save".
				triggers.addAll(Arrays.asList(StringUtils.split(resources.getString(R.string.lang_voicerecognition_tap_button, aT), "|")));
			}
			
			token.setTriggerCommands(triggers);
			// The command carries no dictated content and needs only one match.
			token.setContentType(VoiceToken.ContentType.NONE);
			token.setSingleMatch(true);	
			token.setOnExecutedListener((vt,command)->{
				// Executing the command clicks the button, so it runs the same onAttribEdit path
				// as a tap.
				textButton.performClick();
				return true;
			});
		});
		return tokens;
	}	
}
