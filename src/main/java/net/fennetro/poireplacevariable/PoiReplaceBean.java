/*
 * Base of the replace-bean family, plus the factory that turns a poi attribute value into the
 * matching bean. toReplaceBean picks the bean first from the attribute configuration, then from
 * the runtime type of the value, and falls back to a string bean. Static helpers take time zone,
 * locale and translations from the logged-in account, or use JVM defaults when there is no
 * resolver or login. Subclasses supply asString, and decayBean, toDecimal and toAttribValue here
 * all build on it.
 */
package net.fennetro.poireplacevariable;

import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

public abstract class PoiReplaceBean
{
	/**
	 * @param resolver null means default timezone
	 * @return the timezone: server-time means timezone of current-user (login)
	 */
	public static TimeZone getTimeZone(I_FennetroResolver resolver)
	{
		if (resolver == null) { return TimeZone.getDefault(); }

		AccountTO accountLogin = resolver.getAccountLogin();

		// A resolver without a logged-in account is treated like a null resolver.
		if (accountLogin == null)
		{
			return TimeZone.getDefault();
		}

		return accountLogin.getTimezoneObj();
	}

	public static Locale getLocale(I_FennetroResolver resolver)
	{
		if (resolver == null) { return Locale.getDefault(); }

		AccountTO accountLogin = resolver.getAccountLogin();

		if (accountLogin == null)
		{
			return Locale.getDefault();
		}

		return accountLogin.getLocale();
	}

	public static Translations getTranslations(I_FennetroResolver resolver)
	{
		if (resolver == null) { return null; }

		return resolver.getTranslations();
	}

