/*
 * Shows a labelled autocomplete text field whose suggestions come from a list adapter built from
 * the attribute configuration, with an optional filter checkbox. The field keeps the entered text
 * and the matched list item (currentListItem) in step. Text changes clear the match, and
 * setValueToUi, item clicks and resetValueIfNotValid set it again. When free input is off, text
 * that matches no item is replaced when focus is lost, when the drop-down closes, or before a
 * mandatory check or state save. List items may arrive later through the manager callback, which
 * re-initialises the adapter and reapplies the current value.
 */
package net.fennetro.android.ui.inputview.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.I_ListInputView;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.inputview.MandatoryDetails;
import net.fennetro.android.ui.inputview.selectbox.FilterCheckBoxWrapper;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.voice.VoiceToken;
import net.fennetro.genui.IPoiListItemManagerCallback;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

public class AutoCompleteInputView extends InputViewBase implements I_FilterListItemCb, I_ListInputView, IPoiListItemManagerCallback {

	/**
	 * Inflated row layout that holds the label, the text field and the filter box; it is the only
	 * child added to this view.
	 */
	private final LinearLayout linearLayout;
	private final AutoCompleteTextView textView;
	private final TextView label;
	private final AutoCompleteListAdapter listAdapter;
	/**
	 * List item that matches the text now shown, or null. afterTextChanged sets it to null on
	 * every real text change, so code that calls setText must assign it afterwards.
	 */
	private PoiListItem currentListItem = null;
	/**
	 * Item that matched when the field gained focus; resetValueIfNotValid falls back to it when
	 * the new text matches nothing.
	 */
	private PoiListItem valueOnFocusReceived;
	private boolean isAcceptFreeInput = true;
	private FilterCheckBoxWrapper filterCheckbox;
	private PoiShard poiShard;
	/**
	 * False only while setValueToUi writes text, so that programmatic changes neither run the
	 * JavaScript text-change event nor open the drop-down.
	 */
	private boolean isChangedByUser = true;
	/**
	 * Clear icon while it is shown, otherwise null; onTextviewTouch ignores touches while it is
	 * null.
	 */
	private Drawable clearButtonVisibleDrawable = null;
	private Drawable clearBtnDrawable = null;

	public AutoCompleteInputView(PoiShard poiShard, JsWrapperAndroid jsWrapper, Activity context, ValueHolder valueHolder, ValueHolderContainer valueHolderContainer, InputViewBase parentView, boolean isAdded) {
		super(poiShard, valueHolder, parentView, isAdded, jsWrapper);
		this.poiShard = poiShard;
		// Read before the listeners are attached, because the focus and dismiss handlers use it to
		// decide whether unmatched text may stay.
		isAcceptFreeInput = poiAttribConfig.getOrCreatePoiAttribUiConfig("ui.android").isAcceptFreeInput();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout) inflater.inflate(R.layout.poi_row_autocomplete, null);

		label = (TextView) linearLayout.findViewById(R.id.poirow_title);
		textView = (AutoCompleteTextView) linearLayout.findViewById(R.id.poirow_field);

		// Must run before the adapter is created, since the adapter receives the filterCheckbox
		// wrapper built here.
		setupFilterCheckBox();

		listAdapter = new AutoCompleteListAdapter(context, poiAttribConfig, filterCheckbox, poiShard, valueHolderContainer);
		listAdapter.init();
		textView.setAdapter(listAdapter);
		// A threshold of 1 starts suggesting after the first typed character.
		textView.setThreshold(1);

