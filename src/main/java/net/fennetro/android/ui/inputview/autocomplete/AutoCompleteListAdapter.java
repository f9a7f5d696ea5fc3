/*
 * Backs an autocomplete drop-down of POI list items and acts as the variable resolver for their
 * filter expressions. The full list lives in itemsAll, which arrives asynchronously from
 * PoiListItemManager.create via onListItemManagerInitialized or is replaced by overrideListItems.
 * The displayed subset lives in items. ListItemFilter fills the scratch manager suggestions from
 * itemsAll, and publishResults copies that into items before notifying the view. The call order
 * matters: the constructor, then init, and only then the other methods, because items stays null
 * until init and itemsAll stays null until the load callback.
 */
package net.fennetro.android.ui.inputview.autocomplete;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.FennetroResolverAndroid;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.ui.inputview.selectbox.FilterCheckBoxWrapper;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.IPoiListItemManagerCallback;
import net.fennetro.genui.MetaListManager;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.BlobInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

/**
 * List Adapter that can be filtered.<br/>
 * Supports 2 lists: <br/>
 * One for original items specified by PoiListManager <br/>
 * and one for filtered items that can be displayed by selectBox
 * <p/>
 * How to use: call toggleFilterCheckBox() if the itemslist was changed
 */
public class AutoCompleteListAdapter extends BaseAdapter implements Filterable, I_ReplaceVariable,
    IPoiListItemManagerCallback {


  public static final boolean HACK_NOT_TOO_OFTEN_UPDATE_INFO_TEXT = true;
  private static final Logger log = LoggerFactory.getLogger(AutoCompleteListAdapter.class.getSimpleName());
  private Context context;

  /**
   * Null until onListItemManagerInitialized runs. getListEntryCount, toggleFilterCheckBox and
   * performFiltering check for null, but overrideListItems expects the list to be loaded already.
   */
  private PoiListItemManager itemsAll; // The original/full list of items (used for full listfilter
  private PoiListItemManager items; // The filtered item list display them
  /**
   * Scratch manager that each performFiltering clears and refills. It is handed over as
   * FilterResults.values, and publishResults copies its items into the separate items manager.
   */
  private PoiListItemManager suggestions;

  /**
   * When true, performFiltering ignores the typed text and filters with "", so only the item
   * filter and the checkbox state decide what is shown.
   */
  private boolean ignroeUserSearchText = false;

  private FilterCheckBoxWrapper filterCheckBoxWrapper;
  private PoiAttribConfig poiAttribConfig;
  private final PoiShard poiShard;

  protected PoiReplaceVariable2 replaceVariable;
  protected ReplaceVariable replaceVariableHelper = new ReplaceVariable();
  /**
   * Cached by toggleFilterCheckBox and read by refreshReplaceVariableFiltering.
   */
  private boolean hasAnyFilterableItems;
  private ValueHolderContainer valueHolderContainer;



  public AutoCompleteListAdapter(Context context, PoiAttribConfig poiAttribConfig,
      FilterCheckBoxWrapper filterCheckBoxWrapper, PoiShard poiShard, ValueHolderContainer valueHolderContainer) {
    this.context = context;
    this.poiAttribConfig = poiAttribConfig;
    this.filterCheckBoxWrapper = filterCheckBoxWrapper;
    itemsAll = null;
    this.poiShard = poiShard;
    this.replaceVariableHelper.setAllowRecursive(true);
    // Must follow the poiShard assignment, because building the resolver in
    // setValueHolderContainer uses poiShard.
    setValueHolderContainer(valueHolderContainer);
  }

  /**
   * Set valueHolderContainer to allow retrieving filter modifying values from the parent
   * 
   * @param valueHolderContainer
   */
  public void setValueHolderContainer(ValueHolderContainer valueHolderContainer) {
    this.valueHolderContainer = valueHolderContainer;
    // Rebuilt on every container change, so later get() fallbacks use the GPS data of the current
    // container.
    replaceVariable =
        new PoiReplaceVariable2(new FennetroResolverAndroid(poiShard), this.valueHolderContainer.getGpsData(false),
            new PoiReplaceOptions(false, true));
  }


  /**
   * Call once after create
   */
  public void init() {
    // Both managers get the same separator characters and the sorting, display and icon settings
    // of the attribute config, so items copied between them are handled alike.
    this.items =
        new PoiListItemManager(
            ';',
            ':',
            poiAttribConfig.getListSortingOrder(),
            poiAttribConfig.getListDisplayMode(),
            poiAttribConfig.getListIconDefaultUrlTemplate());
    this.suggestions =
        new PoiListItemManager(';',
            ':',
            poiAttribConfig.getListSortingOrder(),
            poiAttribConfig.getListDisplayMode(),
            poiAttribConfig.getListIconDefaultUrlTemplate());
    // Stays hidden until toggleFilterCheckBox finds filterable items after loading.
    filterCheckBoxWrapper.setVisibility(View.GONE);

    // the loaded items are delivered to onListItemManagerInitialized()
    PoiListItemManager.create(poiAttribConfig, BlobCacheManagerAndroid.instance(),
        FennetroApplication.instance().getCompanyKuerzel(), null,
        new PoiListItemManager.WeakListItemManagerCallbackHolder(this), true);

    // items is still empty here, so the view shows an empty list until the load callback fills it.
    notifyDataSetChanged();
  }

  public void overrideListItems(PoiListItem[] poiListItems) {
    // Clearing the last text keeps the equality shortcut in doFilterSync from skipping the next
    // filter run on the new contents.
    entryFilter.currentFilterText = null;
    itemsAll.clear();
    for (PoiListItem poiListItem : poiListItems) {
      itemsAll.addPoiListItem(poiListItem);
    }
    // copy to new item list
    items.setSelectBoxItems(Arrays.asList(itemsAll.getPoiListItems()));
    // Done after both managers are refilled, so the reset applies to the new contents.
    itemsAll.resetSearchIndices();
    items.resetSearchIndices();
    notifyDataSetChanged();
  }

  /**
   * Same as the array overload, except each string is first turned into an item with
   * PoiListItem.parse.
   */
  public void overrideListItems(String[] stringItemList) {
    itemsAll.clear();
    entryFilter.currentFilterText = null;
    for (String stringItem : stringItemList) {
      itemsAll.addPoiListItem(PoiListItem.parse(stringItem));
    }
    // copy to new item list
    items.setSelectBoxItems(Arrays.asList(itemsAll.getPoiListItems()));
    itemsAll.resetSearchIndices();
    items.resetSearchIndices();
    notifyDataSetChanged();

  }


  public void toggleFilterCheckBox() {
    // A list that is still loading counts as having nothing filterable.
    hasAnyFilterableItems = (getPoiListItemManager() == null) ? false : getPoiListItemManager().hasFilter();

    // The checkbox is shown only if some item has a filter and the attribute uses one of the two
    // switchable filter modes. The info field is refreshed in both cases.
    if (hasAnyFilterableItems
        && (poiAttribConfig.filterModeOffOn() || poiAttribConfig.filterModeOnOff()))
      this.filterCheckBoxWrapper.setVisibility(View.VISIBLE);
    else
      filterCheckBoxWrapper.setVisibility(View.GONE);
    updateInfoField();
  }



  /**
   * Resolves a variable name, first as an account attribute, then through replaceVariable when
   * poiShard is set. With no service it returns the name unchanged, for example get("x") yields
   * "x". It can return null when neither source has a value.
   */
  @Override
  public String get(String attr) {
    I_ServiceInterface is = FennetroApplication.instance().service(false);
    if (is == null)
      return attr;
    String ret = is.getAccountAttributeValue(attr, null);
    if (ret == null && poiShard != null)
      ret = replaceVariable.get(attr);
    return ret;
  }

  PoiListItemManager getPoiListItemManager() {
    return itemsAll;
  }

  public int getCount() {
    return items.size();
  }

  public Object getItem(int position) {
    return items.getPoiListItem(position);
  }

  public void setIgnoreUserSearchText(boolean ignoreUserSearchText) {
    this.ignroeUserSearchText = ignoreUserSearchText;
  }

  /**
   * The id is just the position, so it changes whenever filtering changes the list.
   */
  public long getItemId(int position) {
    return position;
  }

  /**
   * currentPos holds the position the row was last bound to, so late icon callbacks can tell the
   * row has been reused.
   */
  class ViewHolder {
    LinearLayout lineLayout;
    TextView labelTextView;
    CheckBox checkBox;
    ImageView iconView;
    int currentPos;
  }

  /**
   * Inflates a row once and reuses it through the view tag. The label is translated and the icon
   * is loaded asynchronously into the same holder.
   */
  public View getView(final int position, View convertView, ViewGroup parent) {
    final ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder();
      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      viewHolder.lineLayout = (LinearLayout) vi.inflate(R.layout.poi_select_line, null);
      viewHolder.labelTextView = (TextView) viewHolder.lineLayout.findViewById(R.id.poi_select_label);
      viewHolder.checkBox = (CheckBox) viewHolder.lineLayout.findViewById(R.id.poi_select_checkbox);
      viewHolder.iconView = (ImageView) viewHolder.lineLayout.findViewById(R.id.poi_select_icon);

      // This adapter never shows the row checkbox.
      viewHolder.checkBox.setVisibility(View.GONE);
      viewHolder.lineLayout.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    PoiListItem poiListItem = items.getPoiListItem(position);

    // set label and icon
    String keyForColor = poiListItem.getKey();
    String label = poiListItem.getLabelDisplayed(poiAttribConfig.getListDisplayMode(), keyForColor);
    String language = poiAttribConfig.getPoiConfig().getLanguage("de");
    FennetroApplication.instance().getTranslator()
        .translate(language, viewHolder.labelTextView, label, false, true);

    String imageUrlPlain = items.getListIconDefaultUrlTemplate(poiListItem);
    // Hidden first so a recycled row never shows the previous item's icon while the new one loads.
    viewHolder.iconView.setVisibility(View.GONE);
    final ViewHolder forViewHolder = viewHolder;
    final Integer forPosition = position;
    // Set before the load starts so the callback can compare it with the position it was created
    // for.
    viewHolder.currentPos = position;
    if (imageUrlPlain != null && imageUrlPlain.length() > 0) {
      BlobInfo blobInfo = new BlobInfo();
      blobInfo.setUrl(imageUrlPlain);
      blobInfo.setType("icon");
      try {
        I_BlobReceiver blobReceiver = new I_BlobReceiver() {
            @Override
            public void onBlobFromCacheOrServer(FileDetails fileDetails) {
              // Example: a row bound at position 3 is scrolled and rebound at 10. The late
              // callback for 3 then sees currentPos 10 and drops the image.
              if (forPosition != forViewHolder.currentPos) {
                // the viewHolder is reused after scrolling the ListView, or the list items were
                // changed
                return;
              }

              byte[] image = fileDetails.getContent();
              Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

              forViewHolder.iconView.setImageBitmap(bitmap);
              forViewHolder.iconView.setVisibility(View.VISIBLE);
            }
          };
        BlobCacheManagerAndroid
            .instance()
            .loadBlobFromCacheOrServer(blobInfo, (ProgressBar) null, blobReceiver, true, false);
      } catch (Throwable e) {
        // If starting the load fails, the row stays without an icon and the item's key, label and
        // foreign key are logged.
        log.warn("Failed to load AutoCompleteList, imageUrl=" + imageUrlPlain + " key=" + poiListItem.getKey() +
            " label=" + poiListItem.getLabel() + " fk=" + poiListItem.getForeignKey());
        CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
      }

    }

    return viewHolder.lineLayout;
  }


  /*** Filter stuff ********************************************************************************/
  public ListItemFilter entryFilter = new ListItemFilter();

  public Filter getFilter() {
    return entryFilter;
  }

  class ListItemFilter extends Filter {
    String currentFilterText = null;

    /**
     * Runs filtering and publishing on the calling thread, and skips the run when the text equals
     * the last published one. Example: "ab" followed by "ab" again does nothing the second time.
     */
    public synchronized void doFilterSync(String namePart) {
      if (currentFilterText != null && currentFilterText.equals(namePart))
        return;
      FilterResults results = performFiltering(namePart);
      publishResults(namePart, results);
    }

    @Override
    protected synchronized FilterResults performFiltering(CharSequence constraint) {
      FilterResults filterResults = new FilterResults();
      // Returns results with null values while loading, which publishResults treats as "leave
      // items unchanged".
      if (itemsAll == null)
        return filterResults;

      suggestions.clear();
      // With a null text or the ignore flag set, "" is used, so the text no longer narrows the
      // list.
      String namePart = (constraint == null || ignroeUserSearchText == true) ? "" : constraint.toString();

      // Filtering gets the replace helper, this adapter as the resolver for variables, the
      // configured filter type, and the checkbox state (false when there is no wrapper).
      List<PoiListItem> filteredList =
          itemsAll
              .getPoiListItemsFilteredIndexed(replaceVariableHelper, AutoCompleteListAdapter.this, namePart,
                  poiAttribConfig.getFilterType(null),
                  (filterCheckBoxWrapper == null) ? false : filterCheckBoxWrapper.isFilterActive());

      // Example: the user has chosen "Berlin", and the only match has exactly that displayed
      // label. The full list, filtered with "", is shown again so that another entry can be
      // picked.
      if (filteredList.size() == 1 &&
          namePart.equals(filteredList.get(0).getLabelDisplayed(poiAttribConfig.getListDisplayMode(),
              filteredList.get(0).getKey()))) { // only one entry - and the unique one is the one the user entered
        filteredList =
            itemsAll.getPoiListItemsFilteredIndexed(replaceVariableHelper, AutoCompleteListAdapter.this, "",
                poiAttribConfig.getFilterType(null),
                (filterCheckBoxWrapper == null) ? false : filterCheckBoxWrapper.isFilterActive());
      }

      suggestions.setSelectBoxItems(filteredList);
      filterResults.values = suggestions;
      filterResults.count = suggestions.size();

      return filterResults;
    }

    @Override
    protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
      if (results == null || results.values == null)
        return;

      items.clear();

      PoiListItemManager filteredList = (PoiListItemManager) results.values;

      items.setSelectBoxItems(Arrays.asList(filteredList.getPoiListItems())); // fills the drop-down with
                                                                              // the filtered suggestions

      notifyDataSetChanged();
      // Stored only after publishing, for the doFilterSync shortcut.
      currentFilterText = constraint.toString();
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
      // Strings pass through unchanged. A PoiListItem becomes its displayed label, and null
      // becomes "".
      if (resultValue instanceof String)
        return (String) resultValue;

      String label = "";
      PoiListItem item = (PoiListItem) resultValue;
      if (item != null) {
        label =
            item.getLabelDisplayed(poiAttribConfig.getListDisplayMode(),
                item.getKey());
      }
      return label;
    }
  }



  void refreshReplaceVariableFiltering() {

    // Only when filterable items exist and the filter checkbox is active does it call getGpsData
    // with true, first on the shard's root container and then on this adapter's container.
    if (hasAnyFilterableItems && filterCheckBoxWrapper.isFilterActive()) {
      ValueHolderContainer rootValueHolderContainer = poiShard.getValueHolderContainerFromUi();

      rootValueHolderContainer.getGpsData(true, true);
      valueHolderContainer.getGpsData(true);
    }
  }


  /**
   * List entries, unfiltered
   * 
   * @return
   */
  public int getListEntryCount() {
    if (itemsAll == null)
      return 0;
    return itemsAll.size();
  }

  /**
   * List entries (shown) after filter was applied
   * 
   * @return
   */
  public int getListEntryFilteredByListeItemFilterCount() {
    try {
      // Counts the items that pass the item filter alone, with no search text. Any error is
      // reported and counted as 0.
      return itemsAll.getPoiListItemsFilteredByItemFilter(replaceVariableHelper, this).size();
    } catch (Throwable e) {
      CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
      return 0;
    }

  }

  /**
   * The Manager with filtered items (active)
   * 
   * @return
   */
  public PoiListItemManager getFilteredItems() {
    return this.items;
  }

  /**
   * The Manager with all Items
   * 
   * @return
   */
  public PoiListItemManager getAllItems() {
    return itemsAll;
  }

  /**
   * Reports any exception from filtering instead of passing it to the caller.
   */
  public void doFilterSync(String namePart) {
    try {
      this.entryFilter.doFilterSync(namePart);
    } catch (Throwable e) {
      CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
    }

  }

  @Override
  public void onListItemManagerInitialized(PoiListItemManager manger) {
    // For a meta list id the delivered manager is ignored and the list comes from MetaListManager.
    // Either way the shown list is then filled with every item and the checkbox visibility is
    // recomputed.
    if (MetaListManager.isMetaList(poiAttribConfig.getId()))
      itemsAll =
          new MetaListManager(PoiConfigManagerDB.getInstance())
              .getMetaListOrDummy(poiAttribConfig.getId(), false);
    else
      itemsAll = manger;
    this.items.setSelectBoxItems(Arrays.asList(itemsAll.getPoiListItems()));
    toggleFilterCheckBox();
    notifyDataSetChanged();
  }

  public void updateInfoField() {
    // A null wrapper just skips the update.
    if (filterCheckBoxWrapper != null)
      filterCheckBoxWrapper.updateInfoField();
  }


}
