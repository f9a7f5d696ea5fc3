/*
 * Renders one list-selection input row: a title, a button that shows the current selection, and
 * scan, voice and open-referenced buttons. The checked state lives in a ListInputSelectBox dialog.
 * List items arrive asynchronously. The constructor registers this view for the attribute's list
 * blob, and onListItemManagerInitialized then installs a PoiListItemManager on the main thread,
 * refreshes the dialog and re-applies the stored value. Dialog choices, barcode scans and voice
 * results all end in setMultiSelectedLabel, which can write the dialog's key string into the value
 * holder and redraws the button. After destroyInput the dialog field is null, and several methods
 * check for that.
 */
package net.fennetro.android.ui.inputview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.activity.result.ActivityResultCallback;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.FennetroResolverAndroid;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.ui.inputview.selectbox.I_IconCallback;
import net.fennetro.android.ui.inputview.selectbox.ListEntry;
import net.fennetro.android.ui.inputview.selectbox.ListInputSelectBox;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.voice.VoiceToken;
import net.fennetro.genui.IPoiListItemManagerCallback;
import net.fennetro.genui.MetaListManager;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.MapFennetro;

import org.zenviVex.util.I_ReplaceVariable;

/**
 * Serves as the variable resolver through get() and as the list-item manager callback through
 * onListItemManagerInitialized.
 */
public class ListInputView extends InputViewBase implements I_ReplaceVariable, I_ListInputView, IPoiListItemManagerCallback
{
	/**
	 * Bundle key under which toBundle stores the checked entry keys and fromBundle reads them
	 * back.
	 */
	private static final String BUNDLE_LISTVALUES = "listvalues";
	
	/**
	 * Used by get() to look up account attribute values before falling back to replaceVariable.
	 */
	private final I_ServiceInterface serviceMain;

	private final LayoutInflater layoutInflater;
	private final LinearLayout linearLayoutPoiRowSelect;
	private final TextView label;
	private final Button selectBoxButton;
	private final ImageButton openReferencedButton;
	private final ImageButton scanButton;
	private final ImageButton recordButton;
	private final Activity context;
	
	// Activity result handling
	private int currentRecordRequestId = -1;
	
	private PoiShard poiShard;
	private ValueHolderContainer valueHolderContainer;
	
	/**
	 * Owns the list model and the checked state; destroyInput sets it to null, so methods that may
	 * run afterwards check for null first.
	 */
	private ListInputSelectBox selectBoxDialog;
	/**
	 * Resolves variables for get() when no account attribute matches; convertView rebuilds it for
	 * the new container's data.
	 */
	private PoiReplaceVariable2 replaceVariable;
	private JsQueryFilter queryFilter;
	/**
	 * Stays null until list items are loaded; while null, openSelectList does nothing and
	 * getPoiListItemsSelected skips its stored-value fallback.
	 */
	private PoiListItemManager poiListItemManager;
	
