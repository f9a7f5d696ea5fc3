/*
 * Wraps a list attribute's stored value, a separator-joined string of keys, so template
 * expressions can sort it, take min or max, count it, pick one item, or render its keys or labels.
 * The constructor resolves a list-item manager from the attribute config, first from the cache and
 * then through a blocking load when a blob cache manager exists. Label output needs that manager
 * and falls back to the raw value when it is null. Splitting into keys happens lazily in __toArray
 * and is kept in poiValueArrCached, which sort reorders in place so min and max read from the
 * sorted cache. count and at split the raw value anew with the configured list separator,
 * independent of the cache and of any option separator.
 */
package net.fennetro.poireplacevariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.genui.CompareVariant;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.genui.StringComparable;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

public class PoiReplaceListBean extends PoiReplaceBean {

	private I_FennetroResolver fennetroResolver;
	private PoiAttribConfig poiAttribConfig;
	private PoiReplaceOptions poiReplaceOptions;
	private PoiListItemManager poiListItemManager;

	private String poiValue;
	private List<String> poiValueArrCached;


	public PoiReplaceListBean(I_FennetroResolver fennetroResolver,
							  PoiAttribConfig poiAttribConfig,
							  String poiValue,
							  PoiReplaceOptions poiReplaceOptions) {
		this.fennetroResolver = fennetroResolver;
		this.poiAttribConfig = poiAttribConfig;
		this.poiReplaceOptions = poiReplaceOptions;

		AccountTO accountTO = fennetroResolver.getAccountLogin();
		// The logged-in account's company token picks which cached manager is used; with no
		// account, null is passed.
		this.poiListItemManager = poiAttribConfig.getPoiListItemManagerCached(accountTO != null ? accountTO.getCompanyToken() : null);

		BlobCacheManagerBase blobCacheManager = fennetroResolver.getBlobCacheManager();
		// The blocking load runs only after a cache miss and only when a blob cache manager
		// exists; otherwise the manager stays null, get and getLabel return the raw value and
		// asString returns null.
		if (poiListItemManager == null) {
			if (blobCacheManager != null) {
				this.poiListItemManager = poiAttribConfig.getPoiListItemManagerBlocking(blobCacheManager, accountTO != null ? accountTO.getCompanyToken() : null, false);
			}
		}

		this.poiValue = poiValue;

		// The key list starts empty and is filled on the first __toArray call.
		this.poiValueArrCached = null;
	}

	public PoiReplaceBooleanBean isMultiSelect() {
		return new PoiReplaceBooleanBean(poiAttribConfig.isListMultiSelect(), fennetroResolver, poiReplaceOptions, poiAttribConfig);
	}

	/**
	 * Splits poiValue into keys at most once per bean and returns the cached list afterwards. A
	 * null or empty value yields an empty mutable list. An option separator goes to String.split,
	 * so it is read as a regular expression; "b,a" with "," gives [b, a]. Arrays.asList gives a
	 * fixed-size list that can be sorted but not resized.
	 */
	private List<String> __toArray() {
		if (this.poiValueArrCached != null) {
			return this.poiValueArrCached;
		} else if ((this.poiValue == null) || (this.poiValue.length() == 0)) {
			return this.poiValueArrCached = new ArrayList<>();
		}
		if (this.poiReplaceOptions != null && this.poiReplaceOptions.hasSeparator()) {
			return this.poiValueArrCached = Arrays.asList(this.poiValue.split(this.poiReplaceOptions.getSeparator()));
		} else {
			return this.poiValueArrCached = PoiAttribConfig.toKeyList(this.poiValue, poiAttribConfig.getListSeparatorStr());
		}
	}

	/**
	 * Single-select values are returned untouched. For multi-select, the shared cache is sorted in
	 * place, so every later call on this bean sees the new order. KEY_NUMERIC_RELAXED is passed as
	 * the fallback variant for methodStr.
	 */
	public PoiReplaceListBean sort(String methodStr) {
		if (!poiAttribConfig.isListMultiSelect()) {
			return this;
		}
		this.poiValueArrCached = __toArray();
		CompareVariant compareVariant = CompareVariant.fromString(methodStr, CompareVariant.KEY_NUMERIC_RELAXED);
		StringComparable cmpStringAscii = new StringComparable(compareVariant);
		Collections.sort(poiValueArrCached, cmpStringAscii);
		return this;
	}

	public PoiReplaceStringBean min() {
		return min(null);
	}

	/**
	 * A single-select or empty value is returned whole; otherwise the list is sorted and its first
	 * element is taken.
	 */
	public PoiReplaceStringBean min(String methodStr) {
		if (!poiAttribConfig.isListMultiSelect()) {
			return new PoiReplaceStringBean(poiValue, fennetroResolver, poiReplaceOptions);
		}
		List<String> poiValueArr = __toArray();
		if (poiValueArr.size() == 0) {
			return new PoiReplaceStringBean(poiValue, fennetroResolver, poiReplaceOptions);
		}
		// sort fills and reorders poiValueArrCached, so index 0 holds the smallest key under the
		// chosen comparison.
		sort(methodStr);
		String minValue = poiValueArrCached.get(0);

		return new PoiReplaceStringBean(minValue, fennetroResolver, poiReplaceOptions);
	}

