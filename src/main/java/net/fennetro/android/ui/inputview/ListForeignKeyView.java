/*
 * Shows a form row whose button opens a dialog for picking one or more records of a parent POI
 * type, storing their keys as this attribute's value. The constructor builds the title and button
 * row, a dialog with a filter field above a scrollable list of ListEntryForeignKey rows loaded
 * from the database, and barcode-scan and voice buttons that select entries by matching text. The
 * checked flags of listEntries are the shared state: getValueFromUi joins the checked keys,
 * setMultiSelectedLabel shows them on the button, and toBundle and fromBundle save and restore
 * them. setValueToUi also copies reference attributes of the chosen record into the shard through
 * onForeignKeyChange.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.util.ArrayList;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

public class ListForeignKeyView extends InputViewBase
{
    /**
     * Request code of the last voice recognition launch; it stays -1 until the record button is
     * pressed, and onActivityResult_2 compares incoming results against it.
     */
    private int currentRecordRequestId = -1;
	private PoiShard poiShard;
	final Activity context;
	
	private final TextView label;
	private final Button button;
	private final ImageButton recordButton;
	private final ImageButton scanButton;
	private final LinearLayout buttonLayout;
	private GpsData gpsData;
	
	final Dialog dialog;
	private final LinearLayout rowContainerLayout;
	private final LinearLayout dialogRootLayout;
	private final EditText filterText;
	
	ListEntryForeignKey nothingSelectedEntry = null;
	/**
	 * Every row the dialog can show, in the order fillSelectBoxItems added them; their checked
	 * flags are the selection that this view reads, saves and restores.
	 */
	final ArrayList<ListEntryForeignKey> listEntries = new ArrayList<>();
	
	/**
	 * In single-select mode, selectEntry and fromBundle stop at the first matching entry; in
	 * multi-select mode they keep checking further matches.
	 */
	final boolean isMultiSelectList;
	
	private static final String BUNDLE_LISTVALUES = "listvalues";

	
	protected ListForeignKeyView(PoiShard poiShard, JsWrapperAndroid wrapper, final Activity context, ValueHolder valueHolder, GpsData gpsData, InputViewBase parentInputView, boolean gpsdataLoaded)
	{
		super(poiShard, valueHolder, parentInputView, gpsdataLoaded, wrapper);
		this.poiShard = poiShard;
		this.context = context;
		this.gpsData = gpsData;
		
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		buttonLayout = (LinearLayout) layoutInflater.inflate(R.layout.poi_row_select, null);
		
		label = (TextView) buttonLayout.findViewById(R.id.poirow_title);
		renderTitle(buttonLayout, label);
		
		if ("list_multiselect".equals(poiAttribConfig.getType()))
			isMultiSelectList = true;
		else
			isMultiSelectList = false;
		
		dialogRootLayout = new LinearLayout(context);
		dialogRootLayout.setOrientation(LinearLayout.VERTICAL);
		filterText = new EditText(context);
		// Runs updateVisibleItems after each edit, so the rows narrow as the user types.
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}	
			@Override
			public void afterTextChanged(Editable s) {
				updateVisibleItems();						
			}
		});
		dialogRootLayout.addView(filterText);
		filterText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		filterText.setEms(10);
		
		rowContainerLayout = new LinearLayout(context);
		rowContainerLayout.setOrientation(LinearLayout.VERTICAL);
		// Entries must be filled before the size check below: with 9 entries the filter field is
		// hidden, with 10 it is shown.
		fillSelectBoxItems(gpsData, layoutInflater);	
		if(listEntries.size() < 10)
			filterText.setVisibility(GONE);
		
		ScrollView scl = new ScrollView(context);
		scl.addView(rowContainerLayout);
		dialogRootLayout.addView(scl);
		
		dialog = new Dialog(context, R.style.Theme_DialogWhite);
		dialog.setContentView(dialogRootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setTitle(poiAttribConfig.getLabel());		
		
		button = (Button) buttonLayout.findViewById(R.id.poirow_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// Rebuilds the rows before showing the dialog, so they match the current
					// filter text.
					updateVisibleItems();
					dialog.show();
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(ListForeignKeyView.this, getErrorInfo("button"), ex);
				}
			}
		});
		// Both closing paths refresh the button text, so it reflects entries checked while the
		// dialog was open.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setMultiSelectedLabel();
			}			
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setMultiSelectedLabel();
				
			}
		});
		
		scanButton = (ImageButton)buttonLayout.findViewById(R.id.poirow_scan);
		recordButton = (ImageButton)buttonLayout.findViewById(R.id.poirow_record);
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{					
					log.info("Launching BarcodeScanner");				
					InputTypeLaunchHelper.launchBarcodeScanner((ScanIntentResult scanResult) -> {
						// A null or empty scan leaves the selection untouched; otherwise
						// everything is unchecked and each ';'-separated part is passed to
						// selectEntry, e.g. "A;B" tries "A" and then "B".
						if(scanResult.getContents() != null && scanResult.getContents().length() > 0)
						{
							resetEntriesChecked();
							String[] scanContent = scanResult.getContents().split(";");
							for(String entry: scanContent)
								selectEntry(entry);
							setMultiSelectedLabel();
						}
					});
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(ListForeignKeyView.this, getErrorInfo("scanButton"), ex);
				}
			}
		});
			
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// A fresh id is stored before launching, so onActivityResult_2 can tell this
					// launch's result apart from other activity results.
					currentRecordRequestId = FennetroApplication.getNextActivityRequestId();
					String prompt = (String) context.getText(R.string.lang_voicerecognition_select);		
					log.info("Launching Voice Recognition with request ID " + currentRecordRequestId);					
					InputTypeLaunchHelper.launchVoiceRecognition(context, currentRecordRequestId, "free_form", prompt);
				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(ListForeignKeyView.this, getErrorInfo("recordButton"), ex);
				}
			}
		});
		
		// Sets the initial button text from the entries that fillSelectBoxItems checked.
		setMultiSelectedLabel();
		
		addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setDefaultConfig();			
	}
	
	/**
	 * Creates one entry for each meta-info pair (key, text) of the parent POI type and checks
	 * those matching the stored value. If the stored value is non-empty and matched nothing, an
	 * extra checked entry is appended that uses the value as both key and text, so the value still
	 * shows and is kept by getValueFromUi. No views are added here; updateVisibleItems places the
	 * rows.
	 */
	public void fillSelectBoxItems(GpsData data, final LayoutInflater layoutInflater)
	{	
		final PoiAttribConfig attribConfig = getPoiAttribConfig();
		
		String currentValue = this.valueHolder.getValue().asString(""); 
		String poiUniqueIdParent = attribConfig.getPoiUniqueIdParent();
		PoiConfig foreignPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiUniqueIdParent); 				
		// The entry order in the dialog follows this map's iteration order.
		Map<String, String> poiInstanceMetaInfo = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiInstanceMetaInfo(poiUniqueIdParent, true);				
			
		boolean isCurrentValueInMetaInfo = false;
		
		for( Map.Entry<String, String> entry : poiInstanceMetaInfo.entrySet() )
		{	
			final ListEntryForeignKey foreignKeyListEntry = new ListEntryForeignKey(this, entry.getKey(), entry.getValue(), foreignPoiConfig, layoutInflater);
			listEntries.add(foreignKeyListEntry);
			if(foreignKeyListEntry.matches(currentValue))
			{
				foreignKeyListEntry.setChecked(true);
				isCurrentValueInMetaInfo = true;
			}
		}		
		
		if(currentValue != null && currentValue.length() != 0)
		{
			if(!isCurrentValueInMetaInfo)
			{
				ListEntryForeignKey currentValueEntry = new ListEntryForeignKey(this, currentValue, currentValue, foreignPoiConfig, layoutInflater);
				currentValueEntry.setChecked(true);
				listEntries.add(currentValueEntry);				
			}
		}
		else if(nothingSelectedEntry != null)
			nothingSelectedEntry.setChecked(true);
	}
	
	/**
	 * Clears the rows and re-adds each entry whose label or key contains the filter text, ignoring
	 * case; an empty filter shows them all. For example, the filter "ab" shows an entry labelled
	 * "Cable".
	 */
	public void updateVisibleItems()
	{
		String sub = filterText.getText().toString().toLowerCase();
		rowContainerLayout.removeAllViews();
		for(ListEntryForeignKey entry: listEntries)
		{
			if (sub == null || sub.length() == 0 || entry.getLabel().toLowerCase().contains(sub) || entry.getKey().toLowerCase().contains(sub))
				rowContainerLayout.addView(entry.getLayout());
		}
	}
	
	/**
	 * Loads the record stored under the selected key; if the record or its data is missing,
	 * nothing happens. Otherwise, for each reference attribute of this POI config, the value at
	 * the tail of its path is read from the foreign data and written into the shard at the full
	 * path; attributes whose path has no tail are skipped. Finally the foreign record's
	 * poiUniqueId is written under the parent standard path.
	 */
	void onForeignKeyChange(ListEntryForeignKey currentSelectedListkey)
	{		
		EnmeaState enmeastate = DBManager2.getInstance(null).getDBClient().getDbGpsData().getGpsDataForReading(currentSelectedListkey.getKey());
		if (enmeastate != null)
		{
			GpsData foreignGpsData = enmeastate.getGpsDataForReading();
			if(foreignGpsData != null)
			{				
				PoiConfig poiConfig = getPoiAttribConfig().getPoiConfig();
				PoiAttribConfig[] referenceAttribConfigArr = poiConfig.getReferenceAttribConfigArr(null);
				
				for(PoiAttribConfig attrib: referenceAttribConfigArr)
				{
					PathId gpsDataPathId = attrib.getGpsDataPathId(PoiConfigManagerDB.instance());
					PathId tailAll = gpsDataPathId.getTailAll();
					if(tailAll == null) continue;
					
					GpsDataAttribValue attribValue = foreignGpsData.get(tailAll);
					poiShard.updateValue(gpsDataPathId.getPathStr(), attribValue);					
				}
				poiShard.getGpsData(false).put(PathId.PARENT_STD("poiUniqueId"), foreignGpsData.getPoiUniqueId());
			}
		}
	}
	
	/**
	 * Joins the visible strings of the checked entries with ", " into the button text, e.g.
	 * "North, South"; with nothing checked it shows the none-selected text, and after an exception
	 * it falls back to the generic title.
	 */
	private void setMultiSelectedLabel()
	{
		try 
		{
			StringBuilder buff = new StringBuilder();
			boolean first = true;
			for (ListEntryForeignKey e: listEntries)
			{
				if (e.isChecked())
				{
					if (first)
						first = false;
					else
						buff.append(", ");
					buff.append(e.getVisibleString());
				}
			}
			if (buff.length() > 0)
				button.setText(buff.toString());
			else
				button.setText(R.string.lang_multiselect_none_selected);
		} 
		catch (Throwable e)
		{
			e.printStackTrace();
			button.setText(R.string.lang_title_multiselect);
		}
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

	void uncheckAll() 
	{
		for (ListEntryForeignKey e: listEntries)
			e.setChecked(false);
	}
	
	/**
	 * With fill the row spans the parent's width; otherwise it wraps its content.
	 */
	@Override
    public void setHorizontalFilling(boolean fill) 
    {
    	LinearLayout.LayoutParams layoutParams;
    	
    	if (fill) 
    		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	else
    		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	buttonLayout.setLayoutParams(layoutParams);
    }

	@Override
	public void setMultiLine(boolean multiline) 
	{
		if(multiline)
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
		else
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void setEditable(boolean editable)
	{
		button.setEnabled(editable);
	}

	@Override
	public void setUi(UiCssParserAndroid uiCss)
	{
		super.setUi(uiCss);
		// Label styles go to the title and value styles go to the button that shows the selection.
		if (uiCss.isLabel()) uiCss.applyTo(label);
		if (uiCss.isValue()) uiCss.applyTo(button);
	}
	
	@Override
	public void setAutoFocusable(boolean autoFocus)
	{
		//nop
	}
	
	@Override
	public void setScannable(boolean scannable)
	{
		if (scannable)
			scanButton.setVisibility(View.VISIBLE);
		else
			scanButton.setVisibility(View.GONE);		
	}
	
	@Override
	public void setRecordable(boolean recordable) 
	{	
		if(recordable)
			recordButton.setVisibility(VISIBLE);
		else
			recordButton.setVisibility(GONE);
		
	}
	
	/**
	 * A mandatory attribute counts as filled only when at least one entry is checked; a
	 * non-mandatory one always counts as filled.
	 */
	@Override
	public boolean hasMandatoryValue(MandatoryDetails details) 
	{	
		PoiAttribConfig poiAttribConfig = getPoiAttribConfig();
		if(poiAttribConfig.isMandatory())
		{			
			for(ListEntryForeignKey e: listEntries)
			{
				if (e.isChecked())
					return true;
			}
			return false;
		}
			
		return true;
	}
		
	public void resetEntriesChecked()
	{
		for(ListEntryForeignKey ei : listEntries)
			ei.setChecked(false);		
	}
	
	/**
	 * Checks the entries that match the string but never unchecks others, so callers reset first.
	 * In single-select mode it refreshes the label and returns true at the first match; in
	 * multi-select mode it checks every match and returns false, leaving the label refresh to the
	 * caller. Any exception is printed and yields false.
	 */
	public boolean selectEntry(String scannedString)
	{
		try
		{
			for(ListEntryForeignKey ei : listEntries)
			{
				if (ei.matches(scannedString))
				{
					ei.setChecked(true);
					
					if (!isMultiSelectList)
					{
						setMultiSelectedLabel();
						return true; //stop as soon as one matches
					}
				}
			}
		}			
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent intent)
	{
		// A null intent carries no data to read, so the result is reported as not handled.
		if (intent == null)
		{
			log.warn("Ignore requestCode=" + requestCode + " resultCode=" + ServiceMain.resultCodeToString(resultCode) + ", intent is null");
			return false;
		}

		// Clears the selection, then splits each recognized phrase on spaces and tries every word:
		// "red house" tries "red" and then "house". The first word that selectEntry reports as
		// matched ends handling, which only happens in single-select mode. Otherwise the label is
		// refreshed and a warning logged, and the result still counts as handled.
		if (requestCode == currentRecordRequestId)
		{
			resetEntriesChecked();
			
			ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// A missing results list is treated as empty, so the selection just stays cleared.
			if (matches == null)
				matches = new ArrayList<>();
			for(String voiceString : matches)				
			{
				String[] voiceStrings = voiceString.split(" ");
				for(String s : voiceStrings)
				{
					if(selectEntry(s))
						return true;
				}
			}
			setMultiSelectedLabel();
			log.warn("Voice Recognition returned no parseable results!" + matches.toString());
			return true;
		}
		
		return false;
	}

	/**
	 * Joins the keys of entries that are checked and have a key, using the attribute's list
	 * separator; with separator ";" and keys "7" and "9" this gives "7;9", and with nothing
	 * checked it gives "".
	 */
	@Override
	public GpsDataAttribValue getValueFromUi()
	{
		PoiAttribConfig poiAttribConfig = getPoiAttribConfig();
		
		StringBuilder buff = new StringBuilder(128);
		
		for (ListEntryForeignKey e: listEntries) 
		{
			if(e.hasKey() && e.isChecked()) 
			{
				if (buff.length() > 0) 
					buff.append(poiAttribConfig.getListSeparator());
				buff.append(e.getKey());
			}
		}
		
		GpsDataAttribValue newValueUi = new GpsDataTrivialValue(buff.toString());
		
		return newValueUi;
	}

	@Override
	public void setValueToUi(GpsDataAttribValue value)
	{
		// An unchanged value is skipped, so the selection is not reset and the foreign data is not
		// copied again.
		GpsDataAttribValue oldValueUI = getValueFromUi();
		
		if (!(oldValueUI.equals(value)))
		{
			resetEntriesChecked();
			// The whole value string goes to selectEntry unsplit.
			selectEntry(value.asString(""));
			
			for (ListEntryForeignKey ei : listEntries)
			{				
				// Foreign data is copied only from the first entry whose key equals the whole
				// value string.
				if (ei.getKey().equals(value.asString()))
				{
					onForeignKeyChange(ei);
					break;
				}
			}			
		}
	}

	@Override
	public ValueHolderContainer[] updateResultValueHolderOrReturn()
	{
		// Stores the keys currently checked in the UI into the value holder.
		valueHolder.setValue(getValueFromUi());
		return null;
	}

	@Override
	protected void fromBundle(Bundle bundle)
	{
		// Checks each entry whose key was saved, without unchecking the others; in single-select
		// mode it returns at the first match. Failures are logged, and any entries already checked
		// stay checked.
		if(bundle.containsKey(BUNDLE_LISTVALUES))
		{
			try
			{
				ArrayList<String> listentries = bundle.getStringArrayList(BUNDLE_LISTVALUES);
				for(String s: listentries)
				{
					for(ListEntryForeignKey entry: listEntries)
					{
						if(entry.getKey().equals(s))
						{
							entry.setChecked(true);
							if(isMultiSelectList == false)// single select: stop at the first match
								return;
						}
					}
				}				
			}
			catch(Throwable t)
			{
				log.error("Could not load List Selections from Bundle: " + t.getMessage());
				t.printStackTrace();
			}
		}
	}
	
	@Override
	public Bundle toBundle()
	{
		// Adds the keys of the checked entries to the base class's bundle under BUNDLE_LISTVALUES,
		// which fromBundle reads back.
		Bundle bundle = super.toBundle();
		try
		{
			ArrayList<String> listentries = new ArrayList<>();
			for(ListEntryForeignKey entry: listEntries)
			{
				if(entry.isChecked())
					listentries.add(entry.getKey());
			}
			bundle.putStringArrayList(BUNDLE_LISTVALUES, listentries);
		}
		catch(Throwable t)
		{
			log.error("Saving checked list entries to Bundel failed with exception: " + t.getMessage());
			t.printStackTrace();
		}
		return bundle;
	}
}
