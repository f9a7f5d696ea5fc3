/*
 * Represents one selectable row of a ListInputSelectBox by wrapping a PoiListItem with its
 * checked, mutable and styling state. The row's views are inflated lazily on the first getLayout
 * call. Until then the checked flag, mutability and UiCssParserAndroid are kept in fields, and
 * createGui applies them. Once the views exist, the checkbox holds the checked state. Icons are
 * requested through the select box and cached, so a row built later can reuse the bitmap. Each
 * entry takes a sequential id from a static counter, which ListInputSelectBoxAdapter returns as
 * its stable item id.
 */
package net.fennetro.android.ui.inputview.selectbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListEntry {
  private static Logger log = LoggerFactory.getLogger(ListEntry.class.getSimpleName());

  /**
   * Shared by all entries: each constructor call takes the current value and then increments it,
   * giving ids 0, 1, 2 in creation order.
   */
  private static long   NextListEntryId = 0;

  private final ListInputSelectBox listInputSelectBox;

  private final Activity context;
  private final PoiListItemManager poiListItemManager;
  private PoiListItem   poiListItem;
  private String        labelLanguage;
  private String        listDisplayMode;

  private LinearLayout      lineLayout;
  private TextView          labelTextView;
  private CheckBox          checkBox;
  private ImageView         iconView;
  // The (cached) icon bitmap,
  // also if the dialog is created at a later point in time.
  private Bitmap            iconBitmapCached;
  private UiCssParserAndroid uiCssParserAndroid;
  /**
   * Holds the checked state while no checkbox exists. createGui copies it to the checkbox, and
   * after that isCheckedFlag() reads the checkbox instead.
   */
  private boolean           isCheckedFlag = false;
  /**
   * Kept so that updateMutable can be replayed when the views are created later.
   */
  private boolean           isMutableFlag = true;
  private long              listEntryId;


  ListEntry(ListInputSelectBox listInputSelectBox,
            PoiListItemManager poiListItemManager,
            PoiListItem poiListItem,
            String languageCodeLabel,
            String listDisplayMode,
            char keyStartChar) {
    listEntryId = NextListEntryId++;
    this.listInputSelectBox = listInputSelectBox;
    this.context = listInputSelectBox.getActivity();
    labelLanguage = languageCodeLabel;
    this.poiListItemManager = poiListItemManager;
    if (listDisplayMode == null)
      this.listDisplayMode = "label";
    else
      this.listDisplayMode = listDisplayMode;

    // The item is kept only if it has a key whose first character differs from keyStartChar. A
    // null item, an item without a key, or a key starting with keyStartChar is replaced by an
    // empty-key placeholder with the localized none-selected label, and this entry becomes the
    // select box's nothing-selected entry. For example, with keyStartChar '_', the key "_none" is
    // replaced and "a1" is kept.
    if (poiListItem != null && poiListItem.hasKey() && poiListItem.getKey().charAt(0) != keyStartChar)
      this.poiListItem = poiListItem;
    else {
      String noneSelectedLabel = context.getString(R.string.lang_multiselect_none_selected);
      this.poiListItem = new PoiListItem("", noneSelectedLabel);
      listInputSelectBox.setNothingSelectedEntry(this);
    }
  }

  public long getEntryId() {
    return this.listEntryId;
  }

  private void createGui()
  {
    // Builds the row views only once; later calls return here.
    if (lineLayout != null)
      return;

    lineLayout = (LinearLayout) listInputSelectBox.getLayoutInflaterInputView().inflate(R.layout.poi_select_line, null);
    labelTextView = (TextView) lineLayout.findViewById(R.id.poi_select_label);
    checkBox = (CheckBox) lineLayout.findViewById(R.id.poi_select_checkbox);
    // Carries over any checked state that was set before the views existed.
    checkBox.setChecked(isCheckedFlag);
    iconView = (ImageView)lineLayout.findViewById(R.id.poi_select_icon);
    if (iconBitmapCached != null) {
      iconView.setImageBitmap(iconBitmapCached);
      iconView.setVisibility(View.VISIBLE);
    }

    String iconUrlTemplate = poiListItemManager.getListIconDefaultUrlTemplate(poiListItem);
    // A load is requested only when no bitmap is cached and the template is non-empty. The
    // callback caches the bitmap and shows it in this row's icon view.
    if (iconBitmapCached == null && iconUrlTemplate != null && iconUrlTemplate.length() > 0)
      listInputSelectBox.loadIcon(iconUrlTemplate, (bitmap) -> {iconBitmapCached = bitmap; iconView.setImageBitmap(bitmap); iconView.setVisibility(View.VISIBLE); });

    FennetroApplication.instance().getTranslator().translate(labelLanguage, labelTextView, getVisibleString(), false, true);

    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        try {
          // A click on the checkbox has already toggled it, so its current state is passed on. A
          // click on the label or icon leaves the checkbox unchanged, so the inverted state is
          // requested.
          if (v == checkBox)
            listInputSelectBox.setChecked(ListEntry.this, isCheckedFlag());
          else
            listInputSelectBox.setChecked(ListEntry.this, ! isCheckedFlag());
          // Syncs the fallback flag with the state the checkbox is left in after the select box
          // has handled the click.
          isCheckedFlag = checkBox.isChecked();

          // In a single-select list, one choice completes the input, so the dialog closes.
          if (!listInputSelectBox.isMultiSelectList())
            listInputSelectBox.dismiss();
        } catch (Throwable t) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(ListEntry.this, "labelTextView", t);
        }
      }
    };
    labelTextView.setOnClickListener(clickListener);
    checkBox.setOnClickListener(clickListener);
    if (iconView != null)
      iconView.setOnClickListener(clickListener);

    // Replays state from updateMutable and setUi calls made before the views existed.
    updateMutable(isMutableFlag);
    if (uiCssParserAndroid != null)
      setUi(uiCssParserAndroid);

    // Lets code that holds only the row view find its ListEntry.
    lineLayout.setTag(this);
  }


  /**
   * @return The icon URL (template), valid also before the icon is loaded
   */
  public String getIconUrlTemplate() {
    return poiListItemManager.getListIconDefaultUrlTemplate(poiListItem);
  }

  /**
   * @return The cached icon bitmap, available if the icon was loaded before.
   *         Valid also if the dialog is created at a later point in time than the icon loading.
   */
  public Bitmap getIconBitmapCached() {
    return iconBitmapCached;
  }


  /**
   * Applies label styling to the label and value styling to the checkbox. When the style defines
   * editability, it enables or disables the label, icon and checkbox together. The parser is
   * stored so that createGui can apply it again.
   */
  public void setUi(UiCssParserAndroid uiCssParserAndroid)
  {
    if (uiCssParserAndroid.isLabel())
      uiCssParserAndroid.applyTo(labelTextView);
    if (uiCssParserAndroid.isValue()) {
      uiCssParserAndroid.applyTo(checkBox);
      if (uiCssParserAndroid.hasEditable()) {
        if (labelTextView != null)
          labelTextView.setEnabled(uiCssParserAndroid.isEditable());
        if (iconView != null)
          iconView.setEnabled(uiCssParserAndroid.isEditable());
        if (checkBox != null)
          checkBox.setEnabled(uiCssParserAndroid.isEditable());
      }
    }

    if (uiCssParserAndroid.hasVisibility() && lineLayout != null)
      lineLayout.setVisibility(uiCssParserAndroid.getVisibilityInt());

    this.uiCssParserAndroid = uiCssParserAndroid;
  }

  /**
   * Clickability changes only once the checkbox exists; before that, the flag waits for createGui.
   */
  public void updateMutable(boolean isMutable) {
    isMutableFlag = isMutable;
    if (checkBox != null) {
      checkBox.setClickable(isMutable);
      if (labelTextView != null)
        labelTextView.setClickable(isMutable);
      if (iconView != null)
        iconView.setClickable(isMutable);
    }
  }


  /**
   * Reads the checkbox when it exists, and otherwise the stored flag.
   */
  boolean isCheckedFlag()
  {
    if (checkBox != null)
      return checkBox.isChecked();
    return isCheckedFlag;
  }

  /**
   * Writes to whichever holds the state: the checkbox once it is created, otherwise the field that
   * createGui copies later.
   */
  void setCheckedFlag(boolean isChecked)
  {
    if (checkBox != null)
      checkBox.setChecked(isChecked);
    else
      isCheckedFlag = isChecked;
  }

  /**
   * A match is any of: the term equals the key ignoring case, equals the label exactly, equals the
   * displayed text ignoring case, or occurs in the key case-sensitively. isBarcodeSearch does not
   * affect the result. For example, "ab" is found inside the key "XabY" but not inside "XABY".
   */
  boolean matchesBarcodeOrVoiceResult(String searchTerm, boolean isBarcodeSearch)
  {
    if (searchTerm == null)
      return false;

    return searchTerm.equalsIgnoreCase(getKey()) || searchTerm.equals(getLabel()) ||
           searchTerm.equalsIgnoreCase(getVisibleString().toString()) || getKey().contains(searchTerm);
  }

  boolean hasKey() {
    return poiListItem.hasKey();
  }

  String getKey()
  {
    return poiListItem.getKey();
  }

  /**
   * Falls back to the key when the item has no label.
   */
  String getLabel() {
    if (poiListItem.hasLabel())
      return poiListItem.getLabel();
    return poiListItem.getKey();
  }

  /**
   * The item formats the label found via its key according to listDisplayMode, which defaults to
   * "label".
   */
  String getVisibleString() {
    String labelLocalized = poiListItem.getLabel(poiListItem.getKey());
    return poiListItem.getLabelDisplayed(listDisplayMode, labelLocalized);
  }

  public LinearLayout getLayout()
  {
    // Views are created on first request, so entries that are never shown never inflate a layout.
    if (lineLayout == null)
      createGui();
    return lineLayout;
  }

  @Override
  public String toString()
  {
    return getVisibleString().toString();
  }

  public PoiListItem getPoiListItem() {
    return poiListItem;
  }
}
