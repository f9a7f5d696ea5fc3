/*
 * Shows a dialog for picking one or several keys from a list of PoiListItem entries belonging to a
 * ListInputView, and keeps the checked entries in step with the view's stored value. Entries are
 * loaded lazily from the view's PoiListItemManager into listEntries, or forced in by the caller.
 * getListEntriesFiltered narrows them by listsync visibility, the user's filter text and the
 * list-item filter, and the adapter displays the result. setValueToUi splits the stored value on
 * the list separator and checks the matching entries, and getValueFromUi joins the checked keys
 * back together. Every check goes through setChecked, and dismissing the dialog pushes the
 * selection back into the view.
 */
package net.fennetro.android.ui.inputview.selectbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.ui.inputview.ListInputView;
import net.fennetro.android.ui.inputview.autocomplete.I_FilterListItemCb;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * Also serves as the filter callback, so the filter checkbox wrapper can ask it to reload and can
 * read its info text.
 */
public class ListInputSelectBox extends Dialog implements I_FilterListItemCb {

	private static Logger log = LoggerFactory.getLogger(ListInputSelectBox.class.getSimpleName());

	/**
	 * Match mode for the typed filter text; it starts as "contains" and is passed to the config as
	 * the fallback, so the config may replace it.
	 */
	private String filterTypeEnteredByUser = "contains";
	private final List<ListEntry> listEntries = new ArrayList<ListEntry>();
	/**
	 * Set once the model has been filled, from the manager or by forceListItemsToModel; while
	 * false, getListEntries retries the lazy load on every call.
	 */
	private boolean listEntriesLoaded;
	/**
	 * Optional entry standing for "no value"; the checking logic sets it when nothing else is
	 * checked and clears it when a real entry is checked.
	 */
	private ListEntry nothingSelectedEntry;
	private final Activity context;
	private final ListInputSelectBoxAdapter listEntriesAdapter;
	private final PoiAttribConfig poiAttribConfig;
	protected ReplaceVariable replaceVariableHelper = new ReplaceVariable();

	// UI elements
	private final ListView listEntriesView;
	private final EditText filterTextUserEntered;
	private final LinearLayout filterLineLayout;
	private TextView infoTextView;
	private Button okBtn;

	private final boolean isMultiSelectList;
	private final LinearLayout dialogLinearLayout;
	private FilterCheckBoxWrapper filterCheckbox;

	private final ListInputView listInputView;
	private final PoiShard poiShard;

	/**
	 * Defaults to true, so areFiltersActive is normally true and getListEntriesFiltered builds a
	 * filtered copy even when no other filter is in use.
	 */
	private boolean listsyncVisibleFilterEnabled = true;

