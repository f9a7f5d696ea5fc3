/*
 * Carries a report request between components inside an Intent by flattening it to a Parcel. The
 * Parcel holds the POI GUID list, the template properties as simple CSV, and the POI
 * configuration's unique id.
 */
package net.fennetro.android.report;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.genui.PoiConfig;
import net.fennetro.report.QueryReport;
import net.fennetro.util.PropertyCollection;

/**
 * Report request data.
 * Extends QueryReport and implements Parcelable, so it can be sent with an Intent
 */
public class ReportRequestParcel extends QueryReport implements Parcelable {

	/** Creator restoring a request from a Parcel. */
	public static final Creator CREATOR = new Creator() {

		@Override
		public QueryReport createFromParcel(Parcel source) {
			return new ReportRequestParcel(source);
		}

		@Override
		public QueryReport[] newArray(int size) {
			return new QueryReport[size];
		}
	};

	public ReportRequestParcel(PoiConfig poiConfig, PropertyCollection pdfTemplate, List<String> poiGuids) {
		super(poiConfig, pdfTemplate, poiGuids);
	}

	/**
	 * Reads in the same order that writeToParcel writes. The POI configuration is looked up by id
	 * through PoiConfigManagerDB, so the result depends on that manager knowing the id.
	 */
	public ReportRequestParcel(Parcel source) {
		source.readStringList(poiGuids);
		propertyCollection = PropertyCollection.parseCSVsimple(source.readString());
		poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(source.readString());		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any change to the written fields or their order must be mirrored in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeStringList(poiGuids);
		dest.writeString(propertyCollection.toCSVsimple());
		dest.writeString(poiConfig.getPoiUniqueId());
	}
	
	@Override
	public String toString() {
		return getPropertyCollection().toXml();
	}
}
