/*
 * Wraps a PoiListItem so scripts can read and change its six text parts: key, label, icon URL,
 * filter, info and foreign key. Each getter returns the empty string for an absent part, and the
 * has methods report whether a part is present. Numeric getters parse the key or info text with a
 * caller-supplied default. Setters write straight through to the wrapped item, which
 * getPoiListItem hands back.
 */
package net.fennetro.android.js;

import net.fennetro.genui.PoiListItem;
import net.fennetro.util.FennetroConstants;

/**
 * Container to represent an item of a list or coded attributes.
 */
public class JsListItem {
  private PoiListItem poiListItem;

  /**
   * Construct a list item with individual values for its components.
   *
   * @param key Will be stored on server.
   * @param label User visible label or short text.
   */
  public JsListItem(String key, String label) {
    // The four optional parts are set to empty strings.
    this(key, label, "", "", "", "");
  }

  public JsListItem(String key, String label, String iconUrl, String filter, String info, String foreignKey) {
    // Key and label go into the PoiListItem constructor, and the remaining parts are set one by
    // one afterwards.
    poiListItem = new PoiListItem(key, label);

    poiListItem.setIconUrl(iconUrl);
    poiListItem.setFilter(filter);
    poiListItem.setInfo(info);

    poiListItem.setForeignKey(foreignKey);
  }

  public PoiListItem getPoiListItem() {
    return poiListItem;
  }

  /**
   * Wraps the given item without building a new one, so changes through either reference act on
   * the same item.
   */
  public JsListItem(PoiListItem poiListItem) {
    this.poiListItem = poiListItem;
  }

  public String toString() {
    // Joins all six parts with colons, using "" for absent ones. An item with key "a" and label
    // "Apple" only prints as "a:Apple::::".
    return getKey() + ":" + getLabel() + ":" + getIconUrl() + ":" + getFilter() + ":" + getInfo() + ":" + getForeignKey();
  }

  // methods for JS .............................................................................

  public String getKey() {
    // Absent keys read as "", which the numeric key getters then parse.
    return poiListItem.getKey("");
  }

  public double getKeyNumber(double defaultValue, int scale) {
    return FennetroConstants.toDouble(getKey(), defaultValue, scale, true);
  }

  public int getKeyInt(int defaultValue) {
    return FennetroConstants.toInteger(getKey(), defaultValue);
  }

  public boolean hasKey() {
    return poiListItem.hasKey();
  }

  public void setKey(String key) {
    poiListItem.setKey(key);
  }

  public String getLabel() {
    return poiListItem.getLabel("");
  }

  public boolean hasLabel() {
    return poiListItem.hasLabel();
  }

  public void setLabel(String label) {
    poiListItem.setLabel(label);
  }

  public void setListsyncVisible(String listsyncVisibleStr) {
    poiListItem.setListsyncVisible(listsyncVisibleStr);
  }

  public boolean isListsyncVisible() {
    return poiListItem.isListsyncVisible();
  }

  public String getIconUrl() {
    return poiListItem.getIconUrl("");
  }

  public boolean hasIconUrl() {
    return poiListItem.hasIconUrl();
  }

  public void setIconUrl(String iconUrl) {
    poiListItem.setIconUrl(iconUrl);
  }

  public String getFilter() {
    return poiListItem.getFilter("");
  }

  public boolean hasFilter() {
    return poiListItem.hasFilter();
  }

  public void setFilter(String filter) {
    poiListItem.setFilter(filter);
  }

  public String getInfo() {
    return poiListItem.getInfo("");
  }

  public double getInfoNumber(double defaultValue, int scale, boolean translateCommaToDecimalPoint) {
    String infoStr = getInfo();
    // Commas become decimal points only when the flag is set and the text has no '.'. For example,
    // "3,5" is parsed as "3.5", while "1.234,5" is parsed unchanged. Every comma is replaced, so
    // "1,234,5" becomes "1.234.5".
    if (!translateCommaToDecimalPoint || infoStr.contains("."))
      return FennetroConstants.toDouble(infoStr, defaultValue, scale, true);

    String infoStrDec = infoStr.replaceAll(",", ".");
    return FennetroConstants.toDouble(infoStrDec, defaultValue, scale, true);
  }

  public int getInfoInt(int defaultValue) {
    return FennetroConstants.toInteger(getInfo(), defaultValue);
  }

  public boolean hasInfo() {
    return poiListItem.hasInfo();
  }

  public void setInfo(String info) {
    poiListItem.setInfo(info);
  }

  public String getForeignKey() {
    return poiListItem.getForeignKey("");
  }

  public boolean hasForeignKey() {
    return poiListItem.hasForeignKey();
  }

  public void setForeignKey(String foreignKey) {
    poiListItem.setForeignKey(foreignKey);
  }
}
