/*
 * Keeps an ordered list of PoiListItem entries and a key-to-item map, and every add, remove,
 * replace and clear updates both. Items are loaded from CSV, JSON (an array or an object keyed by
 * item key), XML, or a blob fetched through a cache. When no format is given, parse guesses it
 * from the content, and the same formats are written back out. The list-returning reads sort the
 * list in place by the configured sorting order before copying it, so what they return follows
 * that order. Labels are looked up per key, or per separator-joined key set, in a display mode and
 * language. Items are filtered either through lazily built search indices or by a linear legacy
 * match, and registered callbacks hear when a loaded blob replaces the content.
 */
package net.fennetro.genui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FilterMatcher;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.StringSearchIndex;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

public class PoiListItemManager {
    /**
     * Used only by parse, to log when an explicit format disagrees with the format guessed from
     * the content.
     */
    private static Logger log = LoggerFactory.getLogger(PoiListItemManager.class.getSimpleName());
    /**
     * The ordered item list. listItemsByKey holds the same items by getKey(), and mutations change
     * both while holding the instance lock.
     */
    private List<PoiListItem> poiListItems = new ArrayList<PoiListItem>();
    private HashMap<String, PoiListItem> listItemsByKey = new HashMap<String, PoiListItem>();
    /**
     * Splits keys in a multi-select string and separates items in CSV output. It is ';' unless a
     * config supplies another character.
     */
    private char listSeparator;
    /**
     * Splits key from label inside one CSV or legacy element. It is ':' unless a config supplies
     * another character.
     */
    private char listLabelSeparator;
    /**
     * "unsorted" turns sorting off. A value ending in "-DESC" picks descending sortIndex order
     * when items carry a sort index.
     */
    private String listSortingOrder;
    private String listDisplayMode;
    private String listIconDefaultUrlTemplate;
    /**
     * Starts as the default locale's string form, for example "en_US", and is pushed onto each
     * item as it is parsed or added from text.
     */
    private String languageStr = Locale.getDefault().toString();
    private String errorText;
    /**
     * Set by setLoggingPrefix to the config's complete id, or "" without a config, and passed into
     * CSV item parsing.
     */
    private String poiUniqueAttribIdForLogging;
    /**
     * One search index per match type. Each stays null until getSearchIndex first builds it.
     */
    StringSearchIndex<PoiListItem> startsWithIndex;
    StringSearchIndex<PoiListItem> endsWithIndex;
    StringSearchIndex<PoiListItem> wordStartsWithIndex;
    StringSearchIndex<PoiListItem> containsIndex;

    /**
     * Set only when create is called with persistentCb true. It then holds the receiver returned
     * by the blob cache for as long as this manager lives.
     */
    private I_BlobReceiver persistentBlobReceiverCb;
    /**
     * Notified by callListsyncUpdateListeners. Because this is a HashSet, a callback added twice
     * is notified once, and the order of notification is not defined.
     */
    private Set<IPoiListItemManagerCallback> updateCallbacks = new HashSet<IPoiListItemManagerCallback>();

    public void setLocale(Locale loc) {
        // A null locale is ignored and leaves the language unchanged.
        if (loc == null)
            return;
        setLanguage(loc.toString());
    }

    /**
     * Switch all PoiListItem objects to the new language.
     */
    public void setLanguage(String languageStr) {
        // Both null counts as no change. changeRequired is true when exactly one side is null or
        // the two strings differ. For example, "en" to "de" pushes "de" to every item, while "de"
        // to "de" touches none.
        if (this.languageStr == null && languageStr == null)
            return; // no change
        boolean changeRequired = (this.languageStr == null && languageStr != null) || (languageStr == null && this.languageStr != null)
                || (this.languageStr != null && !this.languageStr.equals(languageStr));
        if (changeRequired) {
            // getPoiListItems sorts the list in place before copying it, so a language switch also
            // reorders the stored list.
            PoiListItem[] items = getPoiListItems();
            for (PoiListItem poiListItem : items) {
                poiListItem.setLanguage(languageStr);
            }
        }
        // Stored even when nothing changed. Null is accepted and then passed to items on later
        // parses.
        this.languageStr = languageStr;
    }

    public String getLanguage() {
        return this.languageStr;
    }

    private void setLoggingPrefix(PoiAttribConfig cfg) {
        poiUniqueAttribIdForLogging = cfg == null ? "" : cfg.getIdComplete();
    }

    /**
     * Delegates to the full create with both trailing boolean flags false, so no blob receiver is
     * kept on the instance.
     */
    public static PoiListItemManager create(PoiAttribConfig optionalAttribConfig, BlobCacheManagerBase optionalBlobCache, String nonUniqueName,
            BlobCacheManagerBase.IAsyncIONeededListener asyncIoNeededListener,
            IPoiListItemManagerCallback cb, boolean throwOnError) {
        return create(optionalAttribConfig, nonUniqueName, optionalBlobCache, asyncIoNeededListener, cb, false, false);
    }

    /**
     * Builds a manager and reports readiness through cb, which may not be null. When there is no
     * blob info or no cache, cb fires synchronously before returning. When a blob load is started,
     * cb fires later from onBlobFromCacheOrServer through callListsyncUpdateListeners, once per content update.
     * When setup throws, cb still fires, with the error text set.
     */
    public static PoiListItemManager create(PoiAttribConfig optionalAttribConfig, String optionalNonUniqueName, BlobCacheManagerBase optionalBlobCache,
            BlobCacheManagerBase.IAsyncIONeededListener asyncIoNeededListener, IPoiListItemManagerCallback cb, boolean throwOnError, boolean persistentCb) {
        // The null check comes before any work, so a missing callback never leaves a half-built
        // manager behind.
        if (cb == null)
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "callback may not be null");
        // Without a config the separators fall back to ';' and ':', the same as the no-argument
        // constructor.
        char listSeparator = optionalAttribConfig == null ? ';' : optionalAttribConfig.getListSeparator();
        char listLabelSeparator = optionalAttribConfig == null ? ':' : optionalAttribConfig.getListLabelSeparator();

        // Starts with sorting order "displayed", display mode "label" and no icon template.
        // addAttributes below overwrites all three when a config is present.
        final PoiListItemManager managerNewInstance = new PoiListItemManager(listSeparator, listLabelSeparator, "displayed", "label", "");

        // Embedded items are copied in first, so they are usable at once. A later blob delivery
        // replaces them wholesale through setSelectBoxItems.
        if (optionalAttribConfig != null && optionalAttribConfig.hasPoiListItemsEmbeddedStr()) {
            managerNewInstance.setSelectBoxItems(optionalAttribConfig.getPoiListItemManagerEmbedded());
        }
        // Must run before any blob content is parsed into this instance, so that item parsing on
        // the CSV path sees the config id.
        managerNewInstance.setLoggingPrefix(optionalAttribConfig);
        managerNewInstance.addAttributes(optionalAttribConfig);