	public static PoiReplaceBean toReplaceBean(GpsDataAttribValue gdAttribValue, PoiAttribConfig pac, GpsData poi,
		I_FennetroResolver resolver, PoiReplaceOptions poiReplaceOptions)
	{

		// This runs before the null check on gdAttribValue, so it works even when the value is
		// null. It does need a non-null resolver and poi.
		if (pac!=null && pac.isPoiInPoiVariant()) {
			GpsDatas children = resolver.resolveChildrenRecursive(poi.getGuid());
			GpsDatas filteredPois = new GpsDatas();
			for (GpsData poiChild : children.getGpsDataList()) {
				// Only children whose poi unique id equals the config id are kept. The second
				// constructor argument is null here.
				if (poiChild.getPoiUniqueId().equals(pac.getId())) {
					filteredPois.add(poiChild);
				}
			}
			return new PoiReplaceGpsDatasBean(filteredPois,null,resolver, poiReplaceOptions);
		}

		if (gdAttribValue == null) { return null; }

		if(pac!=null) {
			if (pac.isListSyncFromGatewayAutoDetect()){

						   // List sync auto-detect wins over every other configured type, and the
						   // value is passed as CSV text.
						   return new PoiReplaceQuellstammdatenBean(resolver,pac,gdAttribValue.toCsvValue(), poiReplaceOptions);
			} else {

				if (pac.isNumeric()) {

					// A null numeric value is replaced by the configured default, or 0 when none
					// is given, before asDouble runs.
					if (gdAttribValue.isNull())
					{
						gdAttribValue = new GpsDataTrivialValue(pac.getDefaultValue(0));
					}

					// Integral attributes pass zero fraction digits; only non-integral ones use
					// the configured maximum.
					int maxFracDigits = 0;
					if (!pac.isIntegral())
					{
						maxFracDigits = pac.getMaximumFractionDigits();
					}

					return new PoiReplaceNumericBean(resolver, gdAttribValue.asDouble(), maxFracDigits, poiReplaceOptions);

				} else if (pac.isVCardContact()) {
					BlobInfo blobInfo = poi.getBlobInfo(pac.getGpsDataPathId(resolver.getPoiConfigManager()));
					return new PoiReplaceVcardBean(resolver, blobInfo);

				}  else if (pac.isBoolean()) {
					boolean defaultValueBoolean = FennetroConstants.toBooleanRelaxed(pac.getDefaultValue(), false);
					boolean low = gdAttribValue.asBoolean(defaultValueBoolean);
					return new PoiReplaceBooleanBean(low, resolver, poiReplaceOptions, pac);
				} else if (pac.isTime()) {
					// Time is checked before isDateOrTime, so pure time values stay raw CSV text
					// and are never parsed into a calendar.
					return new PoiReplaceStringBean(gdAttribValue.toCsvValue(), resolver, poiReplaceOptions);
				} else if (pac.isDateOrTime()) {
					return new PoiReplaceDateBean(IsoDateParser.getCalendar(gdAttribValue.toCsvValue()), resolver, true, !pac.isDate(), poiReplaceOptions);
				} else if (pac.isBlobtype() && gdAttribValue instanceof BlobInfo) {
					return new PoiReplaceBlobBean(resolver,poi,(BlobInfo) gdAttribValue);
				} else if (pac.isListOrMultiListType()) {
					return new PoiReplaceListBean(resolver, pac,gdAttribValue.toCsvValue(), poiReplaceOptions);
				} else if (pac.isGnssInfo() && gdAttribValue instanceof GnssInfo) {
					return new PoiReplaceGnssInfoBean(resolver, pac, (GnssInfo) gdAttribValue, poiReplaceOptions);
				} else if (pac.isReverseGeocodeable()  && gdAttribValue instanceof GeocodingInfo) {
					return new PoiReplaceGeocodingBean((GeocodingInfo)gdAttribValue);
				}
			}
		}

		// Reached when there is no config or no configured branch returned; the choice now depends
		// only on the value's class.
		if (gdAttribValue instanceof GnssInfo)
		{
			  return new PoiReplaceGnssInfoBean(resolver, pac, (GnssInfo) gdAttribValue, poiReplaceOptions);
		}  else if (gdAttribValue instanceof BlobInfo) {
			  return new PoiReplaceBlobBean(resolver,poi,(BlobInfo) gdAttribValue);
		}  else if (gdAttribValue instanceof GeocodingInfo) {
			return new PoiReplaceGeocodingBean((GeocodingInfo)gdAttribValue);
		} else if (gdAttribValue instanceof GpsDataTrivialValue) {


			GpsDataTrivialValue structureContent = (GpsDataTrivialValue) gdAttribValue;

			if (structureContent.isNumeric()) {
				// Without a config, -1 fraction digits is passed, the same value toDecimal uses.
				int maxFracDigits = ( pac!=null) ? pac.getMaximumFractionDigits():-1;
				return new PoiReplaceNumericBean(resolver, gdAttribValue.asDouble(), maxFracDigits, poiReplaceOptions);
			} else if (structureContent.isBoolean()) {
				return new PoiReplaceBooleanBean(gdAttribValue.asBoolean(), resolver, poiReplaceOptions, pac);
			} else if (structureContent.isString()) {
				return new PoiReplaceStringBean(gdAttribValue.asString(), resolver, poiReplaceOptions);
			}

		}

		// Any other value, including a trivial value that is not numeric, boolean or string,
		// becomes a string bean.
		return new PoiReplaceStringBean(gdAttribValue.asString(), resolver, poiReplaceOptions);
	}

	/** a string-representation of bean */
	public abstract String asString();


	/** a plain string bean holding the string-representation of this bean */
	public PoiReplaceBean decayBean()
	{
		return new PoiReplaceStringBean(asString());
	}


	public boolean fillBlobInfoData(I_FennetroResolver resolver, BlobInfo blobinfo)
	{
		// Already-loaded data returns true at once. Otherwise the data is loaded synchronously
		// through the resolver's blob cache, and the result tells whether data actually arrived.
		// The resolver must be non-null once the blob lacks data.
		if (blobinfo == null) { return false; }
		if (blobinfo.hasData()) { return true; }

		BlobCacheManagerBase blobCacheManager = resolver.getBlobCacheManager();

		if (blobCacheManager == null) { return false; }

		blobCacheManager.fillBlobSync(blobinfo);
		return blobinfo.hasData();
	}


	public PoiReplaceNumericBean toDecimal()
	{
		// Parses the string form with no resolver or options and -1 fraction digits.
		return new PoiReplaceNumericBean(null, asString(), -1, null);
	}

	/** get the internal value of this attribute */
	public GpsDataAttribValue toAttribValue()
	{
		return new GpsDataTrivialValue(asString());
	}



}