	public ListInputSelectBox(Activity context, ListInputView listInputView) {
		super(context, R.style.Theme_DialogWhite);
		this.context = context;
		this.listInputView = listInputView;
		this.listEntriesAdapter = new ListInputSelectBoxAdapter(this);
		this.poiAttribConfig = listInputView.getPoiAttribConfig();

		this.filterTypeEnteredByUser = this.poiAttribConfig
				.getFilterType(this.filterTypeEnteredByUser);
		this.replaceVariableHelper.setAllowRecursive(true); /* Allow recursive replacement. */
		// A reference to a foreign attribute is treated as multi-select as well, which changes how
		// setChecked behaves and shows the OK button.
		this.isMultiSelectList = this.poiAttribConfig.isListMultiSelect() ||
				this.poiAttribConfig.isReferenceForeignAttribute();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dialogLinearLayout = (LinearLayout)inflater.inflate(R.layout.poi_attrib_list_dialog, null);
		this.listEntriesView = (ListView) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_listEntries);
		this.filterTextUserEntered = (EditText) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_filterEdit);
		this.filterLineLayout = (LinearLayout) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_filterLayout);
		this.infoTextView = (TextView) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_filterInfo);
		this.okBtn = (Button) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_ok);
		// Only multi-select lists get the OK button, because a multi-select dialog needs an
		// explicit way to finish choosing.
		if (isMultiSelectList()) {
			this.okBtn.setVisibility(View.VISIBLE);
		}

		this.listEntriesView.setAdapter(this.listEntriesAdapter);

		this.listEntriesView.setFocusable(true);
		this.listEntriesView.setFocusableInTouchMode(true);
		this.listEntriesView.requestFocus();

		setContentView(this.dialogLinearLayout);
		setTitle(TextSize.fromHtml(poiAttribConfig.getLabel()));
		// Dialog.cancel runs this listener and then dismisses, so after a cancel the dismiss
		// listener below also runs with its flag set to true.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface parent) {
				listInputView.setMultiSelectedLabel(getSelectedEntries(), false);
			}
		});
		this.okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing rather than handling the click here lets the dismiss listener be the
				// single place that commits the selection.
				dismiss(); /* call onDismiss
				              which will execute "changed" notification via listInputView.setMultiSelectedLabel(getSelectedEntries()); */
			}
		});
		this.poiShard = listInputView.getPoiShard();
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The selection is handed back to the view with the flag true before the
				// post-dismiss JavaScript event runs, so the script sees the committed label.
				listInputView.setMultiSelectedLabel(getSelectedEntries(), true);
				listInputView.evalJavaScript(JsEventType.onAttribSelectBoxDismissPost, null);
			}
		});
		this.filterTextUserEntered.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					// Passes true so that typing never switches the list-item filter off
					// automatically; only non-human reloads do that.
					reloadItemsGui(true); /* update the user entered filter data. */
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	public ListView getListEntriesView() {
		return this.listEntriesView;
	}

	/**
	 * Sizes the dialog window from the longest displayed label. It does nothing unless the dialog
	 * is showing or force is set, and also returns early when the activity is finishing or
	 * destroyed, since the window can no longer be laid out.
	 */
	private void updateDialogSize(boolean force) {
		if (isShowing() || force) {
			if (context.isFinishing() || context.isDestroyed()) {
				return;
			}
			String listDisplayMode = this.poiAttribConfig.getListDisplayMode();
			int maxListEntryDisplayLength = 0;
			for(ListEntry entry: listEntries) {
				// Label length is measured in characters, using the same display mode as the
				// entries, so the estimate follows what the user sees.
				maxListEntryDisplayLength = Math.max(maxListEntryDisplayLength, entry.getPoiListItem().getLabelDisplayed(listDisplayMode).length());
			}
			DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
			int screenWidthDevicePixel = (int) (displaymetrics.widthPixels * 0.90);
			int screenHeightDevicePixel = (int) (displaymetrics.heightPixels * 0.90);
			// Cap is 90% of the shorter screen side, but never below 150 dp; on a 1080x1920 screen
			// that gives min(972, 1728) = 972 pixels.
			int minSize = (screenHeightDevicePixel < screenWidthDevicePixel ? screenHeightDevicePixel: screenWidthDevicePixel);
			minSize = Math.max(minSize, ScreenDpi.dpToPixel(150));
			if (maxListEntryDisplayLength > 0) {
				// Roughly 10 dp per character plus 130 dp. A 20-character label gives 330 dp, and
				// a 5-character label gives 180 dp, which is raised to 260 dp. If the pixel width
				// exceeds the cap, the window fills its parent's width instead.
				int estimatedWidth = 10*maxListEntryDisplayLength+130;
				estimatedWidth = ScreenDpi.dpToPixel(estimatedWidth < 260 ? 260 : estimatedWidth);
				estimatedWidth = estimatedWidth > minSize ? ViewGroup.LayoutParams.MATCH_PARENT : estimatedWidth;
				this.getWindow().setLayout(estimatedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			else {
				// With no labels, or before any are loaded, a fixed width is used and the height
				// still wraps its content.
				this.getWindow().setLayout(260+20, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Passes force because the size has to be set while the dialog is starting, whether or not
		// isShowing already reports true.
		updateDialogSize(true);
		this.listEntriesView.requestFocus();
	}

	/**
	 * Called once the list item manager exists. It decides whether the filter checkbox row is
	 * shown and builds its wrapper, then resizes the dialog for the loaded entries.
	 */
	public void onPoiListItemManagerReady() {
		boolean isFilterAlwaysOn = this.poiAttribConfig.filterModeAlwaysOn();
		boolean isFilterCheckboxAvailable = isFilterAlwaysOn || this.poiAttribConfig.filterModeOnOff();
		// The checkbox row needs both a manager that has a filter and a filter mode of off-on or
		// on-off; an always-on mode alone does not show the row.
		boolean isQueryFilterAvailable = this.listInputView.getPoiListItemManager().hasFilter()
				&& (this.poiAttribConfig.filterModeOffOn() || this.poiAttribConfig.filterModeOnOff());

		// Show filter only when required
		final LinearLayout filterCheckBox = (LinearLayout) this.dialogLinearLayout.findViewById(R.id.poi_attrib_list_dialog_filterCheckBox);

		if (isQueryFilterAvailable) {
			// Init filter only when required
			filterCheckBox.setVisibility(View.VISIBLE);
			TextView filterLabel = (TextView) filterCheckBox.findViewById(R.id.poi_attrib_list_filter_label);
			final CheckBox filterCheckBox2 = (CheckBox) filterCheckBox.findViewById(R.id.poi_attrib_list_filter_checkbox);
			final TextView filterInfo = (TextView) filterCheckBox.findViewById(R.id.poi_attrib_list_filter_info);
			this.filterCheckbox = new FilterCheckBoxWrapper(this, filterCheckBox, filterLabel, filterCheckBox2, filterInfo, isFilterCheckboxAvailable);
		}
		else {
			// Cleared explicitly so that isFilterActiveListItem and reloadItemsGui treat the
			// list-item filter as having no checkbox.
			this.filterCheckbox = null;
			filterCheckBox.setVisibility(View.GONE);
		}

		updateDialogSize(false);

		if (!isQueryFilterAvailable) {
			// Without a checkbox row the plain count is written here; with one, reloadItemsGui
			// also refreshes the wrapper's own info field.
			updateInfoField(); /* "(200)" will be rendered instead. */
		}
	}

	public void updateInfoField() {
		// The info view may not be present in the layout, in which case there is nothing to
		// update.
		if (this.infoTextView == null) {
			return;
		}
		String infoText = createInfoText();
		this.infoTextView.setText(infoText);
	}

	@Override
	public void onFilterActivated() {
		reloadItemsGui(true);
	}

	@Override
	public void onFilterDeActivated() {
		reloadItemsGui(true);
	}

	@Override
	public String createInfoText() {
		/* " (22/30)" or " (22)" */
		int countAll = getListEntryCount();
		if (!areFiltersActive()) {
			return " ("+countAll+")";
		}
		int countFiltered = getListEntryFilteredCount();
		return " ("+countFiltered+"/"+countAll+")";
	}

	/**
	 * Rebuilds the shown list, re-applies the stored value and refreshes both info fields. When
	 * filterClickedByHuman is false, loadListItemsToView may turn the list-item filter off.
	 */
	public void reloadItemsGui(boolean filterClickedByHuman) {
		// While the list-item filter is active, GPS data is refreshed first, through the shard's
		// value holder container if there is a shard and otherwise through the view's own
		// container, ahead of the filtering pass.
		if (this.filterCheckbox != null && isFilterActiveListItem() ) {
			if (this.poiShard != null) {
				this.poiShard.getValueHolderContainerFromUi().getGpsData(true, true);
			}
			else if (this.listInputView.getValueHolderContainer() != null) {
				this.listInputView.getValueHolderContainer().getGpsData(true);
			}
		}

		int countItems = loadListItemsToView(filterClickedByHuman);

		log.info("Called reloadItemsGui, filterClickedByHuman="+filterClickedByHuman+" countItems="+countItems);

		// The value is applied again after loading, because loadListItemsToView may have reloaded
		// the list after turning the filter off.
		setValueToUi(this.listInputView.getValueHolder().getValueOrDefault().asString(""), null);

		if (this.filterCheckbox != null) {
			this.filterCheckbox.updateInfoField();
		}

		updateInfoField();
	}

	private void removeListItemsFromView() {
		listEntriesAdapter.clearListEntries();
	}

	/**
	 * Load the filtered list items to the GUI and select the item(s) of the current value.
	 * <p>
	 * The value can be a single key, for multi-selection lists also a list of keys
	 * joined by the list separator.
	 * If the current value is hidden by the list item filter, the filter is switched off
	 * and the list is reloaded.
	 *
	 * @param filterClickedByHuman
	 * @return the number of entries shown
	 */
	public int loadListItemsToView(boolean filterClickedByHuman) {
		// The adapter is given the filtered entries; the value is then applied to the full model,
		// so setValueToUi's result reflects all entries.
		List<ListEntry> listEntriesFiltered = getListEntriesFiltered();
		this.listEntriesAdapter.setListEntries(listEntriesFiltered);

		boolean myDataValueExistsInPoiListItemsLoaded = this.listInputView.getValueHolder().hasUsableValue();
		boolean isFilterActiveListItemChanged = setValueToUi(this.listInputView.getValueHolder().getValueOrDefault().asString(""), null);
		// This only runs when a usable value exists and the reload was not caused by a human
		// filter click. If the list-item filter is active and setValueToUi did not find every key,
		// the checkbox is unchecked and the method calls itself to reload.
		if (myDataValueExistsInPoiListItemsLoaded && !filterClickedByHuman) {
			// myValue exists but the filter hides it!
			if (this.filterCheckbox != null && isFilterActiveListItem() && !isFilterActiveListItemChanged) {
				// set the filter off
				this.filterCheckbox.getCheckBox().setChecked(false);
				// Reload the list
				loadListItemsToView(filterClickedByHuman);
			}
		}
		// Returns the size of the first filtered list, even when a recursive reload replaced the
		// adapter contents.
		return listEntriesFiltered.size();
	}

	/**
	 * Reload the list items from the PoiListItemManager.
	 */
	public void refreshListItems() {
		// Without a manager there is nothing to reload from, so the current entries are kept.
		if (this.listInputView.getPoiListItemManager() == null) {
			return;
		}
		// The flag is cleared before clearing the list so that loadListItemsToModel fetches from
		// the manager again instead of returning at once.
		this.listEntriesLoaded = false;
		this.listEntries.clear();
		loadListItemsToModel();
		// The view is only rebuilt while the dialog is visible; otherwise the next reload or show
		// picks up the new model.
		if (isShowing()) { /* update if displayed */
			loadListItemsToView(false);
		}
		this.dialogLinearLayout.invalidate();
	}

	private List<ListEntry> getListEntries() {
		// Lazy load on first use. If the manager is missing or returns no items the flag stays
		// false, so the next call tries again.
		if (!this.listEntriesLoaded) {
			loadListItemsToModel();
		}
		return this.listEntries;
	}

	private List<ListEntry> getListEntriesFiltered() {
		List<ListEntry> listEntries = getListEntries();
		// Without any active filter the model list itself is returned, so callers must not modify
		// the result.
		if (!areFiltersActive()) { // not performance-optimized at the moment
			return listEntries;
		}
		List<ListEntry> ret = new ArrayList<ListEntry>();
		for (ListEntry entry: listEntries) {
			/* synchronized list */
			if (isListsyncVisibleFilterEnabled() && !entry.getPoiListItem().isListsyncVisible()) {
				continue;
			}
			// With only the listsync filter active, every remaining entry is kept without calling
			// the matcher.
			if (!isFilterActiveListItem() && !isFilterActiveUserEntry() && !isQueryFilterAvailable()) {
				ret.add(entry);
				continue;
			}
			String listDisplayMode = this.listInputView.getPoiListItemManager().getListDisplayMode();

			// All other filtering is left to PoiListItemManager.doesMatchLegacy, which receives
			// the typed text, its match type, the display mode, whether the list-item filter is
			// active, and the view's query filter.
			if (PoiListItemManager.doesMatchLegacy(entry.getPoiListItem(), this.replaceVariableHelper, this.listInputView,
					getFilterTextEnteredByUser(), getFilterTypeEnteredByUser(), listDisplayMode, isFilterActiveListItem(), this.listInputView.getQueryFilter())) {
				ret.add(entry);
			}
		}
		return ret;
	}

	public boolean isQueryFilterAvailable() {
		return this.listInputView.isQueryFilterAvailable();
	}

	/**
	 * count all ListEntry items, unfiltered.
	 * Please note that {@link PoiListItem#isListsyncVisible()} is not applied here.
	 * @return e.g. 10
	 */
	public int getListEntryCount() {
		// Calling getListEntries may trigger the lazy load, so this count can fill the model as a
		// side effect.
		return getListEntries().size();
	}

	/**
	 * count the listEntriesAdapter entries, which is also the UI, i.e. the entries
	 * remaining after filtering.
	 * @return
	 */
	public int getListEntryFilteredCount() {
		// Reads the adapter, so the result reflects the last loadListItemsToView rather than the
		// current filter state.
		return listEntriesAdapter.getCount();
	}

	public ListEntry getListEntry(String key) {
		// Searches listEntries directly without the lazy load, so before loading it finds nothing;
		// key must not be null.
		for (ListEntry e: this.listEntries) {
			if (key.equals(e.getKey())) {
				return e;
			}
		}
		return null;
	}

	public boolean removeListItem(String key) {
		for (ListEntry e: this.listEntries) {
			if (key.equals(e.getKey())) {
				// Removal inside the loop is followed at once by return, so iteration never
				// continues over the changed list, and only the first entry with that key is
				// removed.
				listEntries.remove(e);
				return true;
			}
		}
		return false;
	}

	private void updateFilterLineDisplay() {
		// The filter row is hidden for short lists: 6 entries with no typed text hide it, and 7
		// entries or any typed text show it. Typed text keeps it visible so the user can still
		// clear the filter.
		if (listEntries.size()<7 && getFilterTextEnteredByUser().equals("")) {
			filterLineLayout.setVisibility(View.GONE);
		}
		else {
			filterLineLayout.setVisibility(View.VISIBLE);
		}
	}

	public boolean addListItem(PoiListItem item) {
		// An existing entry with the same key is removed first, so adding acts as
		// replace-or-append, and the new entry always goes to the end.
		removeListItem(item.getKey());
		char seperator = this.poiAttribConfig.getListLabelSeparator();
		ListEntry entry = toListEntry(item, this.poiAttribConfig.getListDisplayMode(), seperator);
		listEntries.add(entry);
		updateFilterLineDisplay();
		return true;
	}

	public void forceListItemsToModel(PoiListItem[] items) {
		// Copies the array into a list and delegates to the list overload, which replaces the
		// whole model.
		List<PoiListItem> poiListItems = new ArrayList<PoiListItem>(items.length+1);
		for (PoiListItem item: items) {
			poiListItems.add(item);
		}
		forceListItemsToModel(poiListItems);
		updateFilterLineDisplay();
	}

	private ListEntry toListEntry(PoiListItem poiListItem, String listDisplayMode, char seperator) {
		// Every entry gets the manager, the config language with "de" passed as its argument, the
		// display mode and the label separator.
		return new ListEntry(this, listInputView.getPoiListItemManager(), poiListItem,
				this.poiAttribConfig.getPoiConfig().getLanguage("de"), listDisplayMode, seperator);
	}

	public void forceListItemsToModel(List<PoiListItem> poiListItems) {
		// Replaces the model with exactly the given items and marks it loaded, so a later
		// getListEntries does not pull from the manager until refreshListItems clears the flag.
		this.listEntries.clear();

		char seperator = this.poiAttribConfig.getListLabelSeparator();
		String listDisplayMode = this.poiAttribConfig.getListDisplayMode();
		for (PoiListItem poiListItem: poiListItems) {
			ListEntry entry = toListEntry(poiListItem, listDisplayMode, seperator);
			listEntries.add(entry);
		}

		listEntriesLoaded = true;
		updateFilterLineDisplay();
	}

	private void loadListItemsToModel() {
		// Appends to listEntries, so callers that want a fresh load must clear the list and the
		// flag first, as refreshListItems does.
		if (this.listEntriesLoaded ) {
			return;
		}
		// The later null check repeats this one; both leave the flag false so loading can be
		// retried.
		if (this.listInputView.getPoiListItemManager() == null) return;
		char seperator = this.poiAttribConfig.getListLabelSeparator();

		if (this.listInputView.getPoiListItemManager() != null) {
			PoiListItem[] items = this.listInputView.getPoiListItemManager().getPoiListItems();
			if (items != null) {
				String listDisplayMode = this.poiAttribConfig.getListDisplayMode();
				for (PoiListItem poiListItem: items) {
					ListEntry entry = new ListEntry(this, this.listInputView.getPoiListItemManager(), poiListItem,
							this.poiAttribConfig.getPoiConfig().getLanguage("de"), listDisplayMode, seperator);
					listEntries.add(entry);
				}
				this.listEntriesLoaded = true;
				updateFilterLineDisplay();
			}
		}
	}

	public PoiListItem[] getCurrentListItems() {
		// Returns the model's items in model order, unfiltered, loading them first if needed.
		List<ListEntry> listEntries = getListEntries();
		PoiListItem[] items = new PoiListItem[listEntries.size()];
		for (int i=0; i<listEntries.size(); i++) {
			items[i] = listEntries.get(i).getPoiListItem();
		}
		return items;
	}

	public boolean isMutable() {
		return !this.listInputView.isReadonly();
	}

	/**
	 * May be null when no nothing-selected entry was set; every use below checks for that except
	 * the multi-select path where the entry itself was passed in.
	 */
	private ListEntry getNothingSelectedEntry() {
		return this.nothingSelectedEntry;
	}

	public void setNothingSelectedEntry(ListEntry nothingSelectedEntry) {
		this.nothingSelectedEntry = nothingSelectedEntry;
	}

	/**
	 * Returns an empty string when the filter edit is absent, so callers can call length or equals
	 * on the result without a null check.
	 */
	public String getFilterTextEnteredByUser() {
		if (this.filterTextUserEntered == null) {
			return "";
		}
		return this.filterTextUserEntered.getText().toString();
	}

	public String getFilterTypeEnteredByUser() {
		return this.filterTypeEnteredByUser;
	}

	/**
	 * Set the new filter type, unknown types are ignored.
	 * Accepted are:
	 * <br>
	 * startsWith: Match only items whose labels start with the filter text. <br>
	 * wordStartsWith: Match only items whose labels contain a word starting with the filter text. <br>
	 * endsWith: Match only items whose labels end with the filter text. <br>
	 * contains: Match only items whose labels contain the filter text. <br>
	 * containsNot: Match only items whose labels do not contain the filter text <br>
	 * regex: Regular expression filter. <br>
	 * exact: Match only items whose labels are exactly the filter text.<br>
	 * exactNot: Match only items whose labels are not exactly the filter text. <br>
	 * @param newFilterType
	 */
	public void setFilterTypeEnteredByUser(String newFilterType) {
		// A null or unknown type leaves the current type unchanged; setFilterTextEnteredByUser
		// relies on this when it is given a null type.
		if ("startsWith".equals(newFilterType) ||
			"wordStartsWith".equals(newFilterType) ||
			"endsWith".equals(newFilterType) ||
			"contains".equals(newFilterType) ||
			"containsNot".equals(newFilterType) ||
			"regex".equals(newFilterType) ||
			"exact".equals(newFilterType) ||
			"exactNot".equals(newFilterType)) {
			this.filterTypeEnteredByUser = newFilterType;
		}
	}

	/**
	 * Unchecks all items
	 */
	public void uncheckAll() {
		// Iterates the whole model, including entries hidden by filters and the nothing-selected
		// entry.
		for (ListEntry o : getListEntries()) {
			o.setCheckedFlag(false);
		}
	}

	/**
	 * Single entry point for checking; single-select lists keep at most one checked entry, and the
	 * nothing-selected entry fills in whenever the selection becomes empty.
	 */
	void setChecked(ListEntry entry, boolean checkedFlag) {
		if (isMultiSelectList()) {
			setCheckedMulti(entry, checkedFlag);
		}
		else {
			setCheckedSingle(entry, checkedFlag);
		}
	}

	// Set the checked value of an item.
	private void setCheckedSingle(ListEntry entry, boolean checkedFlag) {
		// Clearing everything first is what enforces a single checked entry; unchecking thus
		// leaves only the nothing-selected entry checked, if there is one.
		uncheckAll();
		if (checkedFlag) { // now only one checked
			entry.setCheckedFlag(checkedFlag);
		}
		else { // nothing selected
			ListEntry listEntry = getNothingSelectedEntry();
			if (listEntry != null) {
				listEntry.setCheckedFlag(true);
			}
		}
	}

	/**
	 * Example with a nothing-selected entry N and entries A and B. Checking A while N is checked
	 * unchecks N and checks A. Checking N unchecks A and B. Unchecking A while B is unchecked
	 * finds nothing checked and checks N again.
	 */
	private void setCheckedMulti(ListEntry entry, boolean checkedFlag) {
		ListEntry listEntry = getNothingSelectedEntry();
		if (checkedFlag) { // now one or more checked
			if (entry == listEntry) { // checked nothing selected
				uncheckAll();  // uncheck all
			}
			else {
				if (listEntry != null) { // else uncheck nothing selected
					listEntry.setCheckedFlag(false);
				}
			}
			entry.setCheckedFlag(checkedFlag);
		}
		else { // now no one checked
			entry.setCheckedFlag(checkedFlag);
			if (entry == listEntry) { // uncheck all
				uncheckAll(); // uncheck all
				// This branch is only reached when the entry passed in is the nothing-selected
				// entry, so it cannot be null here; unchecking it checks it again.
				listEntry.setCheckedFlag(true); // select nothing selected
			}
			else {
				if (listEntry != null) {
					// The scan stops at the first checked entry, so N is only set when no entry in
					// the model is checked.
					for(ListEntry e: getListEntries()) { // check if any checked
						if (e.isCheckedFlag()) { // someone checked
							return;
						}
					}
					// no one is checked
					listEntry.setCheckedFlag(true); // select nothing selected
				}
			}
		}
	}

	/**
	 * Check that a mandatory attribute has a value.
	 * @return false if the attribute is mandatory and has no value
	 */
	public boolean hasMandatoryValue() {
		if (this.poiAttribConfig.isMandatory()) {
	    	// getValueFromUi falls back to the stored value, so a mandatory list passes when the
	    	// stored value is non-empty even if no entry is checked.
	    	String value = getValueFromUi();
	    	if (value != null && value.length() > 0) {
	    		return true;
	    	}
	    	return false;
		}
    	return true;
	}

	/**
	 * Set all the entries (checkboxes) to mutable or not.
	 */
	public void setEditable(boolean readOnly) {
		// The flag is passed to each entry unchanged; its name is not inverted here.
		List<ListEntry> entries = getListEntries();
		for (ListEntry o: entries) {
			o.updateMutable(readOnly);
		}
	}

	/**
	 * @return the keys of the checked entries joined by the list separator,
	 *         or the current value if none is checked
	 */
	public String getValueFromUi() {
		// With a separator of ';' and checked keys "a" and "c" this builds "a;c". Entries without
		// a key, such as the nothing-selected entry, are skipped.
		StringBuilder selVal = new StringBuilder(126);
		for (ListEntry o: getListEntries()) {
			if (o.hasKey()) {
				if (o.isCheckedFlag()) {
					if (selVal.length()>0) {
						selVal.append(this.poiAttribConfig.getListSeparator());
					}
					selVal.append(o.getKey());
				}
			}
		}
		String value = selVal.toString();
		// With nothing checked the stored value or its default is returned, so an empty result
		// means both are empty.
		if (value.length()==0) {
			value = this.listInputView.getValueHolder().getValueOrDefault().asString("");
		}
		return value;
	}

	@Override
	public String toString() {
		return getValueFromUi() + "  " + this.poiAttribConfig.getLabel();
	}

	// ------- Multis Select ----------

	public String getMultiSelectLabel(String selectVal) {
        if (selectVal == null || selectVal.length() == 0) {
            return "";
        }
        // Splits the value into keys and resolves them to entries; keys with no matching entry are
        // dropped from the label.
        return getMultiSelectLabel(getEntriesForKeys(selectVal));
    }

	// entries = Selected Entries
    public String getMultiSelectLabel(java.util.List<ListEntry> entries) {
        // nothing entry
        if (entries == null) return "";

        StringBuilder sbLabel = new StringBuilder(256);
        for (ListEntry o: entries)  {
            if (sbLabel.length() > 0) {
                sbLabel.append(", ");
            }
            // Labels are joined with ", " regardless of the configured list separator, so the
            // label cannot be split back into keys.
            sbLabel.append(o.getVisibleString());
        }
        return sbLabel.toString();
    }

    public String getMultiSelectLabel() {
        return getMultiSelectLabel(getSelectedEntries());
    }

	public String getMultiSelectKeys(java.util.List<ListEntry> entries) {
        // nothing entry
        if (entries == null) return "";

        StringBuilder sbLabel = new StringBuilder(256);
        for (ListEntry o: entries) {
            if (sbLabel.length() > 0) {
                // Unlike the label, keys are joined with the list separator, so the result has the
                // same format that setValueToUi parses.
                sbLabel.append(this.poiAttribConfig.getListSeparator());
            }
            sbLabel.append(o.getKey());
        }
        return sbLabel.toString();
	}

	public List<ListEntry> getSelectedEntries() {
        java.util.List<ListEntry> entries = new java.util.ArrayList<ListEntry>();
        for (ListEntry o: getListEntries()) {
            // Keyless entries never count as selected, so the nothing-selected entry is excluded
            // even while it is checked.
            if (o.hasKey()) {
                if (o.isCheckedFlag()) {
                	entries.add(o);
                }
            }
        }
        return entries;
    }

	public ArrayList<String> getSelectedKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (ListEntry o: getListEntries()) {
            if (o.hasKey()) {
                if (o.isCheckedFlag()) {
                	keys.add(o.getKey());
                }
            }
        }
        return keys;
    }

	public boolean isSameRelaxed(String id1, String id2) {
        // Keys are compared through FennetroConstants.isSameRelaxed with 4 as its third argument
        // rather than through plain equality.
        return FennetroConstants.isSameRelaxed(id1, id2, 4);
	}

	public boolean selectEntryForKey(String key) {
        boolean found = false;
		for (ListEntry le: getListEntries()) {
        	if (isSameRelaxed(le.getKey(), key)) {
        		found = true;
        		setChecked(le, true);
        		// Single-select stops at the first match; multi-select checks every entry whose
        		// key matches.
        		if (!isMultiSelectList) break;
        	}
        }
        return found;
    }

    public ListEntry getEntryForKey(String key) {
        for (ListEntry le: getListEntries()) {
        	// Exact, case-sensitive comparison, unlike selectEntryForKey; an entry with a null key
        	// would throw here.
        	if (le.getKey().equals(key)) {
        		return le;
        	}
        }
        return null;
    }
    
    public List<ListEntry> getEntriesForKeys(String keys) {
        // The result follows model order, not key order: for keys "b;a" and model order a, b it
        // returns [a, b]. A key given twice adds its entry twice.
        String[] idarr = keys.split(""+this.poiAttribConfig.getListSeparator());
        ArrayList<ListEntry> entriesFound = new ArrayList<ListEntry>();
        for (ListEntry le: getListEntries()) {
        	for (String id : idarr) {
        		if (le.getKey().equals(id)) {
        			entriesFound.add(le);
        		}
        	}
        }
        return entriesFound;
    }

    /**
     * Single and Multi-selection lists
     * @param value
     * @param mapFennetro
     * @return true if all keys of the value were found in the list.
     */
	public boolean setValueToUi(String value, MapFennetro mapFennetro) {

		// The value is parsed and matched against the full model, not the filtered view, and the
		// value holder is updated with the raw string whatever was found.
		uncheckAll();
        String[] keyarr = value.split(""+this.poiAttribConfig.getListSeparator());
        boolean found = true;
        // "" splits to a single empty string, and a value made only of separators such as ";;"
        // splits to an empty array; both count as "no value".
        if (keyarr.length == 0 || (keyarr.length == 1 && keyarr[0].length()==0)) {
            if (getNothingSelectedEntry() != null) {
                getNothingSelectedEntry().setCheckedFlag(true);
            }
            else {
	            // Without a nothing-selected entry every entry is unchecked again and found
	            // becomes false, so an empty value reports not found.
	            for (ListEntry le: getListEntries()) {
	            	setChecked(le, false);
	            }
	            found = false;
            }
        }
        else {
            // In a single-select list each found key unchecks the others, so for "a;b" only b
            // stays checked; found is false if any key is missing.
            for (String key : keyarr) {
    			if (!selectEntryForKey(key)) {
    				found = false;
    			}
            }
        }
		this.listInputView.getValueHolder().setValue(value);
        this.listInputView.setMultiSelectedLabel(getSelectedEntries(), false);

        // The JavaScript edit event is only fired when the caller's map asks for it via
        // "triggerJsEvent".
        if (mapFennetro != null && mapFennetro.get("triggerJsEvent", false)) {
    		this.listInputView.evalJavaScript(JsEventType.onAttribEdit, null);
    	}
		return found;
	}

    /**
     * Called from {@link ListInputView} on barcode scan or voice recognition
     * @param key
     * @param useByteValueForLabelAlways
     * @return true if exactly one entry matched, false if the selection dialog was opened or on exception
     */
	public boolean selectEntryForBarcodeOrVoiceResult(String key, boolean useByteValueForLabelAlways) {
		try {
			List<ListEntry> entries = getListEntries();
			List<ListEntry> entriesSuitable = new ArrayList<ListEntry>();
			// Matching is delegated to each entry, so the same key may match on label or value
			// depending on useByteValueForLabelAlways.
			for (ListEntry e : entries) {
				if (e.matchesBarcodeOrVoiceResult(key, useByteValueForLabelAlways)) {
					entriesSuitable.add(e);
				}
			}

			boolean selected;
			// The single match is checked through setChecked, so a single-select list keeps only
			// one checked entry.
			if (entriesSuitable.size() == 1) {
		        setChecked(entriesSuitable.get(0), true);
				selected = true;
			}
			else {
				/* bring up selection dialog */
				reloadItemsGui(true);
				show();
				this.listInputView.setFilterTextEnteredByUser(key, null);
				selected = false;
			}
			// Both branches refresh the label and fire the edit event, even when nothing was
			// checked.
			this.listInputView.setMultiSelectedLabel(getSelectedEntries(), true);
			this.listInputView.evalJavaScript(JsEventType.onAttribEdit, null);
			return selected;
		}
		catch ( Throwable e) {
			// Any failure is printed and reported as false, the same result as opening the dialog.
			e.printStackTrace();
			return false;
		}
	}

	public void setFilterTextEnteredByUser(String filterText, String filterType) {
		if (this.filterTextUserEntered == null) return;
		// Setting the text also fires the TextWatcher, which reloads once; the explicit reload
		// below then runs again with the new filter type.
		this.filterTextUserEntered.setText(filterText == null ? "" : filterText);
		setFilterTypeEnteredByUser(filterType);
		reloadItemsGui(true);
		updateFilterLineDisplay();
	}

	private boolean isFilterActiveUserEntry() {
		return getFilterTextEnteredByUser().length()>0;
	}

	private boolean isFilterActiveListItem() {
		// Parsed as always-on, or a checkbox exists and reports the filter active; without a
		// checkbox only the always-on mode applies.
		return this.poiAttribConfig.filterModeAlwaysOn()
			|| this.filterCheckbox != null && this.filterCheckbox.isFilterActive();
	}

	/**
	 * From list items, only show the synchronized elements if enabled.
	 * @param enabled
	 */
	public void setListsyncVisibleFilterEnabled(boolean enabled) {
		this.listsyncVisibleFilterEnabled = enabled;
		// Passes false, so if the stored value is not found, the list-item filter may be switched
		// off during this reload.
		reloadItemsGui(false);
		updateFilterLineDisplay();
	}

	/**
	 * When a list is synchronized, only show the synchronized elements by default.
	 * @return
	 */
	public boolean isListsyncVisibleFilterEnabled() {
		return this.listsyncVisibleFilterEnabled;
	}

	private boolean areFiltersActive() {
		// Because the listsync flag defaults to true, this is normally true even with no typed
		// text and no list-item filter.
		return isFilterActiveUserEntry() || isFilterActiveListItem() || isListsyncVisibleFilterEnabled();
	}

	public Activity getActivity() {
		return this.context;
	}

	public LayoutInflater getLayoutInflaterInputView() {
		return this.listInputView.getLayoutInflater();
	}

	/**
	 * Is this a multi-selection list?
	 * @return true for can select more than one item in the list
	 */
	public boolean isMultiSelectList() {
		return this.isMultiSelectList;
	}

	/**
	 * Fetches an icon through the blob cache and delivers it as a bitmap. The receiver is never
	 * called for an empty URL, null details, empty content or a thrown error.
	 */
	public void loadIcon(final String iconUrl, final I_IconCallback receiver) {
		if (iconUrl == null || iconUrl.length()==0) {
			return;
		}
		BlobInfo newInfo = new BlobInfo();
		newInfo.setUrl(iconUrl);
		newInfo.setType("icon");
		try {
			BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(newInfo, (ProgressBar)null, new I_BlobReceiver() {
				@Override
				public void onBlobFromCacheOrServer(FileDetails fileDetails) {
					if (fileDetails == null) {
						log.warn("Got FileDetails==null from BlobCacheManagerAndroid for "+iconUrl);
						return;
					}

					byte[] iconData = fileDetails.getContent();
					if (iconData == null || iconData.length ==0) {
						log.warn("Got data==null from BlobCacheManagerAndroid for "+iconUrl);
						return;
					}

					// Decoding and scaling to 48 dp happen in the blob callback; only handing the
					// bitmap to the receiver is moved onto the UI thread of the application's
					// current activity.
					final Bitmap bitmap = FileUtils.openScaledBitmap(iconData, ScreenDpi.dpToPixel(48));
					FennetroApplication.instance().getFennetroActivity().runOnUiThread(new Runnable() {
						public void run() {
							receiver.onIconLoaded(bitmap);
						}
					});
				}
			}, false, false);
		}
		catch (Throwable ex) {
			// Errors from starting the load are printed and swallowed, so the receiver is simply
			// never called.
			ex.printStackTrace();
		}
	}
}