        // cb is registered before the load starts, so that the receiver's
        // callListsyncUpdateListeners reaches it. It also stays registered for any later
        // deliveries.
        managerNewInstance.updateCallbacks.add(cb);

        try {
            // The blob description is detected from the config and the optional name. Null means
            // there is nothing to load.
            BlobInfo blobInfoCurrentManagerInstance = optionalAttribConfig == null ? null : optionalAttribConfig.getPoiListItemBlobAutoDetect(optionalNonUniqueName);
            String debug = blobInfoCurrentManagerInstance == null ? null : blobInfoCurrentManagerInstance.toCsvValue();
            // If the blob info or the cache is missing, cb is told at once and the method returns.
            // No listener fires later for this instance unless content is set and notified another
            // way.
            if (blobInfoCurrentManagerInstance == null || optionalBlobCache == null) {
                cb.onListItemManagerInitialized(managerNewInstance); // no async load
                return managerNewInstance;
            }
            I_BlobReceiver blobReceiver = optionalBlobCache.loadBlobFromCacheOrServer(blobInfoCurrentManagerInstance, asyncIoNeededListener,
                    new I_BlobReceiver() {
                        @Override
                        public void onBlobFromCacheOrServer(FileDetails fileDetails) {
                            final PoiListItemManager poiListItemManagerNewInstance;
                            // The parsed manager is cached as the FileDetails user object. A later
                            // delivery of the same file reuses it instead of parsing the text
                            // again.
                            if (fileDetails.getUserObject() instanceof PoiListItemManager) {
                                poiListItemManagerNewInstance = (PoiListItemManager) fileDetails.getUserObject();
                            } else {
                                // A null mime type makes parse guess the format from the content.
                                // The separators from the config are used for the CSV case.
                                poiListItemManagerNewInstance = PoiListItemManager.parse(fileDetails.getContentStr(), (LIST_MIME_TYPE) null,
                                        listSeparator, listLabelSeparator, optionalAttribConfig);
                                fileDetails.setUserObject(poiListItemManagerNewInstance);
                            }
                            // The parsed items are copied into this instance's own list, so the
                            // cached manager's list is not shared. The PoiListItem objects
                            // themselves are shared.
                            managerNewInstance.setSelectBoxItems(poiListItemManagerNewInstance);
                            // Every registered listener, cb included, is told once per delivery.
                            // This is the only place the async path reports readiness.
                            managerNewInstance.callListsyncUpdateListeners();
                        }

                    }, throwOnError, false);
            // The receiver is kept only when asked for. Otherwise nothing in this manager refers
            // to it after create returns.
            if (persistentCb) {
                managerNewInstance.persistentBlobReceiverCb = blobReceiver;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            managerNewInstance.setErrorText(e.toString());
            // onListItemManagerInitialized() must be called even on errors
            cb.onListItemManagerInitialized(managerNewInstance);
        }

        // On the async path the callback fires later from onBlobFromCacheOrServer, not here.
        return managerNewInstance;

    }

    /**
     * Uses the same defaults create uses when there is no config.
     */
    public PoiListItemManager() {
        this(';', ':', "displayed", "label", "");
    }

    /**
     * @param listIconDefaultUrlTemplate only used in getListIconDefaultUrlTemplate(PoiListItem poiListItem)
     * @see #getListIconDefaultUrlTemplate(PoiListItem)
     */
    public PoiListItemManager(char listSeparator, char listLabelSeparator, String listSortingOrder, String listDisplayMode, String listIconDefaultUrlTemplate) {
        this.listSeparator = listSeparator;
        this.listLabelSeparator = listLabelSeparator;
        this.listSortingOrder = listSortingOrder;
        this.listDisplayMode = listDisplayMode;
        this.listIconDefaultUrlTemplate = listIconDefaultUrlTemplate;
    }

    /**
     * @param cb the new call back to add to the list.
     */
    public void addListsyncUpdateListener(IPoiListItemManagerCallback cb) {
        // Locks on the set, so adding a listener cannot interleave with an ongoing notification
        // loop.
        synchronized (updateCallbacks) {
            updateCallbacks.add(cb);
        }
    }

    public void removeListsyncUpdateListener(IPoiListItemManagerCallback cb) {
        synchronized (updateCallbacks) {
            updateCallbacks.remove(cb);
        }
    }

    /**
     * Callbacks run while the set is locked and being iterated. A callback must not add or remove
     * listeners on this manager, because a HashSet changed during iteration throws
     * ConcurrentModificationException.
     */
    private void callListsyncUpdateListeners() {
        synchronized (updateCallbacks) {
            for (IPoiListItemManagerCallback dynamcListIconUpdateCallback : updateCallbacks)
                dynamcListIconUpdateCallback.onListItemManagerInitialized(this);
        }
    }

    /**
     * A null item is ignored.
     */
    public void addPoiListItem(PoiListItem poiListItem) {
        if (poiListItem == null)
            return;
        synchronized (this) {
            // Any item with the same key is removed first, so keys stay unique. A replacing item
            // goes to the end of the list, not to the old item's position.
            removePoiListItem(poiListItem.getKey(null));
            poiListItems.add(poiListItem);
            listItemsByKey.put(poiListItem.getKey(), poiListItem);
        }
    }

    /**
     * An index at or past the end appends, and a negative index is clamped to 0. The index applies
     * after the old same-key item is removed. For example, with [a,b,c], inserting a new b at 2
     * removes b to give [a,c], then yields [a,c,b].
     */
    public void addPoiListItem(int idx, PoiListItem poiListItem) {
        if (idx >= poiListItems.size()) {
            addPoiListItem(poiListItem); // make sure we add into array if too large idx
            return;
        }
        if (poiListItem == null)
            return;
        if (idx < 0)
            idx = 0;
        synchronized (this) {
            removePoiListItem(poiListItem.getKey(null));
            poiListItems.add(idx, poiListItem);
            listItemsByKey.put(poiListItem.getKey(), poiListItem);
        }
    }

    public int size() {
        synchronized (this) {
            return poiListItems.size();
        }
    }

    public boolean hasItems() {
        return this.size() > 0;
    }

    public void addAttributes(PoiAttribConfig poiAttribConfig) {
        if (poiAttribConfig == null)
            return;
        setListSortingOrder(poiAttribConfig.getListSortingOrder());
        setListDisplayMode(poiAttribConfig.getListDisplayMode());
        setListIconDefaultUrlTemplate(poiAttribConfig.getListIconDefaultUrlTemplate());
    }

    /**
     * Does nothing for zero or one item, or when the order is "unsorted". Only the first item is
     * checked for a sort index. If it has one, the whole list is sorted by sortIndex, taking the
     * direction from a "-DESC" suffix, so "label-DESC" becomes "sortIndex-DESC". The sort happens
     * in place.
     */
    public void sortByUserSetting() {
        synchronized (this) {
            if (poiListItems.size() <= 1)
                return;
            if (!"unsorted".equals(listSortingOrder)) {
                String sortingOrder = listSortingOrder;
                if (poiListItems.get(0).hasSortIndex())
                    sortingOrder = sortingOrder.endsWith("-DESC") ? "sortIndex-DESC" : "sortIndex";
                PoiListItemComparable comparator = new PoiListItemComparable(sortingOrder, listDisplayMode, "", getLanguage());
                Collections.sort(poiListItems, comparator);
            }
        }
    }

