/*
 * Builds and runs one text or number entry row of an attribute form: a label, an edit field and,
 * in the extended layout, buttons for mail, phone call, SMS, barcode scanning and voice input. The
 * constructor picks the layout, length limit, input type and key handling from the attribute
 * config. It then wires listeners that pass clicks, edits, next-key presses and focus loss to
 * script events through evalJavaScript. Values reach the field through setValueToUi, which formats
 * numbers and mutes the change event, and leave it through getValueFromUi, which normalises the
 * text with formatValue and wraps it by the value holder's type. checkNumbers validates on focus
 * loss and in hasMandatoryValue, and voice results come back through onActivityResult_2, matched
 * by the request id stored when recording starts.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.numberrange.I_NumberRangeCb;
import net.fennetro.android.numberrange.NumberRangeCache;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.android.util.PhoneNumberWatcher;
import net.fennetro.android.util.STFU;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribUiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

public class TextInputView extends InputViewBase
{	
	/**
	 * Key under which toBundle saves the field text and fromBundle restores it.
	 */
	private final static String BUNDLE_VALUE = "value";
	
	private final LinearLayout linearLayout;
	private final TextView label;
	private final EditText editText;
	/**
	 * Filled in the constructor and installed on the field in a single setFilters call; it holds
	 * one length limit chosen by the attribute kind.
	 */
	private final List<InputFilter> inputFilters;
	
	/**
	 * The caller's focus listener. It is not installed on the field; the plausibility listener
	 * calls it after its own checks, on both focus gain and focus loss.
	 */
	private OnFocusChangeListener onFocusChangeListener;
	
	/**
	 * False only while setValueToUi writes text, so the text watcher skips the after-change script
	 * event for programmatic updates unless the caller asks for it.
	 */
	private boolean triggerJsEvents = true;
	
	private PoiShard poiShard;
	
	/**
	 * Exist only in the extended layout and stay null with the simple layout, which is why
	 * setScannable and setRecordable check for null.
	 */
	private ImageButton scanButton;
	private ImageButton recordButton;
	
	private ImageButton launchMailButton;
	private ImageButton launchPhoneButton;
	private ImageButton launchSmsButton;
	
	private ImageButton gnssInfoMeasureButton;
	
	/**
	 * Request id of the latest voice recognition launch. It is -1 until the record button is
	 * pressed, and onActivityResult_2 only claims results carrying this id.
	 */
	private int currentRecordRequestId = -1;
	
	private String restCallUri;
	
	/**
	 * Shared by all instances: one NumberFormat per locale, created on first use by
	 * getNumberFormat.
	 */
	private static HashMap<Locale, NumberFormat> numberFormatCache = new HashMap<>();
	
	protected TextInputView(PoiShard poiShard, JsWrapperAndroid jsw, GpsData poiData, final Activity context, ValueHolder vh, InputViewBase poiInPoiParent, boolean isReadonly)
	{
		super(poiShard, vh, poiInPoiParent, isReadonly, jsw);
		this.poiShard = poiShard;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		PoiAttribUiConfig platformUiConfigObject = poiAttribConfig.getOrCreatePoiAttribUiConfig("ui.android");
		
		boolean useSimpleLayout = true;
		
		// The extended layout is needed whenever any launcher, the scanner or voice input is
		// enabled, or for the attribute whose stripped id is "sibDetails2"; otherwise the simple
		// layout without buttons is used.
		if(platformUiConfigObject.isDisplayEmailLauncher() || //-> add launch email button
 		   platformUiConfigObject.isDisplaySmsLauncher() || //-> add launch sms button
		   platformUiConfigObject.isDisplayPhonenumberLauncher() || //-> add launch phonenumber button
 		   platformUiConfigObject.isWithQrcCodeScanner() || //-> add qrcode scanner button
		   platformUiConfigObject.isWithVoiceRecognition() || //-> add voice recognition button
                "sibDetails2".equals(poiAttribConfig.getIdStripped()))
		{
			useSimpleLayout = false;
		}

		if(useSimpleLayout == false)
		{
			linearLayout = (LinearLayout)inflater.inflate(R.layout.poi_row_text, null);
		}
		else
		{
			linearLayout = (LinearLayout)inflater.inflate(R.layout.poi_row_text_simple, null);
		}

		label = (TextView) linearLayout.findViewById(R.id.poirow_title);
		renderTitle(linearLayout, label);
		
		inputFilters = new ArrayList<InputFilter>();
		
		editText = (EditText) linearLayout.findViewById(R.id.poirow_field);
		editText.setTypeface(getLabelFontTypeface(), getLabelFontOption());
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getValueFontSize());

		editText.setMinLines(1);

		// The length limit is the longer of the string forms of max and min, so a minus sign
		// counts as a character.
		if (poiAttribConfig.isIntegral())
		{
			String max = ""+poiAttribConfig.getMax();
			String min = ""+poiAttribConfig.getMin();
			int strlen = (max.length() > min.length())? max.length():min.length();			
			inputFilters.add(new InputFilter.LengthFilter(strlen));
		}
		else if (poiAttribConfig.isFloat())
		{
			// Floats keep only the integer part of the bounds, then add room for the fraction
			// digits and the separator; e.g. max 1000.5 and min -20 give "1000" and "-20", so with
			// 2 fraction digits the limit is 4+2+1 = 7.
			String max = ""+(long) poiAttribConfig.getMax();
			String min = ""+(long) poiAttribConfig.getMin();
			int strlen = (max.length() > min.length())? max.length():min.length();			
			int numDecDigits = poiAttribConfig.getMaximumFractionDigits();
			inputFilters.add(new InputFilter.LengthFilter(strlen+numDecDigits+1)); // +1 because of '.'
			
		}
		else
		{
			int maxLen = poiAttribConfig.getMaxLen();
			inputFilters.add(new InputFilter.LengthFilter(maxLen));
		}
		
		final int inputTypeString = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		
		int inputTypeNumberCommon = InputType.TYPE_CLASS_NUMBER;
		int inputTypeIntegralNeg = inputTypeNumberCommon | InputType.TYPE_NUMBER_FLAG_SIGNED;
		int inputTypeFloatNeg = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		int inputTypeFloatPos = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		
		int inputType;
		
		// First match wins: the email and phone types of the value holder are checked before the
		// numeric kinds, so a numeric config with one of those types still gets a text or phone
		// keyboard.
		if("email".equals(vh.getType()))
		{
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		}
		else if("phonenumber".equals(vh.getType()))
		{
			inputType = InputType.TYPE_CLASS_PHONE;
		}
		else if(poiAttribConfig.isIntegral())
		{
			// A signed keyboard is offered only when the range allows negative values.
			if(poiAttribConfig.getMin() < 0)
			{
				inputType = inputTypeIntegralNeg;
			}
			else
			{
				inputType = inputTypeNumberCommon;
			}
		}
		else if(poiAttribConfig.isFloat())
		{
			if(poiAttribConfig.getMin() < 0)
			{
				inputType = inputTypeFloatNeg;
			}
			else
			{
				inputType = inputTypeFloatPos;
			}
		}
		else if(isReadonly())
		{
			inputType = inputTypeString | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		else
		{
			inputType = inputTypeString;
		}
		
		// Password masking adds the password variation on top of whichever input type was chosen
		// above.
		if(poiAttribConfig.isPassword())
		{
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		
		// The phone formatting watcher goes only on non-numeric attributes, and it tests the
		// config type here rather than the value holder type tested above.
		if(poiAttribConfig.isIntegral() == false && poiAttribConfig.isFloat() == false)
		{
			if("phonenumber".equals(poiAttribConfig.getType()))
			{
				editText.addTextChangedListener(new PhoneNumberWatcher());
			}
		}
		
		// Installs the focus-loss validation before the filters and input type are applied.
		plausiCheckEditText();
		editText.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
		editText.setInputType(inputType);

		// Must come after setInputType, which installs its own key listener; this replaces it with
		// one that accepts a minus sign only when min is negative.
		if(poiAttribConfig.isFloat() == true)
		{
			TextInputViewDecimalKeyListener decimalKeyListener = new TextInputViewDecimalKeyListener(poiAttribConfig.getMin() < 0);
			editText.setKeyListener(decimalKeyListener);
		}
		
		// The initial value is shown before the text watcher below is attached, so it fires no
		// after-change script event.
		setValueToUi(vh.getValueOrDefault());

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if(triggerJsEvents) evalJavaScript(JsEventType.onAttribAfterTextChangedPost, null);
			}
		});
		
		editText.setOnKeyListener((v, keyCode, event) -> {
		    // Enter or tab is consumed when the script handles the next-key event, which fires on key up
		    if(jsWrapperAndroid == null) return false;
		    if( (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && jsWrapperAndroid.implementsEvent(JsEventType.onAttribNextKeyPressed))
		    {
		        if (event.getAction() == KeyEvent.ACTION_UP)
		        {
		            evalJavaScript(JsEventType.onAttribNextKeyPressed, null);
		        }
		        // Returning true for the key-down event as well keeps the field from inserting a
		        // line break or moving focus by itself; the script event fires once, on key up.
		        return true;
		    }
		    return false;
		});
		
		// The buttons are looked up only here, so with the simple layout all of these fields stay
		// null.
		if(useSimpleLayout == false)
		{
			scanButton = (ImageButton) linearLayout.findViewById(R.id.poirow_scan);
			recordButton = (ImageButton) linearLayout.findViewById(R.id.poirow_record);			
			
			launchMailButton = (ImageButton) linearLayout.findViewById(R.id.poirow_launch_mail);
			launchPhoneButton = (ImageButton) linearLayout.findViewById(R.id.poirow_launch_phonecall);
			launchSmsButton = (ImageButton) linearLayout.findViewById(R.id.poirow_launch_sms);
			
			launchMailButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if(editText.getText() != null)
						{
							String mailAddress = getValueFromUi().asString("");
							// Launches only for text of at least 3 characters that contains '@'.
							// The text comes from getValueFromUi, so formatValue has already
							// normalised it.
							if(mailAddress.length() >= 3 && mailAddress.indexOf("@") != -1)
							{
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("message/rfc822");						
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailAddress});
								intent.putExtra(Intent.EXTRA_SUBJECT, "");
								intent.putExtra(Intent.EXTRA_TEXT, "");
								context.startActivity(Intent.createChooser(intent, "Email"));
							}
						}
					}
					catch(Throwable exc)
					{
						CrashReportSenderFennetro.instance().onExceptionMainThread(TextInputView.this, getErrorInfo("launchMailButton"), exc);
					}
				}
			});
			
			launchPhoneButton.setOnClickListener((v) ->
                {
                    try
                    {
                        if(editText.getText() != null)
                        {
                            String phoneNumber = getValueFromUi().asString("").trim();
                            // The trimmed number needs at least 3 characters; ACTION_CALL places
                            // the call instead of only opening the dialer.
                            if(phoneNumber.length() >= 3)
                            {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                context.startActivity(intent);
                            }
                        }
                    }
                    catch(Throwable exc)
                    {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo("launchPhoneButton"), exc);
                    }
                });

			launchSmsButton.setOnClickListener((v) ->
                {
                    try
                    {
                        if(editText.getText() != null)
                        {
                            String phoneNumber = getValueFromUi().asString("").trim();
                            if(phoneNumber.length() >= 3)
                            {
                                // Opens an SMS composer with the number as address and an empty
                                // message body.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setType("vnd.android-dir/mms-sms");
                                intent.putExtra("address"  , phoneNumber);
                                intent.putExtra("sms_body", "");
                                context.startActivity(intent);
                            }
                        }
                    }
                    catch(Throwable exc)
                    {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo("launchSmsButton"), exc);
                    }
                });
			
			// Each launcher is made visible only when its flag is set; otherwise it keeps the
			// visibility the layout gives it.
			if(platformUiConfigObject.isDisplayEmailLauncher())
			{
				launchMailButton.setVisibility(View.VISIBLE);
			}
			if(platformUiConfigObject.isDisplaySmsLauncher())
			{
				launchSmsButton.setVisibility(View.VISIBLE);
			}
			if(platformUiConfigObject.isDisplayPhonenumberLauncher())
			{
				launchPhoneButton.setVisibility(View.VISIBLE);
			}			
			
			scanButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						log.info("Launching BarcodeScanner");
						InputTypeLaunchHelper.launchBarcodeScanner(qrcCodeScanResult -> {
                            String qrcCode;
                            try
                            {
                                // Missing or empty scan contents leave the field unchanged. A hit
                                // replaces the text and fires the edit script event explicitly,
                                // because setValueToUi mutes the change event.
                                if((qrcCodeScanResult.getContents() != null ) && (qrcCodeScanResult.getContents().length() > 0))
                                {
                                    qrcCode = qrcCodeScanResult.getContents();
                                    setValueToUi(new GpsDataTrivialValue(qrcCode));
                                    evalJavaScript(JsEventType.onAttribEdit, null);
                                }
                            }
                            catch(Throwable exc)
                            {
                                exc.printStackTrace();
                                log.error("Failed to read barcode scanner result: " + qrcCodeScanResult.toString());
                            }
                        });
					}
					catch(Throwable exc)
					{
						CrashReportSenderFennetro.instance().onExceptionMainThread(TextInputView.this, getErrorInfo("scanButton"), exc);
					}
				}
			});			
			
			recordButton.setOnClickListener((v) ->
                    {
                        try
                        {
                            // A fresh id is stored so onActivityResult_2 can recognise the result
                            // of this launch. A later press replaces it, so the result of an
                            // earlier launch is then ignored.
                            currentRecordRequestId = FennetroApplication.getNextActivityRequestId();

                            String preferredLanguage = "free_form";

                            String explanationText = "";
                            // The hint text is chosen by attribute kind, first match wins; if no
                            // kind matches, the hint stays empty.
                            if (getPoiAttribConfig().isString() || getPoiAttribConfig().isStringMultiLine())
                            {
                                explanationText = (String) context.getText(R.string.lang_voicerecognition_string);
                            }
                            else if (getPoiAttribConfig().isIntegral())
                            {
                                explanationText = (String) context.getText(R.string.lang_voicerecognition_int);
                            }
                            else if (getPoiAttribConfig().isFloat())
                            {
                                explanationText = (String) context.getText(R.string.lang_voicerecognition_float);
                            }
                            else if ("phonenumber".equals(getPoiAttribConfig().getType()))
                            {
                                explanationText = (String) context.getText(R.string.lang_voicerecognition_phonenumber);
                            }
                            else if ("email".equals(getPoiAttribConfig().getType()))
                            {
                                explanationText = (String) context.getText(R.string.lang_voicerecognition_email);
                            }

                            log.info("Launching Voice Recognition with request ID " + currentRecordRequestId);
                            InputTypeLaunchHelper.launchVoiceRecognition(context, currentRecordRequestId, preferredLanguage, explanationText);
                        }
                        catch(Throwable exc)
                        {
                            CrashReportSenderFennetro.instance().onExceptionMainThread(this, getErrorInfo("recordButton"), exc);
                        }
                    });
		}
		
		// One listener serves both the field and the label, so tapping either fires the click
		// script event.
		final OnClickListener clickListener = (v) -> evalJavaScript(JsEventType.onAttribClicked, null);
		editText.setOnClickListener(clickListener);
		label.setOnClickListener(clickListener);

		
		setHorizontalFilling(true);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(linearLayout, layoutParams);

		setDefaultConfig();
		
		// A hidden attribute with no value from the server is filled with the parsed config
		// default.
		if(poiAttribConfig.isVisible() == false && poiData != null)
		{
			String valueFromServer = poiData.getPoiValue(poiAttribConfig.getId(), (String)null); 
			
			if(valueFromServer == null)
			{
				GpsDataAttribValue currentValue = poiAttribConfig.getDefaultValueParsed();
				setValueToUi(currentValue);
			}
		}	
	}

	@Override
	public void setUi(UiCssParserAndroid css2jsonParsedObject)
	{
		super.setUi(css2jsonParsedObject);
		// The parsed style is applied to the label and the field separately, depending on which
		// part it targets.
		if(css2jsonParsedObject.isLabel()) css2jsonParsedObject.applyTo(label);			
		if(css2jsonParsedObject.isValue()) css2jsonParsedObject.applyTo(editText);			
	}
	
	@Override
	public void notifyShardLoaded()
	{
		// Once the shard is loaded, a generated number is requested if the attribute has a usable
		// rest call URI.
		loadNumberRangeNextVal();
	}

	/**
	 * Returns true for empty text and in-range numbers. Returns false for out-of-range,
	 * unparsable, or empty-but-mandatory values, and out of range also shows a toast. Bounds come
	 * from the value holder, not from pac. Non-numeric attributes always pass.
	 */
	private boolean checkNumbers(Context context, PoiAttribConfig pac, String value)
	{		
		boolean retVal = true;

		if(value == null || value.length() == 0) return true; 

		try
		{
			
			if(pac.isIntegral())
			{
				// Integral text is reduced by STFU.stripToNumeric before parsing. A lone minus
				// counts as empty, so a sign typed on its own does not fail the check.
				String filtered = STFU.stripToNumeric(value);
				if("-".equals(filtered))
					filtered = "";
				if(filtered.length() > 0)
				{
					long tmp = 0;
					tmp = Long.parseLong(filtered);

					long min = (long) valueHolder.getMin();
					long max = (long) valueHolder.getMax();
					// e.g. with min 1 and max 100, "150" shows the range toast and fails, while
					// "50" passes.
					if(tmp < min || tmp > max)
					{
						String msg = context.getString(R.string.lang_minmax_error, min, max);
						Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
						toast.show();
						retVal = false;
					}
				}
				else if(getPoiAttribConfig().isMandatory())
				{
					retVal = false;
				}
			}
			else if(pac.isFloat())
			{
				String filtered = value.trim();
				if("-".equals(filtered))
					filtered = "";
				if(filtered.length() > 0)
				{
					double tmp = 0;
                    // Unparsable float text fails at once, without a toast.
                    tmp = toDouble(filtered, Double.NaN);
                    if(Double.isNaN(tmp))
                        return false;
					double min = valueHolder.getMin();
					double max = valueHolder.getMax();
					if(tmp < min || tmp > max)
					{
						String msg = context.getString(R.string.lang_minmax_error_decimal, min, max);
						Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
						toast.show();
						retVal = false;						
					}
				}
				else if(getPoiAttribConfig().isMandatory())
				{
					retVal = false;
				}
			}
			
		}
		catch(Throwable e)
		{
			// Any parse failure, such as a number too long for Long.parseLong, counts as invalid.
			e.printStackTrace();
			log.error("Can't parse value: " + e.toString());
			return false;
		}
		return retVal;
	}

	private NumberFormat getNumberFormat(Locale locale)
	{
	    if(!numberFormatCache.containsKey(locale))
        {
            numberFormatCache.put(locale, NumberFormat.getInstance(locale));
        }
	    return numberFormatCache.get(locale);
    }

	/**
	 * Returns opt_default_value for null, empty or unparsable text. "1.5" parses in US format and
	 * the locale formats are skipped. For "1,5" the US format reads the comma as grouping and
	 * gives 15, but because there is a comma and no point the device locale parses again: a German
	 * device gives 1.5, a US device keeps 15. "abc" fails in all three formats and returns the
	 * default. NumberFormat.parse stops at the first character it cannot use, so "12abc" gives 12.
	 */
	public double toDouble(String text, double opt_default_value)
    {
		if(text == null || text.length() == 0)
			return opt_default_value;

		text = text.trim();

		double retVal;
		boolean checkLocaleFormat = true;

		// Parse with the US format first; fall back to the locale formats if that fails
		// or if the number has a ',' but no '.'
        try
        {
            // A comma at the first position does not count here.
            boolean hasCommaOnly = text.indexOf(',') > 0 && text.indexOf('.') == -1;
            retVal = getNumberFormat(Locale.US).parse(text).doubleValue();
            checkLocaleFormat = hasCommaOnly;
        }
        catch(ParseException e)
        {
            // If the US parse fails, checkLocaleFormat stays true, so the device locale and then
            // the German format are tried.
            retVal = opt_default_value;
        }

        if(checkLocaleFormat)
        {
            try
            {
                retVal = getNumberFormat(Locale.getDefault()).parse(text).doubleValue();
                log.info("Float parse from {} to {} with locale {}", text, retVal, Locale.getDefault());
            }
            catch(ParseException e){
                try
                {
                    // Last attempt with the German number format
                    retVal = getNumberFormat(Locale.GERMANY).parse(text).doubleValue();
                    log.info("Float parse from {} to {} with locale {}", text, retVal, Locale.GERMANY);
                }
                catch(ParseException e2)
                {
                    log.warn("Float parse of {} failed: {}", text, e2.toString());
                    return opt_default_value;
                }
            }
        }

		return retVal;
	}

	/**
	 * Returns "" for null or empty text and leaves non-numeric text unchanged. Integral text is
	 * rounded to a whole number. Float text is printed again with exactly getMaximumFractionDigits
	 * digits; e.g. with 2 digits "3.14159" becomes "3.14" and "7" becomes "7.00". String.format
	 * uses the default locale, so the separator can be a comma.
	 */
	private String formatIfFloat(PoiAttribConfig pac, String value)
	{
		String retVal = value;
		
		if(retVal == null || retVal.length() == 0) return "";
		
		if(pac != null && pac.isNumeric()) 
		{
			if(pac.isIntegral())
			{
				retVal = "" + Math.round(FennetroConstants.toDouble(retVal, 2));
			}
			else
			{
				try
				{
					String filtered = value.trim();				

					if(filtered.length() > 0)
					{
						double db = 0d;					
						// Always use toDouble which regards various number value formats
						db = toDouble(filtered, 0d);
						retVal = String.format("%." + pac.getMaximumFractionDigits() + "f", db);						
					}
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					log.error("Can't parse value: "+e.toString());
				}
			}			
		}
		return retVal;
	}
	
	/**
	 * Installs the only focus listener on the field. The caller's listener from
	 * setOnFocusChangeListener is chained at the end.
	 */
	private void plausiCheckEditText()
	{
		editText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false)
				{
					try
					{							
						// Read through getValueFromUi, so the text is already normalised by
						// formatValue.
						String value = getValueFromUi().asString("");
						PoiAttribConfig pac = getPoiAttribConfig();
						if(checkNumbers(getContext(), pac, value) == false)
						{
							// Numbers that fail the check are clamped to the nearest config bound,
							// e.g. 150 with max 100 becomes 100. Text that Double.parseDouble
							// rejects throws into the catch and stays as it is. A failed check
							// never fires onAttribEditFocusChangePost.
							if(pac.isIntegral() || pac.isFloat())
							{
								double vDouble = Double.parseDouble(value);
								if(vDouble < pac.getMin())
								{										
									setValueToUi(new GpsDataTrivialValue(pac.getMin()));
								}
								else if(vDouble > pac.getMax())
								{
									setValueToUi(new GpsDataTrivialValue(pac.getMax()));
								}
							}
						}
						else
						{
							evalJavaScript(JsEventType.onAttribEditFocusChangePost, null);
						}
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						if(poiAttribConfig != null) 
						{
							log.error("Failed to check value in field "+poiAttribConfig.getId());
						}
						else
						{
							log.error("Failed to check value in field, poiAttribConfig is null");
						}
					}
				}
				// Runs on both focus gain and focus loss, after any check.
				if(onFocusChangeListener != null)
				{
					onFocusChangeListener.onFocusChange(v, hasFocus);
				}
			}
		});

	}	

	/**
	 * The keyboard request is posted so it runs after the current message. new Handler() binds to
	 * the calling thread's Looper, so this must be called on a thread that has one, normally the
	 * UI thread.
	 */
	public void forceShowKeyboard()
	{
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(
						editText, 2);
			}
		});
	}

	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener)
	{
		// Stored rather than set on the field, so the validation listener stays in place and calls
		// this one afterwards.
		this.onFocusChangeListener = onFocusChangeListener;
	}

	@Override
	public void setAutoFocusable(boolean focusable)
	{
		// do nothing
	}

	/**
	 * When checkNumbers fails, a message with the parent label prefix, the label, the text and the
	 * holder bounds is added to md and the result is false. Otherwise a mandatory attribute needs
	 * non-empty text, and an optional one always passes.
	 */
	@Override
	public boolean hasMandatoryValue(MandatoryDetails md)
	{
		String value = getValueFromUi().asString("");
		if(checkNumbers(getContext(), getPoiAttribConfig(), value) == false)
		{
			String parentPrefix = "";
			if (poiInPoiParentView != null)
				parentPrefix = poiInPoiParentView.getPoiAttribConfig().getLabel() + "-";
			md.addLabel(getContext().getString(R.string.poi_plausi_mandatory, parentPrefix + getPoiAttribConfig().getLabel(), value, valueHolder.getMin() + "", valueHolder.getMax() + ""));
			return false;
		}
		if(getPoiAttribConfig().isMandatory())
		{
			return value.length() > 0;
		}
		return true;
	}
	
	@Override
	public void setHorizontalFilling(boolean fill)
	{
		if(fill)
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		else
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setMultiLine(boolean isMultiline)
	{
		if(isMultiline)
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		else
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void setEditable(boolean isEnabled)
	{
		editText.setEnabled(isEnabled);
		editText.setClickable(isEnabled);
		editText.setLongClickable(isEnabled);
		editText.setFocusable(isEnabled);
		editText.setFocusableInTouchMode(isEnabled);
	}

	@Override
	public void setInputHint(String inputHint)
	{
		editText.setHint(inputHint);
	}

	@Override
	public void setScannable(boolean isScannable)
	{
		// With the simple layout there is no scan button, so the call has no effect.
		if(scanButton == null)
		{
			return;
		}
		if(isScannable)
		{
			scanButton.setVisibility(View.VISIBLE);
		}
		else
		{
			scanButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setRecordable(boolean isRecordable)
	{
		// With the simple layout there is no record button, so the call has no effect.
		if(recordButton == null)
		{
			return;
		}
		if(isRecordable)
		{
			recordButton.setVisibility(View.VISIBLE);
		}
		else
		{
			recordButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the restCallUri flag and, when NumberRangeCache accepts it, asks the shared cache for
	 * the next number. A value is requested when there is no usable value, or when a numeric
	 * trivial value still equals the config value at index 0; e.g. a config value 0 with a current
	 * value 0 triggers a request.
	 */
	public void loadNumberRangeNextVal()
	{
		restCallUri = getPoiAttribConfig().getFlag("restCallUri", null);
		
		if(NumberRangeCache.isValidRestCallUri(restCallUri))
		{
			// Request a generated value from the server if no usable value is set yet
			// or the numeric value still equals the config value
			GpsDataAttribValue val = valueHolder.getValue();
			boolean isSet = valueHolder.hasUsableValue();
			boolean needsAutoGenerated = (val instanceof GpsDataTrivialValue && isSet && poiAttribConfig.isNumeric() && val.toObjectRaw().equals(poiAttribConfig.getValue(0))) || !isSet;
			if(needsAutoGenerated)
			{
				if(NumberRangeCache.isValidRestCallUri(restCallUri))
				{
					poiShard.getFennetroApplication().getNumberRangeCache().accessNumberRangeNextVal(restCallUri, new I_NumberRangeCb()
					{
						@Override
						public void onNumberRangeValue(String resultValue, String error)
						{
							try
							{
								if(error == null)
								{
									log.info("Generated numberRange={} on server: {}", resultValue, restCallUri);
									// On success the number is stored in the holder and shown. The
									// field is then locked and the after-change script event is
									// fired on the UI thread, because setValueToUi muted it.
									valueHolder.setValue(resultValue);
									setValueToUi(valueHolder.getValue());
									editText.post(() -> {
										setEditable(false);
										evalJavaScript(JsEventType.onAttribAfterTextChangedPost, null);
									});
								}
								else
								{
									// On error a toast shows the server message, and the field is
									// made editable again.
									poiShard.getFennetroApplication().showToast(R.string.poi_generateNumber_error, error, Toast.LENGTH_LONG);
									editText.post(() -> setEditable(true));
								}
							}
							catch(Throwable exc)
							{
								exc.printStackTrace();
							}
						}
					}, getPoiAttribConfig());						
				}
			}
		}
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data)
	{
		// Returns false for a null intent. Otherwise it returns true exactly when the request code
		// matches the latest voice launch, even if no match could be used.
		boolean wasIntentSet = data != null;
		
		if(wasIntentSet == false)
		{
			log.warn("Ignore requestCode=" + requestCode + " resultCode=" + ServiceMain.resultCodeToString(resultCode) + ", intent is null");
			return false;
		}
		else
		{
			boolean retVal = false;
			if(requestCode == currentRecordRequestId)
			{
				retVal = true;
				try
				{
					ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);

					if(matches.size() >= 1)
					{
						// Integral: matches are tried in order and the first one that parses as an
						// int wins; e.g. ["twelve", "12"] sets 12. If none parses, the code falls
						// through to the warning.
						if(getPoiAttribConfig().isIntegral())
						{
							for(String s: matches)
							{
								try
								{
									int asInt = Integer.parseInt(s);
									setValueToUi(new GpsDataTrivialValue(asInt));
									
									log.info("VoiceRecognition Result: "+asInt);
									evalJavaScript(JsEventType.onAttribEdit, null);
									return true;
								}
								catch(Throwable exc)
								{
									exc.printStackTrace();
								}
							}
						}
						else if(getPoiAttribConfig().isFloat())
						{
							for(String s: matches)
							{
								double asDouble = STFU.toDouble(s, 0d);
								setValueToUi(new GpsDataTrivialValue(asDouble));
								evalJavaScript(JsEventType.onAttribEdit, null);
								log.info("VoiceRecognition Result: "+asDouble);
								return true;
							}
						}
						else
						{
							// Other types take the first match as plain text.
							setValueToUi(new GpsDataTrivialValue(matches.get(0)));
							log.info("VoiceRecognition Result: "+matches.get(0));
							return true;
						}
					}
					log.warn("Voice Recognition returned no parseable results!"+matches.toString());
				}
				catch(Throwable exc)
				{
					exc.printStackTrace();
					log.error("Failed to process Voice Recognition result: data="+data+": "+exc.toString());
				}
			}
			
			return retVal;
		}		
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = super.toBundle();
		// Adds the normalised field text, as returned by getValueFromUi, to the base bundle under
		// BUNDLE_VALUE.
		bundle.putString(BUNDLE_VALUE, getValueFromUi().asString(""));
		return bundle;
	}

	/**
	 * Normalises text for comparison and output. Empty text becomes the config default; floats go
	 * through STFU.formatToDottedDecimal; integers go through FennetroConstants.toLong with 0 as
	 * fallback, so "abc" becomes "0". Other text is unchanged, and a null config returns the input
	 * as it is.
	 */
	public String formatValue(String value)
	{
		PoiAttribConfig pac = getPoiAttribConfig();
		if(pac == null) {
			return value;
		}

		if(value==null || value.length()==0) {
		    value = pac.getDefaultValue();
        }

		if(pac.isFloat())
		{
			value = STFU.formatToDottedDecimal(value);
		}
		else if(pac.isIntegral())
		{
			value = ""+FennetroConstants.toLong(value, 0L);
		}
		return value;
	}
	
	@Override
	public boolean hasValueChanged()
	{
		// The server value is normalised the same way as the UI value, so both strings use the
		// same number form.
		String formattedServerValue = formatValue(serverSyncValue.asString(""));
		String fennetroEditorValue = getValueFromUi().asString("");
		
		// Without a server form, the value counts as changed when the UI text differs from the
		// config default.
		if(formattedServerValue == null)
			return fennetroEditorValue != null && !fennetroEditorValue.equals(poiAttribConfig.getDefaultValue());

		boolean valuesAreEqual;
		// Floats are compared as numbers through FennetroConstants.equals, with the config default
		// used for text that will not parse; other kinds compare the strings exactly.
		if(poiAttribConfig.isFloat())
		{
			double defaultValue = poiAttribConfig.getDefaultValue(0d);
			double sValue = FennetroConstants.toDouble(formattedServerValue, defaultValue);
			double rValue = FennetroConstants.toDouble(fennetroEditorValue, defaultValue);
			valuesAreEqual = FennetroConstants.equals(rValue, sValue);
		}
		else
		{
			valuesAreEqual = formattedServerValue.equals(fennetroEditorValue);
		}

		if(valuesAreEqual == false)
		{
			log.info("Value has changed: "+this.getPoiAttribConfig().getId()+" type="+getPoiAttribConfig().getType()+": "+formattedServerValue+" -> "+getValueFromUi());
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public GpsDataAttribValue getValueFromUi()
	{
        // The normalised text is wrapped by the holder type. Integral is checked before numeric,
        // so integers never become doubles.
        String result = formatValue(editText.getText().toString());

		if(valueHolder.isIntegral())
			return new GpsDataTrivialValue(FennetroConstants.toInteger(result));
		if(valueHolder.isNumeric())
			return new GpsDataTrivialValue(FennetroConstants.toDouble(result));

		return new GpsDataTrivialValue(result);
	}

	@Override
	public GpsDataAttribValue getUnformattedValueFromUi()
	{
		// Raw field text, without formatValue.
		return new GpsDataTrivialValue(editText.getText().toString());
	}
	
	@Override
	public String getLabel()
	{
		return label.getText().toString();
	}

	@Override
	public void setLabel(String label)
	{
		this.label.setText(label);
	}

	@Override
	public void setValueToUi(final GpsDataAttribValue attribValue)
	{
		setValueToUi(attribValue, null);
	}

	@Override
	public void setValueToUi(final GpsDataAttribValue attribValue, final MapFennetro opt_args)
	{
		// Runs directly on the main thread; from any other thread it posts itself to the field's
		// queue and runs later.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			String value = attribValue.asString("");

			// Numbers are formatted for display before they are written.
			value = formatIfFloat(poiAttribConfig, value);

			// Mutes the change event unless opt_args sets triggerJsEvent to true. Events are
			// switched back on after setText either way.
			triggerJsEvents = opt_args != null && opt_args.get("triggerJsEvent", false);

            editText.setText(value);
            editText.refreshDrawableState();

			triggerJsEvents = true;
		}
		else
		{
			editText.post(() -> setValueToUi(attribValue, opt_args));
		}
	}

	@Override
	public void setNextFocusId(int nextFocusId)
	{		
		super.setNextFocusId(nextFocusId);
		// The same target is set for down, forward and right navigation from the field.
		editText.setNextFocusDownId(nextFocusId);
		editText.setNextFocusForwardId(nextFocusId);
		editText.setNextFocusRightId(nextFocusId);
		editText.setImeOptions(5);
	}
	
	/**
	 * Selects the given text range, clamped to the length of the text.
	 * @param start first selected index
	 * @param end index after the last selected character
	 */
	public void setSelection(int start, int end)
	{
		if(start < 0) start = 0;
		if(end > editText.length()) end = editText.length();
		// e.g. start 5 and end 10 on a 3-character text clamp end to 3, which is below start, so
		// nothing is selected.
		if(end < start) return;
		editText.setSelection(start, end);
	}

	@Override
	public void destroyInput()
	{
		// Detaches the key listener before the base teardown, so Enter and Tab no longer reach the
		// script wrapper.
		editText.setOnKeyListener(null);
		super.destroyInput();
	}
	
	@Override
	public void convertView(ValueHolderContainer valueHolderContainer, ValueHolder newValueHolder)
	{
		super.convertView(valueHolderContainer, newValueHolder);
		// After the base class switches to the new holder, the field shows that holder's value or
		// its default.
		GpsDataAttribValue newValue = valueHolder.getValueOrDefault();
		
		setValueToUi(newValue);
	}

	@Override
	protected void fromBundle(Bundle bundle)
	{
		// Restores the text saved by toBundle. A missing key leaves the field unchanged, and
		// errors go to the crash reporter.
		if (bundle.containsKey(BUNDLE_VALUE))
		{
			try
			{
				final String bundleString = bundle.getString(BUNDLE_VALUE);
				setValueToUi(new GpsDataTrivialValue(bundleString));
			}
			catch(Throwable exc)
			{
				CrashReportSenderFennetro.instance().onExceptionMainThread(TextInputView.this, getErrorInfo("fromBundle"), exc);
			}
		}
	}

	@Override
	public boolean canConvertView()
	{
		return true;
	}	
}