	protected ListInputView(PoiShard poiShard, JsWrapperAndroid jsWrapper, Activity context, ValueHolder valueHolder, ValueHolderContainer valueHolderContainer, InputViewBase parentInputView, boolean grouping)
	{
		super(poiShard, valueHolder, parentInputView, grouping, jsWrapper);
		this.poiShard = poiShard;
		this.context = context;
		this.valueHolderContainer = valueHolderContainer;
		this.serviceMain = ((FennetroApplication) context.getApplication()).service(true);
		// Resolves variables against this shard and the container's data; rebuilt whenever the
		// container changes in convertView.
		this.replaceVariable = new PoiReplaceVariable2(new FennetroResolverAndroid(this.poiShard), valueHolderContainer.getGpsData(true), new PoiReplaceOptions(false, true));
		
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; its layout params come later from addView and
		// setHorizontalFilling.
		this.linearLayoutPoiRowSelect = (LinearLayout) layoutInflater.inflate(R.layout.poi_row_select, null);
		this.label = (TextView)linearLayoutPoiRowSelect.findViewById(R.id.poirow_title);
		this.selectBoxButton = (Button)linearLayoutPoiRowSelect.findViewById(R.id.poirow_button);
		this.openReferencedButton = (ImageButton)linearLayoutPoiRowSelect.findViewById(R.id.poirow_open_referenced);
		this.scanButton = (ImageButton)linearLayoutPoiRowSelect.findViewById(R.id.poirow_scan);
		this.recordButton = (ImageButton)linearLayoutPoiRowSelect.findViewById(R.id.poirow_record);

		this.renderTitle(linearLayoutPoiRowSelect, label);
		
		// Created before the listeners and the first setMultiSelectedLabel call, all of which
		// dereference the dialog.
		this.selectBoxDialog = new ListInputSelectBox(context, this);
		
		selectBoxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				openSelectList();
			}
		});
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The scan result comes back through this callback, not through
					// onActivityResult_2.
					InputTypeLaunchHelper.launchBarcodeScanner(
							new ActivityResultCallback<ScanIntentResult>() {
					    		@Override
					    		public void onActivityResult(ScanIntentResult result)
					    		{
							    	// An empty or cancelled scan keeps the existing checks, but
							    	// the label refresh below still runs.
							    	if (result.getContents()!=null && result.getContents().length()>0) {
						    			// Clears the old checks so a scan replaces the selection;
						    			// for example "A;B" checks the entries matching A and B.
						    			selectBoxDialog.uncheckAll();
										// Might be a semicolon-separated list
										String[] resultSplit = result.getContents().split(";");
										for (String findMe : resultSplit) {
											selectBoxDialog.selectEntryForBarcodeOrVoiceResult(findMe, true);
										}
									}
							    	// Passing true writes the resulting keys into the value
							    	// holder, so a scan changes the stored value.
							    	setMultiSelectedLabel(selectBoxDialog.getSelectedEntries(), true);
					    		}
					        }
					);
				} catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(ListInputView.this, getErrorInfo("scanButton"), e);
				}
			}
		});
		
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// A fresh request id for each press lets onActivityResult_2 ignore results
					// from older launches or from other views.
					currentRecordRequestId = FennetroApplication.getNextActivityRequestId();
					String text = (String) context.getText(R.string.lang_voicerecognition_select);
					log.info("Launching Voice Recognition with request ID " + currentRecordRequestId);
					// The recognizer result arrives through the activity, which forwards it to
					// onActivityResult_2.
					InputTypeLaunchHelper.launchVoiceRecognition(context, currentRecordRequestId, "free_form", text);
				} catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(ListInputView.this, getErrorInfo("recordButton"), e);
				}
			}
		});

		addView(linearLayoutPoiRowSelect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Shows a loading title with no icon until the list items are ready.
		setMultiSelectedLabel(context.getString(R.string.dialog_poi_selection_loading_title), null);
		
		// Leads to onListItemManagerInitialized, possibly on a background thread; destroyInput
		// unregisters with the same arguments.
		this.poiAttribConfig.registerPoiListItemBlob(BlobCacheManagerAndroid.instance(), FennetroApplication.instance().getCompanyKuerzel(), true, this);
		
		setDefaultConfig();
	}
	
    /**
     * @see net.fennetro.android.ui.inputview.InputViewBase#destroyInput()
     */
	@Override
	public void destroyInput() {
		super.destroyInput();
		// Unregisters so later blob callbacks no longer reach this destroyed view.
		poiAttribConfig.unregisterPoiListItemBlob(BlobCacheManagerAndroid.instance(), FennetroApplication.instance().getCompanyKuerzel(), this);
		if (this.selectBoxDialog == null) return;
		// The listeners are cleared before dismiss, so dismissing here does not invoke them.
		this.selectBoxDialog.setOnCancelListener(null);
		this.selectBoxDialog.setOnDismissListener(null);
		this.selectBoxDialog.dismiss();
		this.selectBoxDialog = null;
	}
	
	@Override
	public void onListItemManagerInitialized(PoiListItemManager poiListItemManager) {
		// UI work must run on the main thread, so a callback from another thread is posted there.
		// The passed manager is ignored, and the manager is read again from the attribute config.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post( () -> {
				setListItemsFromPoiAttribConfig();
			});
		} else {
			setListItemsFromPoiAttribConfig();
		}
	}
	
	private void setListItemsFromPoiAttribConfig() {
		PoiListItemManager poiListItemManager;
		// Meta list ids are resolved through MetaListManager; all other ids use the manager cached
		// for the company key.
		if (MetaListManager.isMetaList(poiAttribConfig.getId())) {
			MetaListManager metaListManager = new MetaListManager(PoiConfigManagerDB.getInstance());
			poiListItemManager = metaListManager.getMetaListOrDummy(poiAttribConfig.getId(), false);
		} else {
			String companyKuerzel = FennetroApplication.instance().getCompanyKuerzel();
			poiListItemManager = poiAttribConfig.getPoiListItemManagerCached(companyKuerzel);
		}
		// With no manager yet, the previous manager and the current UI stay unchanged.
		if (poiListItemManager == null) return;
		this.poiListItemManager = poiListItemManager;
		
		
		// Can happen when a callback posted to the main thread runs after destroyInput.
		if (this.selectBoxDialog==null) {
			this.log.warn( "Ignoring setListItemsFromPoiAttribConfig(), as selectBoxDialog is null already" );
			return;
		}
		// Order matters: items are refreshed first so that setValueToUi can match the stored keys
		// against them. The label is then redrawn with false, so the value just read is not
		// written back.
		this.selectBoxDialog.refreshListItems();
		this.selectBoxDialog.setValueToUi(getValueHolder().getValueOrDefault().asString(""), null);
		this.setMultiSelectedLabel( this.selectBoxDialog.getSelectedEntries(), false);
		this.selectBoxDialog.onPoiListItemManagerReady();
	}	
	
	public PoiShard getPoiShard() {
		return poiShard;
	}
	
	@Override
	public String getLabel() {
		return label.getText().toString();
	}

	@Override
	public void setLabel(String s) {
		label.setText(s);
	}	

	public ValueHolder getValueHolder() {
		return this.valueHolder;
	}
	
	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}
	
	// Filtern der Listen-Selektoren via Text-Input ////////////////////////////////////////////////////////
	public void setFilterTextEnteredByUser(String filterText, String filterOptions) {
		this.selectBoxDialog.setFilterTextEnteredByUser(filterText, filterOptions);
	}
	
	// I_ReplaceVariable ///////////////////////////////////////////////////////////////////////////////
	@Override
	public String get(String key) {
		// Account attributes win. If key has an account value, that value is returned and
		// replaceVariable is never consulted.
		String accountAttrEntry = this.serviceMain.getAccountAttributeValue(key, null);
		if (accountAttrEntry == null) {
			return this.replaceVariable.get(key);
		} else {
			// Account attributes have priority in search/replace order
			return accountAttrEntry;
		}
	}

	// UI filling //////////////////////////////////////////////////////////////////////////////////////
	public void setMultiSelectedLabel(List<ListEntry> selectedEntries, boolean onlyWhenChanged) {
		// Only when true are the selected keys written into the value holder; refresh-only callers
		// pass false.
		if (onlyWhenChanged) {
			String multiSelectKeys = this.selectBoxDialog.getMultiSelectKeys(selectedEntries);
			this.valueHolder.setValue(multiSelectKeys);
		}
		String label = this.selectBoxDialog.getMultiSelectLabel(selectedEntries);
		Bitmap icon = null;
		// With exactly one selection, the cached icon is shown at once and the loaded icon
		// replaces it later through the string overload. With zero or several selections, the icon
		// stays null, which clears the drawable.
		if (selectedEntries.size() == 1) {
			// If just one entry is selected, show icon next to it
			ListEntry listEntry = selectedEntries.get(0);
			icon = listEntry.getIconBitmapCached();
			String iconUrlTemplate = listEntry.getIconUrlTemplate();
			this.selectBoxDialog.loadIcon(iconUrlTemplate, new I_IconCallback() {
				@Override
				public void onIconLoaded(Bitmap bitmap) {
					setMultiSelectedLabel(label, bitmap);
				}
			});
		}
		setMultiSelectedLabel(label, icon);
	}
	
	public void setMultiSelectedLabel(String label, Bitmap icon) {
		try {
			// The label is rendered as HTML and shown untranslated first; the translator callback
			// then replaces it, using the source language from the attribute's config.
			if (label.length()>0) {
				String source = this.poiAttribConfig.getPoiConfig().getLanguage("de");
				selectBoxButton.setText(Html.fromHtml(label));
					
					FennetroApplication.instance().getTranslator().translate(source, label, false,
							translated -> selectBoxButton.setText(Html.fromHtml(translated)));
			} else {
				// An empty label shows the "none selected" string resource.
				selectBoxButton.setText( R.string.lang_multiselect_none_selected );
			}
			
			if (icon != null ) {
				// The icon becomes the button's left drawable.
				BitmapDrawable scaledDrawable = new BitmapDrawable(icon);
				selectBoxButton.setCompoundDrawablesWithIntrinsicBounds( scaledDrawable, null, null, null);
			} else {
				selectBoxButton.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
			}
			
			// Hidden by default, and shown again only when the check below finds a selected key
			// with a known config.
			this.openReferencedButton.setVisibility(View.GONE);
			
			// If a list source is configured, offer to open the referenced entries that have a known config
			if (this.poiAttribConfig.getPoiListItemBlobAutoDetect(FennetroApplication.instance().getCompanyKuerzel()) != null) {
				ArrayList<String> selectedKeys = this.selectBoxDialog.getSelectedKeys();
				ArrayList<String> exactlyOnePossibleFennetroId = new ArrayList<String>();
				for (String selectedKeySingle : selectedKeys) {
					EnmeaState enmeaState = DBManager2.getInstance().getDbGpsData().getGpsDataForReading(selectedKeySingle);
					if (enmeaState==null || enmeaState.getGpsDataForReading()==null) continue;
					if (PoiConfigManagerDB.instance().getPoiConfig(enmeaState.getGpsDataForReading().getPoiUniqueId())!=null) {
						exactlyOnePossibleFennetroId.add(selectedKeySingle);
					}
				}
				if (exactlyOnePossibleFennetroId.size() > 0) {
					// The click handler captures the collected keys and lets the user choose which
					// referenced entry to open.
					this.openReferencedButton.setOnClickListener(view -> PoiShardCreator.chooseAndOpenPoi(exactlyOnePossibleFennetroId, null, true));
					this.openReferencedButton.setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable e) {			
			// Any failure while drawing falls back to the generic multiselect title.
			e.printStackTrace();
			selectBoxButton.setText( R.string.lang_title_multiselect );
		}
	}

	@Override
	public boolean hasMandatoryValue(MandatoryDetails details) {
		// A destroyed view reports no mandatory value; the details argument is not filled.
		if (this.selectBoxDialog==null) return false;
		return this.selectBoxDialog.hasMandatoryValue(); // Ignore details here
	}
	
	@Override
	public void setHorizontalFilling(boolean filling) {
		LinearLayout.LayoutParams params;
		// true fills the parent's width, false wraps the content; the height always wraps.
		if (filling) {
			params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		} else {
			params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		}
		linearLayoutPoiRowSelect.setLayoutParams(params);
	}
	
	@Override
	public void setMultiLine(boolean multiLine) {
		if (multiLine) {
			// Vertical places the title above the button; horizontal places them side by side.
			linearLayoutPoiRowSelect.setOrientation( LinearLayout.VERTICAL );
		} else {
			linearLayoutPoiRowSelect.setOrientation( LinearLayout.HORIZONTAL );
		}
	}
	
	@Override
	public void setAutoFocusable(boolean autoFocusable) {
		// Nothing to do
	}
	
	@Override
	public void setEditable(boolean editable) {
		// Disables both the button and editing inside the dialog.
		selectBoxButton.setEnabled(editable);
		selectBoxDialog.setEditable(editable);
	}
	
	@Override
	public void setScannable(boolean scannable) {
		if (scannable) {
			scanButton.setVisibility(View.VISIBLE);
		} else {
			scanButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setRecordable(boolean recordable) {
		if (recordable) {
			recordButton.setVisibility(View.VISIBLE);
		} else {
			recordButton.setVisibility(View.GONE);
		}
	}
	
	// List Handling ///////////////////////////////////////////////////////////////////////////
	@Override
	public void overrideListItems(PoiListItem[] listitems) {
		// Forces the items into the model, then re-applies the current UI value so the checks line
		// up with the new items.
		selectBoxDialog.forceListItemsToModel(listitems);
		setValueToUi(getValueFromUi());
	}
	
	public void overrideListItems(String[] listitemStrings) {
		ArrayList<PoiListItem> itemArray = new ArrayList<PoiListItem>();
		for (String liString : listitemStrings) {
			// Each string is parsed into an item by PoiListItem.parse.
			itemArray.add(PoiListItem.parse(liString));
		}
		selectBoxDialog.forceListItemsToModel(itemArray);
		setValueToUi(getValueFromUi());
	}

	public void sortListItems() {
		
		// Apply listSortingOrder, listDisplayMode from PoiConfigAttrib
		PoiListItem[] listitems = this.selectBoxDialog.getCurrentListItems();
		// A temporary manager built from the attribute config applies the configured sort order,
		// display mode and icon template; only its sorted output is kept.
		PoiListItemManager tmpMgr = new PoiListItemManager( ';', ':',
				this.poiAttribConfig.getListSortingOrder(), this.poiAttribConfig.getListDisplayMode(), this.poiAttribConfig.getListIconDefaultUrlTemplate() );
		tmpMgr.setSelectBoxItems(Arrays.asList(listitems));
		PoiListItem[] sortedListitems = tmpMgr.getPoiListItems();
		
		selectBoxDialog.forceListItemsToModel(sortedListitems);
	}
	
	public boolean removePoiListItem(String key) {
		// After a successful removal, the model is rebuilt from poiListItemManager's item list.
		boolean removed = this.selectBoxDialog.removeListItem(key);
		if (removed) {
			PoiListItem[] newListitems = poiListItemManager.getPoiListItems();
			selectBoxDialog.forceListItemsToModel(newListitems);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean addPoiListItem(PoiListItem poiListItem) {
		boolean added = this.selectBoxDialog.addListItem(poiListItem);
		// May affect input control:
		setValueToUi(getValueFromUi());
		return added;
	}
	
	@Override
	public PoiListItem[] getCurrentListitems() {
		return this.selectBoxDialog.getCurrentListItems();
	}

	@Override
	public void openSelectList() {
		try {
			// Nothing opens until the items are loaded; the item views are reloaded before the
			// dialog is shown.
			if (poiListItemManager!=null) {
				this.selectBoxDialog.reloadItemsGui(true);
				this.selectBoxDialog.show();
			}
		} catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(ListInputView.this, getErrorInfo("selectBoxButton"), e);
		}
	}

	@Override
	public PoiListItem getPoiListItemSelected() {
		List<PoiListItem> poiListItemsSelected = this.getPoiListItemsSelected();
		// Returns the first selected item, or null when nothing is selected.
		if (poiListItemsSelected.size() > 0) {
			return poiListItemsSelected.get(0);
		}
		return null;
	}
	
	@Override
	public List<PoiListItem> getPoiListItemsSelected() {
		List<PoiListItem> poiListItemsSelected = new ArrayList<PoiListItem>();
		List<ListEntry> listEntries = this.selectBoxDialog.getSelectedEntries();
		for (ListEntry listEntry : listEntries) {
			poiListItemsSelected.add(listEntry.getPoiListItem());
		}
		
		// When nothing is checked, items are derived from the stored value string through the
		// manager. With no manager, the empty list is returned.
		if (poiListItemsSelected.size()==0 && this.poiListItemManager != null) {
			// Nothing checked: fall back to the stored value
			String value = this.getValueHolder().getValueOrDefault().asString("");
			List<PoiListItem> poiListItems = this.poiListItemManager.getPoiListItems(value);
			poiListItemsSelected = poiListItems;
		}
		
		return poiListItemsSelected;
	}

	@Override
	public void setUi(UiCssParserAndroid uiCss) {

		// Styling with list item keys applies only to those entries, and unknown keys are skipped;
		// otherwise the whole row, the label and the button are styled.
		if (uiCss.hasListItemKeys()) {
			for (String listItemKey : uiCss.getListItemKeys()) {
				ListEntry listEntry = this.selectBoxDialog.getListEntry(listItemKey);
				if (listEntry!=null) {
					listEntry.setUi(uiCss);
				}
			}
		} else {
	        super.setUi(uiCss);
	        
	        if (uiCss.isLabel()) {
				uiCss.applyTo(this.label);
	        }
	        if (uiCss.isValue()) {
				uiCss.applyTo(this.selectBoxButton);
	        }
		}
	}
	
	// Called from Activity
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// A null intent cannot carry results, so it is logged and reported as not handled.
		if ( data == null) {
			log.warn("Ignore onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + ", intent is null");
			return false;
		}
		// Results for other request codes belong to other launches or views.
		if ( requestCode != this.currentRecordRequestId ) return false;
		try {
			// Voice input replaces the selection, so the old checks are cleared first.
			this.selectBoxDialog.uncheckAll();
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches == null)
				matches = new ArrayList<>();
			if (matches.size() >= 1) {
				for (String match : matches) {
					// Each match may contain several words
					String[] splitResult = match.split(" ");
					for (String matchSingle : splitResult) {
						boolean foundOnlyOne = this.selectBoxDialog.selectEntryForBarcodeOrVoiceResult(matchSingle, false);
						if (foundOnlyOne) return true;
					}
				}
			}
			// No single match found: refresh UI
			setMultiSelectedLabel(this.selectBoxDialog.getSelectedEntries(), true);
			log.warn("Voice Recognition returned no parseable results!" + matches.toString());
		} catch (Throwable e) {
			log.error("Failed to process Voice Recognition result: " + data.toString());
		}
		// Once the request code matched, the result counts as consumed, even after a failure.
		return true;
	}
	
	@Override
	public boolean canConvertView() {
		return true;
	}
	
	public PoiListItemManager getPoiListItemManager() {
		return poiListItemManager;
	}

	@Override
	public GpsDataAttribValue getValueFromUi() {
		// Returns null after destroyInput; otherwise wraps the dialog's value string.
		if ( this.selectBoxDialog==null ) return null;
		return new GpsDataTrivialValue( this.selectBoxDialog.getValueFromUi() );
	}

	@Override
	public void setValueToUi(GpsDataAttribValue gValue) {
		setValueToUi(gValue, null);
	}
	
	@Override
	public void setValueToUi(GpsDataAttribValue gValue, MapFennetro jspoi) {
		// A null or null-valued input clears all checks; any other value is passed to the dialog
		// as a string.
		if ((gValue == null) || gValue.isNull()) {
			this.selectBoxDialog.uncheckAll();
		} else {
			this.selectBoxDialog.setValueToUi( gValue.asString(""), jspoi );
		}
	}
	
	public void setListsyncVisibleFilterEnabled(boolean enabled) {
		this.selectBoxDialog.setListsyncVisibleFilterEnabled(enabled);
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public JsQueryFilter getQueryFilter() {
		return this.queryFilter;
	}
	
	public boolean isQueryFilterAvailable() {
		return this.queryFilter != null;
	}
	
	public void setQueryFilter(JsQueryFilter queryFilter) {
		this.queryFilter = queryFilter;
	}

	@Override
	public void convertView(ValueHolderContainer valueHolderContainer, ValueHolder valueHolder)
	{
		// Swaps in the new container. The resolver is rebuilt for its data, then the items are
		// reloaded before the value is applied, so the keys can match.
		this.valueHolderContainer = valueHolderContainer;
		
		super.convertView(valueHolderContainer, valueHolder); 
		
		this.replaceVariable = new PoiReplaceVariable2(new FennetroResolverAndroid(this.poiShard), valueHolderContainer.getGpsData(true), new PoiReplaceOptions(false, true));
		
		setListItemsFromPoiAttribConfig();
		setValueToUi(this.valueHolder.getValueOrDefault());
	}
	
	public ValueHolderContainer getValueHolderContainer() {
		return this.valueHolderContainer;
	}

	/**
	 * Restores the checked list entries from the bundle.
	 */
	@Override
	protected void fromBundle(Bundle b) {
		// A missing key leaves the selection untouched. Keys are checked on top of any existing
		// checks without clearing them, and failures are only logged.
		if (b.containsKey(BUNDLE_LISTVALUES)) {
			try {
				ArrayList<String> selectedKeys = b.getStringArrayList(BUNDLE_LISTVALUES);
				for (String selectedKeySingle : selectedKeys) {
					this.selectBoxDialog.selectEntryForKey(selectedKeySingle);
				}
			} catch (Throwable e) {
				log.error("Could not load List Selections from Bundle: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the keys of the checked list entries in the bundle.
	 */
	@Override
	public Bundle toBundle() {
		// Starts from the base class bundle and adds the checked keys to it.
		Bundle b = super.toBundle();
		try {
			ArrayList<String> selectedKeys = this.selectBoxDialog.getSelectedKeys();
			b.putStringArrayList(BUNDLE_LISTVALUES, selectedKeys);
		} catch (Throwable e) {
			log.error("Saving checked list entries to Bundel failed with exception: " + e.getMessage());
			e.printStackTrace();
		}
		return b;
	}
	
	@Override
	public List<VoiceToken> getVoiceTokens() {
		List<VoiceToken> tokens = super.getVoiceTokens();
		// Each token gets a map from item key to displayed label and the ONE_OF type; the map is
		// rebuilt for every token, and a duplicate key keeps the last item's label.
		tokens.forEach((token) -> {
			PoiListItem[] listItems = getCurrentListitems();
			Map<String, String> possibleValuesPerKey = new HashMap<String, String>();
			for (PoiListItem listItem : listItems) {
				possibleValuesPerKey.put(listItem.getKey(), listItem.getLabelDisplayed(this.poiAttribConfig.getListDisplayMode()));
			}
			token.setPossibleContent(possibleValuesPerKey );
			token.setContentType(VoiceToken.ContentType.ONE_OF);
		});
		return tokens;
	}	

}