    /**
     * Sorts the stored list in place by key. This order holds only until the next call that sorts
     * by user setting.
     */
    public void sortByKey() {
        synchronized (this) {
            if (poiListItems.size() <= 1)
                return;
            PoiListItemComparable comparator = new PoiListItemComparable(CompareVariant.KEY, "key", "", getLanguage());
            Collections.sort(poiListItems, comparator);
        }
    }

    /**
     * Sorts by user setting in place, then copies only items whose isListsyncVisible is true,
     * keeping that order.
     */
    public PoiListItem[] getPoiListItemsVisible() {
        synchronized (this) {
            sortByUserSetting();
            ArrayList<PoiListItem> arrayList = new ArrayList<PoiListItem>();
            for (final PoiListItem item : poiListItems) {
                if (item.isListsyncVisible())
                    arrayList.add(item);
            }
            return arrayList.toArray(new PoiListItem[arrayList.size()]);
        }
    }

    /**
     * Returns a fresh array in user-sorted order. Changing the array does not change the manager,
     * but the items are the same objects.
     */
    public PoiListItem[] getPoiListItems() {
        synchronized (this) {
            sortByUserSetting();
            return poiListItems.toArray(new PoiListItem[poiListItems.size()]);
        }
    }

    /**
     * Passing false returns the current stored order without any sorting. Passing true sorts by
     * key, not by user setting.
     */
    public PoiListItem[] getPoiListItems(boolean sortByKey) {
        synchronized (this) {
            if (sortByKey)
                sortByKey();
            return poiListItems.toArray(new PoiListItem[poiListItems.size()]);
        }
    }

    /**
     * Reads in the current order without sorting. Each item's displayed label uses the list
     * display mode with its own label, or "", as fallback. The result is 0 for an empty manager.
     */
    public int getMaxLabelLength() {
        int maxLabelLength = 0;
        PoiListItem[] poiListItems = getPoiListItems(false);
        for (PoiListItem poiListItem : poiListItems) {
            String labelDisplayed = poiListItem.getLabelDisplayed(this.listDisplayMode, poiListItem.getLabel(""));
            if (labelDisplayed.length() > maxLabelLength)
                maxLabelLength = labelDisplayed.length();
        }
        return maxLabelLength;
    }

    /**
     * A linear scan that returns the first match in the current stored order. A null label matches
     * nothing, since both String equality methods return false for null.
     */
    public PoiListItem findByLabel(String label, boolean caseInsensitive) {
        synchronized (this) {
            for (PoiListItem item : poiListItems) {
                String labelThis = item.getLabel("");
                if (caseInsensitive) {
                    if (labelThis.equalsIgnoreCase(label))
                        return item;
                } else {
                    if (labelThis.equals(label))
                        return item;
                }
            }
            return null;
        }
    }

    /**
     * An exact key lookup through the map, with no scan.
     */
    public PoiListItem getPoiListItem(String key) {
        synchronized (this) {
            return listItemsByKey.get(key);
        }
    }

    /**
     * An index at or past the end returns null.
     */
    public PoiListItem getPoiListItem(int whichIndex) {
        synchronized (this) {
            if (poiListItems.size() > whichIndex)
                return poiListItems.get(whichIndex);
            return null;
        }
    }

    /**
     * The limit of -1 keeps trailing empty segments. For example, "a;;b;" gives ["a","","b",""].
     * Null or "" gives an empty array.
     */
    public String[] keyCsvMultiSelectSplit(String keys) {
        if (keys == null || keys.length() == 0)
            return new String[0];
        return keys.split("" + listSeparator, -1);
    }

    /**
     * Always uses ';', whatever separator this manager is configured with.
     */
    public static String[] keyCsvMultiSelectArr(String keys) {
        return PoiListItem.keyCsvMultiSelectArr(keys, ";");
    }

    /**
     * Unknown keys and empty segments are skipped. The result follows the order of the keys string
     * and keeps duplicates.
     */
    public List<PoiListItem> getPoiListItems(String keys) {
        List<PoiListItem> poiListItems = new ArrayList<PoiListItem>();
        if (keys == null || keys.length() == 0)
            return poiListItems;
        String[] keysArr = keyCsvMultiSelectSplit(keys);
        for (String key : keysArr) {
            PoiListItem poiListItem = getPoiListItem(key);
            if (poiListItem != null)
                poiListItems.add(poiListItem);
        }
        return poiListItems;
    }

    public String getLabelDisplayedMulti(String mode, String keys, String fallbackShown) {
        return getLabelDisplayedMulti(mode, keys, fallbackShown, null);
    }

    /**
     * Known keys are shown as their displayed label, and unknown keys as themselves, joined with
     * listSeparator. With DE labelled "Germany", "DE;XX" gives "Germany;XX". An empty leading
     * segment adds nothing, so ";DE" gives "Germany". A result of "" falls back to fallbackShown.
     */
    public String getLabelDisplayedMulti(String mode, String keys, String fallbackShown, String language) {
        if (keys == null || keys.length() == 0)
            return fallbackShown;
        StringBuilder sb = new StringBuilder(this.size() * 20 + 256);
        String[] keyArr = keyCsvMultiSelectSplit(keys);
        for (String key : keyArr) {
            PoiListItem poiListItem = getPoiListItem(key);
            if (poiListItem != null)
                key = poiListItem.getLabelDisplayed(mode, key, language);
            if (sb.length() > 0) {
                sb.append(this.listSeparator);
            }
            sb.append(key);
        }
        String ret = sb.toString();
        return ret.length() == 0 ? fallbackShown : ret;
    }

    public String getLabelDisplayed(String mode, String key, String fallbackShown) {
        return getLabelDisplayed(mode, key, fallbackShown, null);
    }

    /**
     * An unknown key returns fallbackShown. A known item also receives fallbackShown as its own
     * fallback for the mode.
     */
    public String getLabelDisplayed(String mode, String key, String fallbackShown, String language) {
        PoiListItem first = getPoiListItem(key);
        return first == null ? fallbackShown : first.getLabelDisplayed(mode, fallbackShown, language);
    }

    /**
     * Each element is parsed in legacy form with the label separator. Null parse results are
     * skipped, and an element with an existing key replaces the earlier item.
     */
    public void setListValues(String[] listValues) {
        if (listValues == null || listValues.length == 0)
            return;
        for (String listStrElement : listValues) {
            PoiListItem poiListItemNew = PoiListItem.parseLegacy(listStrElement, this.listLabelSeparator, "");
            if (poiListItemNew != null) {
                poiListItemNew.setLanguage(getLanguage());
                addPoiListItem(poiListItemNew);
            }
        }
    }