	public PoiReplaceStringBean max() {
		return max(null);
	}

	/**
	 * Mirrors min: it returns the whole value for single-select or empty input, and otherwise the
	 * last element after sorting.
	 */
	public PoiReplaceStringBean max(String methodStr) {
		if (!poiAttribConfig.isListMultiSelect()) {
			return new PoiReplaceStringBean(poiValue, fennetroResolver, poiReplaceOptions);
		} else if (__toArray().size() == 0) {
			return new PoiReplaceStringBean(poiValue, fennetroResolver, poiReplaceOptions);
		} else {
			sort(methodStr);
			// Sorted ascending: the largest value is the last one
			String maxValue = poiValueArrCached.get(poiValueArrCached.size() - 1);
			return new PoiReplaceStringBean(maxValue, fennetroResolver, poiReplaceOptions);
		}
	}

	/**
	 * Multi-select counts the split keys; single-select counts 1 for a non-empty value and 0 for
	 * null or empty. Zero fraction digits make the result render as an integer.
	 */
	public PoiReplaceNumericBean count() {
		int count = 0;
		if (poiAttribConfig.isListMultiSelect()) {
			String[] keyListArr = PoiAttribConfig.toKeyListArr(poiValue, poiAttribConfig.getListSeparatorStr());
			count = keyListArr.length;
		} else {
			count = (poiValue != null) && (poiValue.length() > 0) ? 1 : 0;
		}
		return new PoiReplaceNumericBean(fennetroResolver, count, 0, poiReplaceOptions);
	}

	/**
	 * The index text is parsed with -1 as the fallback, so unparsable or out-of-range input yields
	 * a bean around "". With one key or fewer, or for single-select, this bean is returned
	 * whatever the index is. The new bean runs the manager lookup in its constructor again.
	 */
	public PoiReplaceListBean at(String index) {
		if (poiAttribConfig.isListMultiSelect()) {
			String[] keyListArr = PoiAttribConfig.toKeyListArr(poiValue, poiAttribConfig.getListSeparatorStr());
			if (keyListArr.length > 1) {
				int idx = FennetroConstants.toInteger(index, -1);
				String itemStr = "";
				if (idx >= 0 && idx < keyListArr.length) {
					itemStr = keyListArr[idx];
				}
				return new PoiReplaceListBean(fennetroResolver, poiAttribConfig, itemStr, poiReplaceOptions);
			}
		}
		return this;
	}

	/**
	 * "key", "label" and "key+label" are passed on as the display mode; any other methodStr
	 * renders through asString with the configured display mode. Without a manager, the raw value
	 * is returned.
	 */
	public PoiReplaceStringBean get(String methodStr) {
		if (this.poiListItemManager == null) {
			return new PoiReplaceStringBean(this.poiValue, fennetroResolver, poiReplaceOptions);
		} else if ("key+label".equals(methodStr) || "key".equals(methodStr) || "label".equals(methodStr)) {
			String labelDisplayed = this.poiListItemManager.getLabelDisplayed(poiValue, poiValue, methodStr, poiAttribConfig.isListMultiSelect());
			return new PoiReplaceStringBean(labelDisplayed, fennetroResolver, poiReplaceOptions);
		} else {
			return new PoiReplaceStringBean(this.asString(), fennetroResolver, poiReplaceOptions);
		}
	}

	public PoiReplaceStringBean getLabel(String languageCode) {
		if (this.poiListItemManager == null) {
			return new PoiReplaceStringBean(this.poiValue, fennetroResolver, this.poiReplaceOptions);
		}
		// The options object is shared, so its locale is swapped to languageCode only while the
		// label and bean are built, then put back so other beans holding the same options keep
		// their locale.
		String previousLocale = null;
		if (poiReplaceOptions != null) {
			previousLocale = poiReplaceOptions.getLocaleId();
		}
		if (poiReplaceOptions != null) {
			poiReplaceOptions.setLocaleId(languageCode);
		}
		String labelDisplayed = this.poiListItemManager.getLabelDisplayed(poiValue, poiValue, "label", poiAttribConfig.isListMultiSelect(), languageCode);
		PoiReplaceStringBean poiReplaceStringBean = new PoiReplaceStringBean(labelDisplayed, fennetroResolver, this.poiReplaceOptions);
		if (poiReplaceOptions != null) {
			poiReplaceOptions.setLocaleId(previousLocale);
		}
		return poiReplaceStringBean;
	}

	@Override
	public String asString() {
		if (this.poiListItemManager == null) {
			return null; // Error
		}
		if (poiReplaceOptions != null && poiReplaceOptions.isReturnListKeysByDefault()) {
			return this.poiValue;
		} else {
			return this.poiListItemManager.getLabelDisplayed(poiValue, poiValue, poiAttribConfig.getListDisplayMode(), poiAttribConfig.isListMultiSelect());
		}
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		// Stores the raw key string, never the rendered labels.
		return new GpsDataTrivialValue(poiValue);
	}
}