		renderTitle(linearLayout, label);
		addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setSingleLine(false);
		textView.setTypeface(getLabelFontTypeface(), getLabelFontOption());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getValueFontSize());

		textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				currentListItem = (PoiListItem) listAdapter.getItem(position);
				getCurrentItemLabelText();
				textView.selectAll();
			}
		});

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSelectList();
			}
		});

		textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				try {
					if (hasFocus && !poiAttribConfig.isReadonly()) {
						// Stores the value held on entry so it can be restored if the user leaves
						// the field with text that matches nothing.
						valueOnFocusReceived = getMatchingPoiListItem();
						textView.showDropDown();
					}
					// On focus loss with strict input and no selected item, the text is corrected,
					// matched or restored.
					if (!hasFocus && currentListItem == null && !isAcceptFreeInput) {
						resetValueIfNotValid();
					}
					if (!hasFocus) {
						evalJavaScript(JsEventType.onAttribEditFocusChangePost, null);
					}
					if (hasFocus) {
						textView.selectAll();
					}
					updateClearIcon(hasFocus);
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(AutoCompleteInputView.this, "onFocusChange", e);
				}
			}
		});

		textView.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
			@Override
			public void onDismiss() {
				try {
					// Only corrects the text when the adapter still has entries, so an empty
					// suggestion list does not reset the text.
					if (currentListItem == null && !isAcceptFreeInput && textView.getAdapter().getCount() > 0) {
						resetValueIfNotValid();
					}
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(AutoCompleteInputView.this, "textView", e);
				}
			}
		});

		textView.addTextChangedListener(new TextWatcher() {
			String textBeforeChange = "";
			@Override
			public void beforeTextChanged(final CharSequence charSequence, int start, int count, int after) {
				try {
					// Refreshes the adapter's filtering before each edit and keeps the old text,
					// so afterTextChanged can tell a real change from a rewrite with the same
					// text.
					listAdapter.refreshReplaceVariableFiltering();
					textBeforeChange = charSequence.toString();
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(AutoCompleteInputView.this, "textView", e);
				}
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					// For example, setting "abc" over "abc" counts as no change and keeps the
					// selected item.
					if (!editable.toString().equals(textBeforeChange)){ // text has really changed
						currentListItem = null;
						if (isChangedByUser){
							evalJavaScript(JsEventType.onAttribAfterTextChangedPost, null);
						}
						// Clearing the field by hand reopens the full suggestion list at once.
						if (isChangedByUser && editable.length() == 0){
							textView.showDropDown();
						}
						updateClearIcon(hasFocus());
					}
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(AutoCompleteInputView.this, "afterTextChanged", e);
				}
			}
		});

		// Registers this view as the callback for list items. onListItemManagerInitialized fires
		// when they are ready, and destroyInput unregisters it.
		poiAttribConfig.registerPoiListItemBlob(BlobCacheManagerAndroid.instance(), FennetroApplication.instance().getCompanyKuerzel(), true, this);

		// Shows the stored value or the default, then applies the default configuration.
		setValueToUi(valueHolder.getValueOrDefault());
		setDefaultConfig();
	}

	@Override
	public void onListItemManagerInitialized(PoiListItemManager poiListItemManager) {
		// The callback can come from a background thread, so the refresh is posted to the main
		// looper in that case.
		if (Looper.myLooper() != Looper.getMainLooper()) { // UI updates must run on the main thread
			new Handler(Looper.getMainLooper()).post(() -> setListItemsFromPoiAttribConfig());
		} else {
			setListItemsFromPoiAttribConfig();
		}
	}

	private void setListItemsFromPoiAttribConfig() {
		// Reads the value before the adapter is rebuilt. If the value is null or reports null, the
		// raw text is kept instead, so that typed text survives the reload.
		GpsDataAttribValue gpsDataAttribValue = getValueFromUi();
		if ((gpsDataAttribValue == null) || (gpsDataAttribValue != null && gpsDataAttribValue.isNull())) {
			gpsDataAttribValue = new GpsDataTrivialValue(textView.getText().toString());
		}
		PoiListItemManager newItems = poiAttribConfig.getPoiListItemManagerCached(FennetroApplication.instance().getCompanyKuerzel());
		// Nothing is refreshed when no cached manager is available yet.
		if (newItems == null) {
			return;
		}
		listAdapter.init();
		// Reapplying the value matches it against the new items and replaces it with the item's
		// display label.
		setValueToUi(gpsDataAttribValue);
	}

	@Override
	public void overrideListItems(PoiListItem[] items) {
		// Keeps the current key, or else the raw text, so the selection can be matched again
		// against the replacement items.
		GpsDataAttribValue gpsDataAttribValue = getValueFromUi();
		if ((gpsDataAttribValue == null) || (gpsDataAttribValue != null && gpsDataAttribValue.isNull())) {
			gpsDataAttribValue = new GpsDataTrivialValue(textView.getText().toString());
		}
		listAdapter.overrideListItems(items);
		setValueToUi(gpsDataAttribValue);
	}

	/**
	 * Same flow as the array overload above, but for plain strings handed to the adapter.
	 */
	public void overrideListItems(String[] items) {
		GpsDataAttribValue gpsDataAttribValue = getValueFromUi();
		if ((gpsDataAttribValue == null) || (gpsDataAttribValue != null && gpsDataAttribValue.isNull())) {
			gpsDataAttribValue = new GpsDataTrivialValue(textView.getText().toString());
		}
		listAdapter.overrideListItems(items);
		setValueToUi(gpsDataAttribValue);
	}

	@Override
	public void destroyInput() {
		super.destroyInput();
		// Undoes the registration made in the constructor so the callback is no longer kept.
		poiAttribConfig.unregisterPoiListItemBlob(BlobCacheManagerAndroid.instance(), FennetroApplication.instance().getCompanyKuerzel(), this);
	}

	private void setupFilterCheckBox() {
		// The checkbox is enabled if the filter mode is either always on or can be switched on and
		// off.
		boolean filterEnabled = poiAttribConfig.filterModeAlwaysOn() || poiAttribConfig.filterModeOnOff();

		LinearLayout checkListFilterBox = (LinearLayout) linearLayout.findViewById(R.id.poi_attrib_autocomplete_filterlayout);

		TextView filterLabel = (TextView) checkListFilterBox.findViewById(R.id.poi_attrib_autocomplete_filter_label);
		CheckBox filterCheckBox = (CheckBox) checkListFilterBox.findViewById(R.id.poi_attrib_autocomplete_filter_checkbox);
		TextView filterInfoLabel = (TextView) checkListFilterBox.findViewById(R.id.poi_attrib_autocomplete_filter_info);

		filterCheckbox = new FilterCheckBoxWrapper(this, checkListFilterBox, filterLabel, filterCheckBox, filterInfoLabel, filterEnabled);
	}

	@Override
	public void onFilterActivated() {
		if (listAdapter == null) return;
		// Re-runs the adapter filter with the current text and then updates the count label; the
		// deactivated case below does the same.
		listAdapter.getFilter().filter(textView.getText(), textView);
		listAdapter.updateInfoField();
	}

	@Override
	public void onFilterDeActivated() {
		if (listAdapter == null) return;
		listAdapter.getFilter().filter(textView.getText(), textView);
		listAdapter.updateInfoField();
	}

	@Override
	public String createInfoText() {
		// Returns " (12)" for 12 entries without list filtering, or " (5/12)" when 5 of 12 pass
		// the list-item filter.
		if (listAdapter == null) return "";
		int allEntryCount = listAdapter.getListEntryCount();
		if (!isFilterActiveListItem()) {
			return " (" + allEntryCount + ")";
		}
		else {
			int filterdTotal = listAdapter.getListEntryFilteredByListeItemFilterCount();
			return " (" + filterdTotal + "/" + allEntryCount + ")";
		}
	}

	private boolean isFilterActiveUserEntry() {
		String entered = getFilterTextEnteredByUser();
		return entered.length() > 0;
	}

	private boolean isFilterActiveListItem() {
		// The filter is active either through the always-on mode or through a checked box.
		return poiAttribConfig.filterModeAlwaysOn() || (filterCheckbox != null && filterCheckbox.isFilterActive());
	}

	private boolean areFiltersActive() {
		return isFilterActiveUserEntry() || isFilterActiveListItem();
	}

	private void resetValueIfNotValid() {
		Editable value = textView.getText();
		// An empty value is left alone unless the field is mandatory.
		if (value.toString().length() == 0 && !poiAttribConfig.isMandatory()) {
			return;
		}

		if (!isAcceptFreeInput && currentListItem == null) {
			PoiListItem poiListItem = getMatchingPoiListItem();
			// currentListItem is assigned after setText, because the text watcher nulls it when
			// the text changes.
			if (poiListItem != null) { // set value to ok
				String labelDisplayed = poiListItem.getLabelDisplayed(poiAttribConfig.getListDisplayMode(), poiListItem.getKey());
				textView.setText(labelDisplayed);
				currentListItem = poiListItem;
			}
			else if (valueOnFocusReceived != null) {
				// restore the value the field had when it received focus
				String labelDisplayed = valueOnFocusReceived.getLabelDisplayed(poiAttribConfig.getListDisplayMode(), valueOnFocusReceived.getKey());
				textView.setText(labelDisplayed);
			}
			else {
				// With no match and no value from the time of focus, the configured default is
				// shown.
				textView.setText(poiAttribConfig.getDefaultValue());
			}
		}
	}

	public String getFilterTextEnteredByUser() {
		Editable filterTextEt = textView.getText();
		// Returns an empty string rather than null, so callers can test the length directly.
		if (filterTextEt == null) {
			return "";
		}
		String filterText = filterTextEt.toString();
		if (filterText == null) {
			return "";
		}
		return filterText;
	}

	/**
	 * Tries up to four forms of the text in turn until one matches: as typed, re-encoded to
	 * ISO-8859-1 bytes and decoded with the platform charset, with '_' replaced by ' ', and both
	 * changes together. An empty text gives null without searching.
	 */
	private PoiListItem getMatchingPoiListItem() {
		if (currentListItem != null) {
			return currentListItem;
		}
		String value = textView.getText().toString();
		if ("".equals(value)) {
			return null;
		}
		PoiListItem match = findMatch(value);
		if (match == null) {
			try {
				// An unsupported charset or another error is reported and the next form is tried.
				value = new String(value.getBytes("ISO-8859-1"));
				match = findMatch(value);
			} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
		}
		if (match == null) {
			value = textView.getText().toString().replace('_', ' ');
			match = findMatch(value);
		}
		if (match == null) {
			try {
				value = new String(textView.getText().toString().getBytes("ISO-8859-1")).replace('_', ' ');
				match = findMatch(value);
			} catch (Throwable e) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
			}
		}
		return match;
	}

	/**
	 * Searches only the adapter's filtered items. A filtered list of exactly one item is returned
	 * without comparing.
	 */
	private PoiListItem findMatch(String value) {
		PoiListItemManager all = listAdapter.getFilteredItems();
		if (all.size() == 1) {
			return all.getPoiListItem(0);
		}
		List<PoiListItem> matches = new ArrayList<>();
		for (int i = 0; i < all.size(); i++) {
			PoiListItem pli = all.getPoiListItem(i);
			String displayed = pli.getLabelDisplayed(poiAttribConfig.getListDisplayMode(), pli.getKey());
			String key = pli.getKey();
			String label = pli.getLabel();
			// Each item is compared, ignoring case, by its key, then its label, then its display
			// label. Empty or null fields never match.
			if (key != null && key.length() > 0 && key.equalsIgnoreCase(value)) {
				matches.add(pli);
			}
			else if (label != null && label.length() > 0 && label.equalsIgnoreCase(value)) {
				matches.add(pli);
			}
			else if (displayed != null && displayed.length() > 0 && displayed.equalsIgnoreCase(value)) {
				matches.add(pli);
			}
			// Stops at a second hit; an ambiguous value such as two items labelled "A" returns
			// null.
			if (matches.size() > 1) {
				break;
			}
		}
		if (matches.size() == 1) {
			return matches.get(0);
		}
		return null;
	}

	/**
	 * Auto-focus, recording and scanning settings have no effect on this view.
	 */
	@Override
	public void setAutoFocusable(boolean isAutoFocusable) {
	}

	@Override
	public void setRecordable(boolean isRecordable) {
	}

	@Override
	public void setScannable(boolean isScannable) {
	}

	@Override
	public String getLabel() {
		return label.getText().toString();
	}

	@Override
	public void setLabel(String label) {
		this.label.setText(label);
	}

	@Override
	public void setHorizontalFilling(boolean isFillHorizontal) {
		if (isFillHorizontal) {
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void setMultiLine(boolean isMultiLine) {
		if (isMultiLine) {
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		}
		else {
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	public void setEditable(boolean isEditable) {
		// Disabling the text field blocks both typing and the clicks that open the drop-down.
		textView.setEnabled(isEditable);
	}

	@Override
	public void convertView(ValueHolderContainer valueHolderContainer, ValueHolder valueHolder) {
		super.convertView(valueHolderContainer, valueHolder);
		// The adapter gets the new container before the value is shown again, so matching uses the
		// new data.
		listAdapter.setValueHolderContainer(valueHolderContainer);
		setValueToUi(this.valueHolder.getValueOrDefault());
	}

	@Override
	protected void fromBundle(Bundle bundle) {
	}

	@Override
	public boolean canConvertView() {
		return true;
	}

	@Override
	public GpsDataAttribValue getValueFromUi() {
		// Returns the matched item's key if there is one, otherwise the raw text when free input
		// is allowed, otherwise an empty value.
		PoiListItem poiListItem = getMatchingPoiListItem();
		if (poiListItem != null) {
			return new GpsDataTrivialValue(poiListItem.getKey());
		}
		if (isAcceptFreeInput) {
			return new GpsDataTrivialValue(textView.getText().toString());
		}
		return new GpsDataTrivialValue("");
	}

	private String getCurrentItemLabelText(){
		// Requires currentListItem to be non-null.
		return currentListItem.getLabelDisplayed(poiAttribConfig.getListDisplayMode(), currentListItem.getKey());
	}

	@Override
	public void setValueToUi(GpsDataAttribValue gpsDataAttribValue) {
        // Detaches the adapter while writing text, so the drop-down does not open, and filters at
        // once with the new value so that matching sees the right items.
        AutoCompleteListAdapter adapter = (AutoCompleteListAdapter) textView.getAdapter();
        // detach the adapter so setting the text does not trigger the drop down
        textView.setAdapter(null);
		isChangedByUser = false;
		textView.setText(gpsDataAttribValue.asString());
		
		adapter.doFilterSync(gpsDataAttribValue.asString());
		
		PoiListItem poiListItem = getMatchingPoiListItem();
        // If the value matches an item, the field shows the item's display label instead of the
        // raw key.
        currentListItem = poiListItem;
		if (currentListItem != null){
			String itemText = getCurrentItemLabelText();
			textView.setText(itemText);
		}
		else {
			textView.setText(gpsDataAttribValue.asString());
		}

		// Assigned again because the setText calls above run afterTextChanged, which can null the
		// field.
		currentListItem = poiListItem;
		
		isChangedByUser = true;
		// Re-attaches the adapter that was saved at the start.
		textView.setAdapter(adapter);
	}

	private void updateClearIcon(boolean focuswasreceived){
	  // Loads the icon and installs the touch listener once, on the first call.
	  if (clearBtnDrawable == null){
		  clearBtnDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		  textView.setOnTouchListener(new View.OnTouchListener() {
			  @Override
			  public boolean onTouch(View v, MotionEvent event) {
				  return AutoCompleteInputView.this.onTextviewTouch(v, event);
			  }
			});
	  }
		// The icon size comes from the field height less 50, kept within 20 to 60. A height of 100
		// gives 50, a height of 0 before layout gives 20, and 140 gives 60. The other side is
		// scaled by the icon's aspect ratio, so a 48x48 icon at 50 gives 50.
		double dw = textView.getHeight() - 50;
		if (dw > 60) dw = 60;
		if (dw < 20) dw = 20;
		double dh = clearBtnDrawable.getIntrinsicWidth() * (dw / clearBtnDrawable.getIntrinsicHeight());
		clearBtnDrawable.setBounds(0, 0, (int)dw, (int)dh);
		
		// The icon shows only while the field has focus and contains text; otherwise it is
		// removed.
		if (focuswasreceived && textView.getText().toString().length() > 0){
			if (clearButtonVisibleDrawable == null){
				clearButtonVisibleDrawable = clearBtnDrawable;
			}
		} else{
			clearButtonVisibleDrawable = null;
		}
		textView.setCompoundDrawables(null, null, clearButtonVisibleDrawable, null);
		textView.invalidate();
	}

	public boolean onTextviewTouch(View v, MotionEvent event) {
		if (clearButtonVisibleDrawable == null) return false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		Rect bounds = clearButtonVisibleDrawable.getBounds();
		// The hit zone runs from the right edge back past the padding and the icon width. With a
		// width of 400, padding of 10 and bounds.right of 50, any x of 340 or more hits.
		boolean hitWithInX = (x >= textView.getWidth() - textView.getPaddingRight() - bounds.right) && (x <= textView.getWidth());
		if (hitWithInX) {
			if (y >= 0 && y <= textView.getBottom() - textView.getTop()) {
				// Every touch inside the icon is consumed, but the text is cleared only on
				// ACTION_UP. Clearing goes through the text watcher, which drops the selection.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					textView.setText("");
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasMandatoryValue(MandatoryDetails mandatoryDetails) {
		// A focused field is first corrected, so half-typed strict input does not count as a
		// value.
		if (hasFocus()){
			resetValueIfNotValid();
		}
		// A mandatory field passes only when the text is not empty.
		return !poiAttribConfig.isMandatory() || textView.length() != 0;
	}

	@Override
	public String saveShardState(ShardCloseReason closeReason) {
		// Corrects the text before the base class saves the state.
		if (hasFocus()){
			resetValueIfNotValid();
		}
		return super.saveShardState(closeReason);
	}

	@Override
	public PoiListItem getPoiListItemSelected() {
		return getMatchingPoiListItem();
	}

	@Override
	public List<PoiListItem> getPoiListItemsSelected() {
		List<PoiListItem> items = new ArrayList<>();
		// Always holds one entry, which is null when nothing matches.
		items.add(getPoiListItemSelected());
		return items;
	}

	@Override
	public PoiListItem[] getCurrentListitems() {
		return listAdapter.getAllItems().getPoiListItems();
	}

	@Override
	public void openSelectList() {
		try {
			textView.showDropDown();
		}
		catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(AutoCompleteInputView.this, "textView", e);
		}
	}

	@Override
	public List<VoiceToken> getVoiceTokens(){
		List<VoiceToken> voiceToken  = super.getVoiceTokens();
		// Each token is given a map from item key to display label for all items. A duplicate key
		// keeps the later label.
		voiceToken.forEach(token -> {
			PoiListItem currentListitems[] = getCurrentListitems();
			Map<String, String> possibleContent = new HashMap<>();
			for (PoiListItem currentListitem : currentListitems){
				possibleContent.put(currentListitem.getKey(), currentListitem.getLabelDisplayed(poiAttribConfig.getListDisplayMode()));
			}
			token.setPossibleContent(possibleContent);

			// Free input allows spoken content outside the list; otherwise it must be one of the
			// items.
			if (isAcceptFreeInput){
				token.setContentType(VoiceToken.ContentType.ONE_OF_OR_FREE);
			}else {
				token.setContentType(VoiceToken.ContentType.ONE_OF);
			}
		});
		return voiceToken;
	}
}