    public void setListIconUrls(String iconUrls) {
        if (iconUrls == null || iconUrls.length() == 0)
            return;
        // The string is split on listSeparator, and each part is assigned by position through the
        // array overload.
        String[] arr = keyCsvMultiSelectSplit(iconUrls);
        setListIconUrls(arr);
    }

    /**
     * Positions refer to the current list order. Empty entries are skipped. A URL at a position
     * with no item throws FennetroRtException.
     */
    public void setListIconUrls(String[] iconUrls) {
        if (iconUrls == null || iconUrls.length == 0)
            return;
        for (int i = 0; i < iconUrls.length; i++) {
            String iconUrl = iconUrls[i];
            if (iconUrl == null || iconUrl.length() == 0)
                continue;
            // Positions are taken from the current stored order without sorting.
            PoiListItem poiListItem = getPoiListItem(i);
            if (poiListItem == null)
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "setListIconUrls with " + iconUrl + " not found");
            poiListItem.setIconUrl(iconUrl);
        }
    }

    public void setSelectBoxItemsFromCsv(String listStr, char posCharSeparator) {
        // The list is cleared first, so null input leaves the manager empty. Elements are split on
        // listSeparator and parsed with ':' as the label separator, whatever posCharSeparator
        // holds.
        clear();
        if (listStr == null)
            return;
        String[] elements = keyCsvMultiSelectSplit(listStr);
        for (int i = 0; i < elements.length; i++) {
            PoiListItem poiListItem = PoiListItem.parseCsvList(elements[i], ':', poiUniqueAttribIdForLogging);
            if (poiListItem != null) {
                poiListItem.setLanguage(getLanguage());
                addPoiListItem(poiListItem);
            }
        }
    }

    public void setSelectBoxItems(PoiListItemManager managerNewInstance) {
        // Reads the other manager's item list directly and copies it through the list overload.
        setSelectBoxItems(managerNewInstance.poiListItems);
    }

    public void setSelectBoxItems(List<PoiListItem> poiListItems2) {
        synchronized (this) {
            // When passed its own list, clearing is skipped, since clearing would also empty the
            // source. The map is always rebuilt. If the incoming list holds two items with one
            // key, both stay in the list and the map keeps the later one.
            if (this.poiListItems != poiListItems2) {
                this.poiListItems.clear();
                this.poiListItems.addAll(poiListItems2);
            }
            listItemsByKey.clear();
            for (PoiListItem poiListItem : this.poiListItems) {
                listItemsByKey.put(poiListItem.getKey(), poiListItem);
            }
        }
    }

    public boolean removePoiListItem(String key) {
        // Returns false for null. The map check rejects unknown keys without scanning, and only
        // the first list item whose getKey("") equals the key is removed.
        if (key == null)
            return false;
        synchronized (this) {
            if (!listItemsByKey.containsKey(key))
                return false;
            for (int i = 0; i < poiListItems.size(); i++) {
                PoiListItem poiListItem = poiListItems.get(i);
                if (poiListItem.getKey("").equals(key)) {
                    poiListItems.remove(i);
                    listItemsByKey.remove(key);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Items are taken in user-sorted order, and sortSequence numbers them 0, 1, 2 and so on to
     * record that order in the collection.
     */
    public PropertyCollection toPropertyCollection() {
        PropertyCollection propertyCollection = new PropertyCollection("PoiListItemManager");
        PoiListItem[] poiListItems = getPoiListItems();
        int sortSequence = 0;
        for (PoiListItem poiListItem : poiListItems) {
            PropertyPair pp = poiListItem.toPropertyPair();
            pp.setSortSequence(sortSequence++);
            propertyCollection.add(pp);
        }
        return propertyCollection;
    }

    @Deprecated
    public String toJsonPropertyCollection(boolean sorted, int indentationLevel) {
        // Serializes through the property collection, so the list is sorted in place by user
        // setting first.
        return this.toPropertyCollection().toJson(sorted, indentationLevel);
    }

    @Deprecated
    public String toJsonPropertyCollection() {
        return toJsonPropertyCollection(false, 0);
    }

    public String toJsonObjectStr(int indentationLevel) {
        JSONObject obj = this.toJsonObject();
        return obj.toString(indentationLevel);
    }

    /**
     * Each item is stored under its key, and an org.json JSONObject does not keep insertion order.
     * parseJson reads text starting with "{" back through parseFromJsonObject.
     */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        PoiListItem[] poiListItems = getPoiListItems();
        for (PoiListItem poiListItem : poiListItems) {
            JSONObject itemJson = poiListItem.toJsonObj();
            ret.put(poiListItem.getKey(), itemJson);
        }
        return ret;
    }

    public String toJsonArrayStr(int indentationLevel) {
        return toJsonArray().toString(indentationLevel);
    }

    /**
     * Unlike the object form, the array keeps the user-sorted order.
     */
    public JSONArray toJsonArray() {
        JSONArray ret = new JSONArray();
        PoiListItem[] poiListItems = getPoiListItems();
        for (PoiListItem poiListItem : poiListItems) {
            JSONObject itemJson = poiListItem.toJsonObj();
            ret.put(itemJson);
        }
        return ret;
    }

    public String toCsvSimpleXX() {
        return this.toPropertyCollection().toCSVsimple(true);
    }

    /**
     * True for any order other than "unsorted", null included.
     */
    public boolean isSortSequence() {
        return !"unsorted".equals(listSortingOrder);
    }

    public String toSerialized(LIST_MIME_TYPE mimeType, int indentationLevel) {
        // Uses this manager's own separators and sorting setting.
        return toSerialized(mimeType, isSortSequence(), listSeparator, listLabelSeparator, indentationLevel);
    }

    public String toSerialized(LIST_MIME_TYPE listFormat, boolean sort, char separator, char separator2, int indentationLevel) {
        // A null format is treated as CSV, and any format that is not JSON or XML falls through to
        // CSV. The JSON path ignores the separators, and the XML path also ignores the
        // indentation.
        LIST_MIME_TYPE format = listFormat == null ? LIST_MIME_TYPE.CSV_SIMPLE : listFormat;
        if (format == LIST_MIME_TYPE.JSON) {
            return toJsonPropertyCollection(sort, indentationLevel);
        }
        if (format == LIST_MIME_TYPE.XML) {
            return toXml(sort);
        }
        return toListCsv(sort, separator, separator2);
    }

    public String toCsvSimple(boolean sort, char posCharSeparator, char posCharKeyValue) {
        return this.toPropertyCollection().toCSVsimple(sort, posCharSeparator, posCharKeyValue);
    }

    public String toXml(boolean sort) {
        return this.toPropertyCollection().toXml(sort);
    }

    public String toXml() {
        return this.toPropertyCollection().toXml();
    }

    public void setJson(String jsonStr) {
        // Replaces the current content rather than adding to it.
        clear();
        parseJson(this, jsonStr);
    }

    @Deprecated
    public static PoiListItemManager parseJsonPropertyCollection(String jsonStr) {
        return parseJsonPropertyCollection(null, jsonStr);
    }

    @Deprecated
    public static PoiListItemManager parseJsonPropertyCollection(PoiListItemManager managerNewInstance, String jsonStr) {
        // A null target creates a new manager. Items are appended in the collection's original
        // order, and an item with an existing key replaces the earlier one.
        if (managerNewInstance == null)
            managerNewInstance = new PoiListItemManager();
        PropertyCollection propertyCollection = PropertyCollection.parseJsonArr(jsonStr);
        PropertyPair[] allOriginalSorted = propertyCollection.getAllOriginalSorted();
        for (int i = 0; i < allOriginalSorted.length; i++) {
            PoiListItem poiListItem = PoiListItem.fromPropertyPair(allOriginalSorted[i]);
            poiListItem.setLanguage(managerNewInstance.getLanguage());
            managerNewInstance.addPoiListItem(poiListItem);
        }
        return managerNewInstance;
    }

    /** Always creates a new instance. */
    public static PoiListItemManager parseJson(String jsonStr) {
        return parseJson(null, jsonStr);
    }

    public static PoiListItemManager parseJson(PoiListItemManager managerNewInstance, String jsonStr) {
        // Null or empty text returns the manager unchanged. Text starting with "{" is read as an
        // object keyed by item key. Anything else must parse as a JSONArray, or the org.json
        // constructor throws.
        if (managerNewInstance == null)
            managerNewInstance = new PoiListItemManager();
        if (jsonStr == null || jsonStr.length() == 0)
            return managerNewInstance;
        if (jsonStr.startsWith("{"))
            return parseFromJsonObject(managerNewInstance, jsonStr); // JSON object keyed by item key
        JSONArray jsonArr = new JSONArray(jsonStr);
        if (jsonArr.length() == 0)
            return managerNewInstance;
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject objAtIndex = jsonArr.getJSONObject(i);
            PoiListItem poiListItem = PoiListItem.parseJson(objAtIndex);
            if (poiListItem != null) {
                poiListItem.setLanguage(managerNewInstance.getLanguage());
                managerNewInstance.addPoiListItem(poiListItem);
            }
        }
        return managerNewInstance;
    }

    public static PoiListItemManager parseFromJsonObject(PoiListItemManager managerNewInstance, String jsonStr) {
        JSONObject object = new JSONObject(jsonStr);
        return parseFromJsonObject(managerNewInstance, object);
    }

    public static PoiListItemManager parseFromJsonArray(PoiListItemManager managerNewInstance, JSONArray arr) {
        if (managerNewInstance == null)
            managerNewInstance = new PoiListItemManager();
        // Null elements are skipped. Every other element is cast to JSONObject, so a non-object
        // element throws ClassCastException.
        for (int i = 0; i < arr.length(); i++) {
            Object objElement = arr.opt(i);
            if (objElement == null)
                continue;
            PoiListItem poiListItem = PoiListItem.parseFromJsonObject((JSONObject) objElement);
            if (poiListItem == null)
                continue;
            poiListItem.setLanguage(managerNewInstance.getLanguage());
            managerNewInstance.addPoiListItem(poiListItem);
        }

        return managerNewInstance;
    }

    public static PoiListItemManager parseFromJsonObject(PoiListItemManager managerNewInstance, JSONObject object) {
        if (managerNewInstance == null)
            managerNewInstance = new PoiListItemManager();
        // Items are added in the JSONObject's key-set order, which need not match the order in the
        // text.
        Set<String> keySet = object.keySet();
        for (String key : keySet) {
            Object objKeyValue = object.get(key);
            if (objKeyValue == null)
                continue;
            PoiListItem poiListItem = PoiListItem.parseFromJsonObject((JSONObject) objKeyValue);
            if (poiListItem == null)
                continue;
            poiListItem.setLanguage(managerNewInstance.getLanguage());
            managerNewInstance.addPoiListItem(poiListItem);
        }
        return managerNewInstance;
    }

    /**
     * @param csvList     i.e. "displayed:DE;social:IR"
     * @return new instance */
    public static PoiListItemManager parseCsvList(String csvList) {
        // Null or empty input returns an empty manager with default separators.
        PoiListItemManager managerNewInstance = new PoiListItemManager();
        if (csvList == null || csvList.length() == 0)
            return managerNewInstance;
        managerNewInstance.addCsvList(csvList);
        return managerNewInstance;
    }

    /** determine format */
    public static PoiListItemManager parse(String listSerialized) {
        return parse(listSerialized, (LIST_MIME_TYPE) null);
    }

    /** determine format */
    public static PoiListItemManager parse(String listSerialized, LIST_MIME_TYPE mimeType) {
        return parse(listSerialized, mimeType, ';', ':', null);
    }

    /** determine format */
    public static PoiListItemManager parse(String listSerialized, String fileExtension) {
        return parse(listSerialized, fileExtension, ';', ':', null);
    }

    public static PoiListItemManager parse(String listSerialized, String fileExtension, char posCharSeparator, char posCharKeyValue, PoiAttribConfig cfg) {
        // The extension only picks the expected format. The parse overload below still compares it
        // with a guess from the content.
        LIST_MIME_TYPE mimeTypeDetected = LIST_MIME_TYPE.guessFromExtension(fileExtension);
        return parse(listSerialized, mimeTypeDetected, posCharSeparator, posCharKeyValue, cfg);
    }

    /**
     * Parse a list of PoiLisItemManagers if complying to contentDetected or guessed by content.
     * 
     * @param serializedList
     * @param contentType     allowed null, then the type is guessed from the content
     * @param posCharSeparator
     * @param posCharKeyValue
     * @return new instance
     */
    public static PoiListItemManager parse(String serializedList, LIST_MIME_TYPE contentType, char posCharSeparator, char posCharKeyValue, PoiAttribConfig cfg) {
        // The guess from content is always computed, but an explicit type wins. A disagreement on
        // non-empty text is only logged, together with a shortened copy of the text.
        LIST_MIME_TYPE mimeGuessed = LIST_MIME_TYPE.guessFromContent(serializedList);
        LIST_MIME_TYPE proposedMimeType = contentType == null ? mimeGuessed : contentType;
        if (serializedList != null && serializedList.length() != 0 && mimeGuessed != proposedMimeType)
            log.error("PoiListItem mime mismatch, using " + proposedMimeType + " guessing=" + mimeGuessed + ": " + FennetroConstants.trimTailWithElipsis(serializedList, 56));
        // Each branch sets the logging prefix on the returned manager. The JSON and XML paths do
        // it after parsing, while the CSV path also sets it before parsing inside parseCsvList.
        if (proposedMimeType == LIST_MIME_TYPE.JSON) {
            PoiListItemManager ret = parseJson(serializedList);
            ret.setLoggingPrefix(cfg);
            return ret;
        }
        if (proposedMimeType == LIST_MIME_TYPE.XML) {
            PoiListItemManager ret = parseXml(serializedList);
            ret.setLoggingPrefix(cfg);
            return ret;
        }
        // The CSV path always trims elements.
        PoiListItemManager ret = parseCsvList(serializedList, posCharSeparator, posCharKeyValue, true, cfg);
        ret.setLoggingPrefix(cfg);
        return ret;
    }

    public void clear() {
        // Takes the list's monitor before the instance monitor. Any code that locks both must use
        // the same order.
        synchronized (this.poiListItems) {
            synchronized (this) {
                this.poiListItems.clear();
                this.listItemsByKey.clear();
            }
        }
    }

    public void setCsvList(String selectListStr) {
        // Replaces the current content using the configured separators.
        clear();
        addCsvList(selectListStr);
    }

    public void addCsvList(String selectListStr) {
        addCsvList(selectListStr, this.listSeparator, this.listLabelSeparator, false);
    }

    public void addCsvList(String selectListStr, char posCharSeparator, char posCharLabelSeparator, boolean autoTrim) {
        // Elements are tokenized with '"' as the quote character. Null results from item parsing
        // are skipped, and an element with an existing key replaces the earlier item at the end of
        // the list.
        String[] elements = StringPairTokenizer.parseLine(new String[] { selectListStr }, posCharSeparator, '"', autoTrim, true);
        for (String elementAt : elements) {
            PoiListItem poiListItemNew = PoiListItem.parseCsvList(elementAt, posCharLabelSeparator, this.poiUniqueAttribIdForLogging);
            if (poiListItemNew != null) {
                poiListItemNew.setLanguage(getLanguage());
                addPoiListItem(poiListItemNew);
            }
        }
    }

    public static PoiListItemManager parseCsvList(String listSerializedCsv, char posCharSeparator, char posCharKeyValue, boolean autoTrim, PoiAttribConfig cfg) {
        PoiListItemManager managerNewInstance = new PoiListItemManager();
        // The prefix is set before adding, so each parsed item receives the config id rather than
        // null.
        managerNewInstance.setLoggingPrefix(cfg);
        managerNewInstance.addCsvList(listSerializedCsv, posCharSeparator, posCharKeyValue, autoTrim);
        return managerNewInstance;
    }

    public static PoiListItemManager parseXml(String listSerializedXml) {
        PoiListItemManager managerNewInstance = new PoiListItemManager();
        // The XML is read through PropertyCollection, and items are added in its original sorted
        // order.
        PropertyCollection propertyCollection = PropertyCollection.parseXml(listSerializedXml);
        PropertyPair[] allOriginalSorted = propertyCollection.getAllOriginalSorted();
        for (int i = 0; i < allOriginalSorted.length; i++) {
            PoiListItem poiListItem = PoiListItem.fromPropertyPair(allOriginalSorted[i]);
            poiListItem.setLanguage(managerNewInstance.getLanguage());
            managerNewInstance.addPoiListItem(poiListItem);
        }
        return managerNewInstance;
    }

    public String toListCsv() {
        return this.toListCsv(';', ':');
    }

    public String toListCsv(char posCharSeparator, char posCharKeyValue) {
        return toListCsv(false, posCharSeparator, posCharKeyValue);
    }

    /**
     * With sort false the current stored order is kept. With sort true the list is sorted in place
     * by key, not by user setting. The buffer is pre-sized at 25 chars per item plus 16, and the
     * separator is written raw between items.
     */
    public String toListCsv(boolean sort, char posCharSeparator, char posCharKeyValue) {
        int numItems = this.size();
        CsvBuffer csvBuffer = new CsvBuffer(numItems * 25 + 16, posCharSeparator, posCharKeyValue);
        csvBuffer.setEscapeSeparatorCharOnly();
        PoiListItem[] poiListItems = getPoiListItems(sort);
        for (PoiListItem poiListItem : poiListItems) {
            if (poiListItem == null)
                continue;
            if (csvBuffer.length() > 0)
                csvBuffer.appendRaw(posCharSeparator);
            poiListItem.toCsvList(csvBuffer);
        }
        return csvBuffer.toString();

    }

    /**
     * Writes one slot per item in user-sorted order, with "" for an item that has no URL. If no
     * item has a non-empty URL, the result is "". For example, three items where only the second
     * has "x.png" give ";x.png;".
     */
    public String toListIconUrlCsv(char posCharSeparator) {
        int numItems = this.size();
        CsvBuffer csvBuffer = new CsvBuffer(numItems * 25 + 16, posCharSeparator, ':');
        csvBuffer.setEscapeSeparatorCharOnly();
        boolean iconurlFound=false;
        PoiListItem[] poiListItems = getPoiListItems();
        for (int i = 0; i < poiListItems.length; i++) {
            PoiListItem poiListItem = poiListItems[i];
            if (i > 0)
                csvBuffer.appendRaw(posCharSeparator);
            String iconUrl = poiListItem.getIconUrl();
            if (iconUrl==null)
                iconUrl="";
            else if (iconUrl.length()>0)
                iconurlFound=true;
            csvBuffer.append(iconUrl);
        }
        if (iconurlFound)
            return csvBuffer.toString();
        else
            return "";
    }

    @Override
    public String toString() {
        // Always uses ';' and ':', whatever separators this manager is configured with.
        return toListCsv();
    }

    public PoiListItem[] getPoiListItemsFilteredLegacy(ReplaceVariable replaceVariable, I_ReplaceVariable cb, String filterStr, String matchType, boolean matchWithFallback) {
        // Matches only visible items, in user-sorted order, using the list display mode.
        return getPoiListItemsFilteredLegacy(getPoiListItemsVisible(), replaceVariable, cb, filterStr, matchType, this.listDisplayMode, matchWithFallback);
    }

    private void fillSearchIndex(StringSearchIndex<PoiListItem> searchIndex, ReplaceVariable replaceVariable, I_ReplaceVariable cb) {
        // Each item is indexed by its key and also by its label, when that is non-empty and
        // differs from the key. So one item can be hit twice by a single query.
        PoiListItem[] listItems = getPoiListItems();
        for (PoiListItem poiListItem : listItems) {
            String key = poiListItem.getKey();
            String label = poiListItem.getLabel();
            searchIndex.addText(key, poiListItem);
            if (label != null && label.length() > 0 && !label.equals(key))
                searchIndex.addText(label, poiListItem);
        }

    }

    /** 
     * @param type one of 'startsWith', 'endsWith', 'wordStartsWith', 'contains',... (regex and exact not supported)
     * @return null when not supported
     */
    public StringSearchIndex<PoiListItem> getSearchIndex(String type, ReplaceVariable replaceVariable, I_ReplaceVariable cb) {
        // Each type has its own index. It is built from the current items on first request and
        // reused until resetSearchIndices, so later list changes do not show up in it until then.
        // Other types, such as "regex" or "exact", return null.
        if ("startsWith".equals(type)) {
            if (startsWithIndex == null) {
                startsWithIndex = new StringSearchIndex<PoiListItem>(type);
                fillSearchIndex(startsWithIndex, replaceVariable, cb);
            }
            return startsWithIndex;
        } else if ("endsWith".equals(type)) {
            if (endsWithIndex == null) {
                endsWithIndex = new StringSearchIndex<PoiListItem>(type);
                fillSearchIndex(endsWithIndex, replaceVariable, cb);
            }
            return endsWithIndex;
        } else if ("wordStartsWith".equals(type)) {
            if (wordStartsWithIndex == null) {
                wordStartsWithIndex = new StringSearchIndex<PoiListItem>(type);
                fillSearchIndex(wordStartsWithIndex, replaceVariable, cb);
            }
            return wordStartsWithIndex;
        } else if ("contains".equals(type)) {
            if (containsIndex == null) {
                containsIndex = new StringSearchIndex<PoiListItem>(type);
                fillSearchIndex(containsIndex, replaceVariable, cb);
            }
            return containsIndex;
        } else
            return null;
    }

    public void resetSearchIndices() {
        // All four indices become null. The next getSearchIndex call rebuilds the requested one
        // from the current items.
        startsWithIndex = endsWithIndex = wordStartsWithIndex = containsIndex = null;
    }

    /** 
     * @param type one of 'startsWith', 'endsWith', 'wordStartsWith', 'contains',... (regex and exact not supported)
     */
    public List<PoiListItem> getPoiListItemsFilteredIndexed(ReplaceVariable replaceVariable, I_ReplaceVariable cb, String filterStr, String type,
            boolean matchWithFallback) {
        // An empty filter returns every visible item without checking item filters. Arrays.asList
        // gives a fixed-size list.
        if (filterStr == null || filterStr.length() == 0)
            return Arrays.asList(getPoiListItemsVisible());

        StringSearchIndex<PoiListItem> searchIndex = getSearchIndex(type, replaceVariable, cb);
        // An unsupported type falls back to the linear legacy match over visible items.
        if (searchIndex == null)
            return Arrays.asList(getPoiListItemsFilteredLegacy(replaceVariable, cb, filterStr, type, matchWithFallback));

        // Ids are sorted so results follow index insertion order, which is the user-sorted order
        // at the time the index was built. Visibility is not checked on this path.
        Set<Long> match = searchIndex.query(filterStr);

        Long[] ids = match.toArray(new Long[match.size()]);
        java.util.Arrays.sort(ids);
        ArrayList<PoiListItem> filteredAndSorted = new ArrayList<PoiListItem>();
        for (int i = 0; i < ids.length; i++) {
            PoiListItem pli = searchIndex.getData(ids[i]);
            // A duplicate is dropped only when it is the same object as the item just added, which
            // covers a key hit followed by a label hit.
            if (filteredAndSorted.size() > 0 && pli == filteredAndSorted.get(filteredAndSorted.size() - 1)) {
                // same item for key and label
                continue;
            }
            // Items are kept outright when matchWithFallback is false or the item has no filter.
            // Otherwise the item's own filter must match.
            if (!matchWithFallback || !pli.hasFilter()) {
                filteredAndSorted.add(pli);
                continue;
            } else if (pli.filterMatches(replaceVariable, cb))
                filteredAndSorted.add(pli);
        }
        return filteredAndSorted;
    }

    /**
     * Keeps only visible items that have a filter and whose filter matches. Items without a filter
     * are excluded.
     */
    public List<PoiListItem> getPoiListItemsFilteredByItemFilter(ReplaceVariable replaceVariable, I_ReplaceVariable cb) {
        ArrayList<PoiListItem> filteredAndSorted = new ArrayList<PoiListItem>();
        for (PoiListItem poiListItem : getPoiListItemsVisible()) {
            if (!poiListItem.hasFilter())
                continue;
            if (poiListItem.filterMatches(replaceVariable, cb))
                filteredAndSorted.add(poiListItem);
        }
        return filteredAndSorted;
    }

    public static PoiListItem[] getPoiListItemsFilteredLegacy(PoiListItem[] poiListItems, ReplaceVariable replaceVariable, I_ReplaceVariable cb,
            String filterStr, String matchType, String listDisplayModePrimary, boolean matchWithFallback) {
        return getPoiListItemsFilteredLegacy(poiListItems, replaceVariable, cb, filterStr, matchType, listDisplayModePrimary, matchWithFallback, null);
    }

    public static PoiListItem[] getPoiListItemsFilteredLegacy(PoiListItem[] poiListItems, ReplaceVariable replaceVariable, I_ReplaceVariable cb,
            String filterStr, String matchType, String listDisplayModePrimary, boolean matchWithFallback, FilterMatcher matcher) {
        // Keeps the input order and returns a new array of the items that doesMatchLegacy accepts.
        ArrayList<PoiListItem> filteredAndSorted = new ArrayList<PoiListItem>();
        for (PoiListItem poiListItem : poiListItems) {
            if (!doesMatchLegacy(poiListItem, replaceVariable, cb, filterStr, matchType, listDisplayModePrimary, matchWithFallback, matcher))
                continue;
            filteredAndSorted.add(poiListItem);
        }
        return filteredAndSorted.toArray(new PoiListItem[filteredAndSorted.size()]);
    }

    public boolean doesMatchLegacy(PoiListItem poiListItem, ReplaceVariable replaceVariable, I_ReplaceVariable cb, String filterStr, String matchType,
            boolean matchWithFallback) {
        // Uses this manager's list display mode and no FilterMatcher.
        return doesMatchLegacy(poiListItem, replaceVariable, cb, filterStr, matchType, this.listDisplayMode, matchWithFallback, null);
    }

    public static boolean doesMatchLegacy(PoiListItem poiListItem, ReplaceVariable replaceVariable, I_ReplaceVariable cb, String filterStr, String matchType,
            String listDisplayModePrimary, boolean matchWithFallback, FilterMatcher matcher) {
        // Checks run in order. The item filter applies only with matchWithFallback, then the
        // optional matcher is applied to the displayed label, then the text filter.
        String key = poiListItem.getKey();
        boolean doesMatch = true;
        if (matchWithFallback && poiListItem.hasFilter()) {
            if (!poiListItem.filterMatches(replaceVariable, cb))
                doesMatch = false;
        }
        if (doesMatch && matcher != null) {
            doesMatch = matcher.matches(poiListItem.getLabelDisplayed(listDisplayModePrimary, key), false);
        }

        // The filter and label are lowercased, and the filter is split on '|'. The first matching
        // token returns true, otherwise the last token's result stands. For example, "Ber|Mun"
        // with startsWith on "Munich" fails on "ber", then succeeds on "mun".
        if (doesMatch == true && filterStr != null && filterStr.length() > 0) {
            filterStr = filterStr.toLowerCase();
            String valueAttribute = poiListItem.getLabelDisplayed(listDisplayModePrimary, key);
            valueAttribute = valueAttribute.toLowerCase();
            String[] filterArr = filterStr.split("\\|");
            for (String filterToken : filterArr) {
                // Empty tokens are skipped, so a filter of only "|" leaves the result true. An
                // unknown matchType also leaves it true, so every item passes. "wordStartsWith"
                // tests the start of the whole label, and "regex" must match the whole lowercased
                // label.
                if (filterToken.length() == 0)
                    continue;
                if ("startsWith".equals(matchType) || "wordStartsWith".equals(matchType))

                    doesMatch = valueAttribute.startsWith(filterToken);
                else if ("endsWith".equals(matchType))
                    doesMatch = valueAttribute.endsWith(filterToken);
                else if ("contains".equals(matchType))
                    doesMatch = valueAttribute.contains(filterToken);
                else if ("regex".equals(matchType))
                    doesMatch = valueAttribute.matches(filterToken);
                else if ("exact".equals(matchType))
                    doesMatch = valueAttribute.equals(filterToken);
                if (doesMatch)
                    return doesMatch;
            }
        }
        return doesMatch;
    }

    /** This method allows searching for label/key when keys contain a multi selection separated by the list separator.
     * @param key
     * @param displayMode  null for the list display mode
     * @param lookupMultiCombined true if several keys are separated by the list separator and we need a label
     * @return the label displayed or the fallback
     */
    public String getLabelDisplayed(String key, String fallbackDisplayed, String displayMode, boolean lookupMultiCombined) {
        return getLabelDisplayed(key, fallbackDisplayed, displayMode, lookupMultiCombined, null);
    }

    /** This method allows searching for label/key when keys contain a multi selection separated by the list separator.
     * @param key
     * @param displayMode  null for the list display mode
     * @param lookupMultiCombined true if several keys are separated by the list separator and we need a label
     * @param language The language or null
     * @return the label displayed or the fallback
     */
    public String getLabelDisplayed(String key, String fallbackDisplayed, String displayMode, boolean lookupMultiCombined, String language) {
        // A null mode means the list display mode.
        if (displayMode == null)
            displayMode = this.listDisplayMode;
        String valueDisplay;
        // The multi-key path is taken only when asked for and the key actually contains
        // listSeparator. Otherwise the whole string is looked up as one key.
        if (lookupMultiCombined && key.contains(listSeparator + "")) {
            valueDisplay = getLabelDisplayedMulti(displayMode, key, fallbackDisplayed, language);
        } else {
            valueDisplay = getLabelDisplayed(displayMode, key, fallbackDisplayed, language);
        }
        return valueDisplay;
    }

    private String getListIconDefaultUrlTemplate() {
        return listIconDefaultUrlTemplate;
    }

    /**
     * Get the iconUrl specified with the item, or the url generated from the list icon default url template.
     * @param poiListItem
     * @return "" is returned when no template and no poiListItem.iconUrl present
     */
    public String getListIconDefaultUrlTemplate(final PoiListItem poiListItem) {
        // The item's own icon URL wins when it is non-empty. Otherwise the template is used, and
        // "" is returned when there is no template either.
        String iconUrlThis = poiListItem.getIconUrl("");
        if (iconUrlThis != null && iconUrlThis.length() > 0)
            return iconUrlThis;
        String iconUrlTemplate = getListIconDefaultUrlTemplate();
        if (iconUrlTemplate == null || iconUrlTemplate.length() == 0)
            return "";
        ReplaceVariable replaceVariable = new ReplaceVariable();
        // Recursive replacement is allowed. Every variable in the template becomes the item key,
        // so a template with one variable yields a URL containing the key in its place.
        replaceVariable.setAllowRecursive(true);
        // every template variable is replaced by the item key
        return replaceVariable.replace(iconUrlTemplate, new I_ReplaceVariable() {
            @Override
            public String get(String origText) {
                return poiListItem.getKey();
            }
        });
    }

    public void setListIconDefaultUrlTemplate(String iconUrl) {
        this.listIconDefaultUrlTemplate = iconUrl;
    }

    public boolean hasFilter() {
        // True as soon as any item has a filter, and false for an empty list.
        synchronized (this) {
            for (final PoiListItem item : poiListItems) {
                if (item.hasFilter())
                    return true;
            }
            return false;
        }
    }

    public String getListSortingOrder() {
        return listSortingOrder;
    }

    public void setListSortingOrder(String listSortingOrder) {
        this.listSortingOrder = listSortingOrder;
    }

    public String toListCsv(LIST_MIME_TYPE excadjax) {
        // Despite its name, this delegates to toListSerialized for every format.
        return toListSerialized(excadjax);
    }

    public String toListSerialized(LIST_MIME_TYPE excadjax) {
        // CSV uses the configured separators, and JSON is unsorted and unindented. A null or
        // unknown format gives "".
        if (excadjax == LIST_MIME_TYPE.CSV_SIMPLE)
            return toListCsv(listSeparator, listLabelSeparator);
        if (excadjax == LIST_MIME_TYPE.JSON)
            return toJsonPropertyCollection();
        if (excadjax == LIST_MIME_TYPE.XML)
            return toXml();
        return "";
    }

    public boolean hasData() {
        return this.size() > 0;
    }

    /** Compare the data content. */
    public boolean isSame(PoiListItemManager managerNewInstance) {
        // Null gives false. Both sides are serialized to unsorted, unindented JSON and their MD5
        // sums are compared. The serialization sorts each manager's list in place by its user
        // setting as a side effect.
        if (managerNewInstance == null)
            return false;
        return FennetroConstants.md5sum(this.toJsonPropertyCollection(false, 0)).equals(FennetroConstants.md5sum(managerNewInstance.toJsonPropertyCollection(false, 0)));
    }

    public String getListDisplayMode() {
        return listDisplayMode;
    }

    public void setListDisplayMode(String listDisplayMode) {
        this.listDisplayMode = listDisplayMode;
    }

    public boolean hasError() {
        // An empty error text counts as no error.
        return errorText != null && errorText.length() > 0;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void resetError() {
        this.errorText = null;
    }

    /**
     * Holds the callback only weakly, so registering this holder does not keep the callback alive.
     * Once the callback is collected, notifications are dropped silently, while the holder stays
     * in the listener set until removed.
     */
    public static class WeakListItemManagerCallbackHolder implements IPoiListItemManagerCallback {
        WeakReference<IPoiListItemManagerCallback> weakcb;

        public WeakListItemManagerCallbackHolder(IPoiListItemManagerCallback cb) {
            weakcb = new WeakReference<IPoiListItemManagerCallback>(cb);
        }

        @Override
        public void onListItemManagerInitialized(PoiListItemManager poiListItemManager) {
            IPoiListItemManagerCallback cb = weakcb.get();
            if (cb != null) {
                cb.onListItemManagerInitialized(poiListItemManager);
            }
        }
    }
}
