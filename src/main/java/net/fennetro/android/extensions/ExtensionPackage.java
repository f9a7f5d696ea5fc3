/*
 * Wraps a parsed set of property collections that describes a purchasable extension package. The
 * constructor selects the collection whose class is "productInfo", and most getters read named
 * keys from that one collection, in places with defaults or fallbacks. parseXML and dumpXML
 * convert to and from the PropertyCollections XML form. Sale status and its timestamp are held
 * only in this object and change only through the two setSaleStatus overloads.
 */
package net.fennetro.android.extensions;

import android.content.Context;
import android.text.format.Time;
import android.view.View;

import java.util.Date;

import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;

public class ExtensionPackage {
	public enum SaleStatus {
		UNKNOWN, SOLD, AVAILABLE, LOCKED
	}

	public enum Currency {
		Euro, Dollar, GBP
	}

	/**
	 * Starts as UNKNOWN until a setSaleStatus call replaces both the status and the time.
	 */
	private SaleStatus saleStatus = SaleStatus.UNKNOWN;
	private Time saleStatusTime = new Time();
	private PropertyCollections extensionPropertyCollections;
	private PropertyCollection extensionPackageInfo;

	public ExtensionPackage(PropertyCollections propertyCollections) throws Exception {
		this.extensionPropertyCollections = propertyCollections;
		// find the extensionPackageInfo PropertyCollection
		for (PropertyCollection propertyCollection : propertyCollections.getAll()) {
			// A collection whose getClazz throws is skipped rather than aborting the search; the
			// first "productInfo" match wins because of the break.
			try {
				if ("productInfo".equals(propertyCollection.getClazz())) {
					this.extensionPackageInfo = propertyCollection;
					break;
				}
			} catch (Exception e) {
				continue;
			}
		}
		// Construction fails without a productInfo collection, so every getter below may
		// dereference extensionPackageInfo without a null check.
		if (this.extensionPackageInfo == null) {
			throw new Exception("This PropertyCollectionCollection is not an ExtensionPackage: class is not productInfo!");
		}
	}

	public static ExtensionPackage parseXML(String xml) throws Exception {
		return new ExtensionPackage(PropertyCollections.parseXml(xml));
	}

	public String dumpXML() {
		return this.extensionPropertyCollections.toXml();
	}

	public String getProductTitle() {
		// A missing or empty packageTitle falls back to the product id.
		if ("".equals(this.extensionPackageInfo.getValue("packageTitle")) || this.extensionPackageInfo.getValue("packageTitle") == null)
			return getProductId();
		else
			return this.extensionPackageInfo.getValue("packageTitle");
	}

	public String getProductId() {
		return this.extensionPackageInfo.getValue("productId");
	}

	public String getBundleId() {
		return this.extensionPackageInfo.getValue("bundleId");
	}

	public String getPackageTopicId() {
		return this.extensionPackageInfo.getValue("packageTopicId");
	}

	public Date getStartDate() {
		// The stored string is parsed by the Date(String) constructor, so it must be in a form
		// Date.parse accepts.
		return new Date(this.extensionPackageInfo.getValue("startDate"));
	}

	public Date getEndDate() {
		return new Date(this.extensionPackageInfo.getValue("endDate"));
	}

	public int getDurationHours() {
		// 0 is passed as the default for the lookup.
		return this.extensionPackageInfo.getValue("durationHours", 0);
	}

	public int getPortalAdditionalHours() {
		return this.extensionPackageInfo.getValue("portalAdditionalHours", 0);
	}

	public String getGroupInfo() {
		// Returns null for an absent key instead of calling getValue.
		if (this.extensionPackageInfo.contains("groupInfo"))
			return this.extensionPackageInfo.getValue("groupInfo");
		else
			return null;
	}

	public String getGroupIdLabel() {
		if (this.extensionPackageInfo.contains("groupId.label"))
			return this.extensionPackageInfo.getValue("groupId.label");
		else
			return null;
	}

	public String getMinVers() {
		return this.extensionPackageInfo.getValue("minVers");
	}

	public String getMaxVers() {
		return this.extensionPackageInfo.getValue("maxVers");
	}

	public String getDescription() {
		return this.extensionPackageInfo.getValue("description");
	}

	public PropertyCollections getPropertyCollections() {
		return this.extensionPropertyCollections;
	}

	public Double getPrice() {
		return this.extensionPackageInfo.getValue("price", 0.);
	}

	public Currency getCurrency() {
		// Any symbol other than '$', '€' or '£' maps to Euro, the same as the '€' default of
		// getCurrencySymbol.
		switch (this.getCurrencySymbol()) {
		case '$':
			return Currency.Dollar;
		case '€':
			return Currency.Euro;
		case '£':
			return Currency.GBP;
		default:
			return Currency.Euro;
		}
	}

	public char getCurrencySymbol() {
		return this.extensionPackageInfo.getValue("currency", '€');
	}

	public String getPackageDuration() {
		return "";
	}

	public SaleStatus getSaleStatus() {
		return this.saleStatus;
	}

	public Time getSaleStatusTime() {
		return this.saleStatusTime;
	}

	public void setSaleStatus(SaleStatus saleStatus) {
		// Stamps the change with the current wall-clock time.
		Time t = new Time();
		t.set(System.currentTimeMillis());
		this.saleStatus = saleStatus;
		this.saleStatusTime = t;
	}

	/**
	 * The caller supplies the time, for example when restoring a previously recorded status.
	 */
	public void setSaleStatus(SaleStatus saleStatus, Time saleStatusTime) {
		this.saleStatus = saleStatus;
		this.saleStatusTime = saleStatusTime;
	}

	public View getOptionView(Context context) {
		View optionView = new View(context);
		if (this.extensionPackageInfo.contains("")) {
		}
		return optionView;
	}

	/**
	 * Returns the productInfo collection held here, so changes made to it affect this package's
	 * getters.
	 */
	public PropertyCollection getMetaContent() {
		return this.extensionPackageInfo;
	}
}
