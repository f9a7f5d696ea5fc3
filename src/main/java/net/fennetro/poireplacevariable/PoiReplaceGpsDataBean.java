/*
 * Wraps one GpsData record as a replacement bean and turns a variable key (namespace, input id and
 * modifiers) into a typed PoiReplaceBean for that record. get(String) hands the key to
 * createBeanLegacy, which tries a fixed chain of steps: company account properties, well-known
 * keys, references to records in another container, user tags, geocoding, GNSS values, then the
 * attribute config's type, and finally plain stored strings and account properties. The helper
 * steps return null to mean "not handled here", which passes the key on to the next step. The
 * resolver and options held by this bean are handed to every bean it creates.
 */
package net.fennetro.poireplacevariable;

import java.util.Calendar;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * entspricht gpsData, vorhanden zum unterscheiden
 */
public class PoiReplaceGpsDataBean extends PoiReplaceBean {
	private static Logger log = LoggerFactory.getLogger(PoiReplaceGpsDataBean.class.getSimpleName());
	/**
	 * The wrapped record; may be null, in which case createBeanLegacy logs a warning and resolves
	 * nothing.
	 */
	private GpsData gpsData;
	private I_FennetroResolver resolver;
	private PoiReplaceOptions options;
	
	public PoiReplaceGpsDataBean(GpsData pGpsData,I_FennetroResolver  pResolver,  PoiReplaceOptions pOptions) {
		gpsData = pGpsData;
		resolver = pResolver;
		options = pOptions;
	}
	
	GpsData getGpsData() {return gpsData;}
	
	/**
	 * Returns null to mean "not a reference": either the key is not foreign, or nothing was found
	 * but the record stores its own value under the reference id. Otherwise it returns the
	 * children matching the key, or failing those, any parent records in the key's container.
	 */
	private GpsDatas getReferencedGpsDatas(GpsData pGpsData, PoiReplaceModifiers pFormatModifiers, I_FennetroResolver pResolver) {
		if (pGpsData == null) {return null;}
		PoiKey poiKey = pFormatModifiers.getPoiKey();
		if (isForeignPoiKey(pGpsData, poiKey)) {
			
			GpsDatas result = pResolver.resolveChildrenAttributesRecursive(pGpsData.getGuid(), poiKey);
			if (result.size() == 0) {
				// Only parents whose container id equals the key's are kept, so an unrelated
				// ancestor never satisfies the reference.
				GpsDatas parentArr = pResolver.resolveParentsRecursive(pGpsData.getGuid());
				if (parentArr != null) {
					for (GpsData parent : parentArr.getGpsDataList()) {
						if (parent.getPoiKey().getContainerId().equals(poiKey.getContainerId())) {
							result.add(parent);
						}
					}
				}
			}
			// If the record has no info under the reference id, an empty collection is still
			// returned rather than null, so the caller produces a collection bean with zero
			// entries.
			if (result.size() == 0 && pGpsData.hasInfo(poiKey.getPoiUniqueIdForReferenceGpsData())) {
				return null;
			}
			return result;
		}
		return null;
	}
	
	/**
	 * A key without a container id always refers to this record; a key with one is foreign only
	 * when its unique id differs from the record's unique id without input id.
	 */
	private boolean isForeignPoiKey(GpsData pGpsData, PoiKey pPoiKey) {
		if (pGpsData == null) {return false;}
		if (!pPoiKey.hasContainerId()) {return false;}
		return !pPoiKey.toPoiUniqueId().equals(pGpsData.getPoiUniqueIdWithoutInputId());
	}
	private boolean isUserTag(PoiKey pPoiKey) { 
		return pPoiKey.getInputId().startsWith("@userTag_");
	}
	/**
	 * Maps fixed input ids to beans. Latitude and longitude get 8 fraction digits; the heights and
	 * horizontal accuracy get 3. A null return, including for a known key whose value is absent,
	 * makes the caller continue with its later steps.
	 */
	private PoiReplaceBean createWellknownBean(GpsData gpsData, PoiKey pPoiKey, I_FennetroResolver pResolver, PoiReplaceOptions pOptions) {
		
		String inputId = pPoiKey.getInputId(); 
		
		if (GnssInfo.KEY_LAT.equals(inputId)) {
			if (gpsData.hasLat()) {
				return new PoiReplaceNumericBean(pResolver, gpsData.getLatitudeDecimal(), 8, pOptions);
			}
			return null;
		}
		if (GnssInfo.KEY_LON.equals(inputId)) {
			if (gpsData.hasLon()) {
				return new PoiReplaceNumericBean(pResolver, gpsData.getLongitudeDecimal(), 8, pOptions);
			}
			return null;
		}

		if (GnssInfo.KEY_HEIGHT_ELLIPSOID_M.equals(inputId)) {
			if (gpsData.hasHeightEllipsoid()) {
				return new PoiReplaceNumericBean(pResolver, gpsData.getHeightEllipsoid(), 3, pOptions);
			}
			return null;
		}
		if (GnssInfo.KEY_HEIGHT_GEOID_M.equals(inputId)) {
			if (gpsData.hasHeightGeoidPrecise()) {
				return new PoiReplaceNumericBean(pResolver, gpsData.getHeightGeoidPrecise(), 3, pOptions);
			}
			return null;
		}
		if (GnssInfo.KEY_HORIZONTAL_ACCURACY_M.equals(inputId)) {
			if (gpsData.hasHacc()) {
				return new PoiReplaceNumericBean(pResolver, gpsData.getHaccM(), 3, pOptions);
			}
			return null;
		}
			
		if ("poiConfig".equals(inputId)) {
			// The config is looked up by this record's unique id, not by the key's container.
			PoiConfig poiConfig = pResolver.getPoiConfigManager().getPoiConfig(gpsData.getPoiUniqueId());
			return new PoiReplacePoiConfigBean(poiConfig); 
		}
		
		//ACHTUNG: reihenfolge account account_poi etc...
		if ("account".equals(inputId) || "accountPoi".equals(inputId)) {
			return new PoiReplaceAccountBean(pResolver.getAccountPoi(gpsData), resolver, options);
		}		
		
		if ("currentTs".equals(inputId)) {
			return new PoiReplaceDateBean(IsoDateParser.getCurrentCalendar(), pResolver, true, true, pOptions);
		}
		if ("rule".equals(inputId) || "alarm".equals(inputId)) {
			return new PoiReplaceRuleBean(pResolver.getRule(), resolver, options);
		}
		if ("accountLogin".equals(inputId)) {
			return new PoiReplaceAccountBean(pResolver.getAccountLogin(), resolver, options);
		}
		
		// Date-like well-known keys are delegated; a non-null date bean ends the search.
		PoiReplaceDateBean poiReplaceDateBean = PoiReplaceDateBean.createFromWellknownKey(gpsData, pPoiKey, pResolver, pOptions);
		if (poiReplaceDateBean != null) {return poiReplaceDateBean;}
		
		PoiAttribConfigFactory poiAttribConfigFactory = new PoiAttribConfigFactory(getTranslations(this.resolver), getLocale(this.resolver), getTimeZone(this.resolver));
		poiAttribConfigFactory.getPoiAttribConfig(gpsData.getPoiUniqueId(), null, inputId, null, true, 0, true);
		
		// Returning null makes createBeanLegacy continue its chain.
		return null;
	}
	/**
	 * Looks the key up on the record's account, or on the login account when the record has none.
	 * It tries account attribute, then account property, then the property collection, and the
	 * first non-null value wins. The lookup key defaults to the input id when pAccountPropertyKey
	 * is null.
	 */
	private PoiReplaceBean createLowPriorityWellknownBean(GpsData gpsData, String pAccountPropertyKey, PoiKey pPoiKey, I_FennetroResolver pResolver, PoiReplaceOptions pOptions) {
		if (pAccountPropertyKey == null) {pAccountPropertyKey = pPoiKey.getInputId();}
		AccountTO accountTO = pResolver.getAccountPoi(gpsData);
		if (accountTO == null) {
			accountTO = pResolver.getAccountLogin();
		}
		String value = null;
		
		if (accountTO != null) {
			value = accountTO.getAccountAttributeValue(pAccountPropertyKey, null);
			if (value == null) {
				value = accountTO.getAccountPropertyValue(pAccountPropertyKey, null);
	
				if (value == null) {
					value = accountTO.toPropertyCollection().getValue(pAccountPropertyKey, (String)null);			
				}
			}
		}
		if (value != null) {
			return new PoiReplaceStringBean(value, this.resolver, this.options);
		}	
		return null;
	}
	/**
	 * Foreign keys are never geocoded. The stored geocoding info on the record is preferred over a
	 * reverse geocode through the resolver. The stored lookup uses the aliased key, while the
	 * resolver receives the original PoiKey.
	 */
	private PoiReplaceBean createGeocodingBean(I_FennetroResolver pResolver, GpsData pGpsData, PoiKey pPoiKey) {
		if (isForeignPoiKey(pGpsData, pPoiKey)) {
			return null;
		}
		String checkKey = pPoiKey.getInputId();
		// map csv/short keys to their geocoding keys
		if (checkKey.equals("sibCsv"))  {
			checkKey = "sibDetails";
		} else if (checkKey.equals("sibCsv2"))  {
			checkKey = "sibDetails2";
		} else if (checkKey.equals("plotCsv"))  {
			checkKey = "plotNumber";
		} else if (checkKey.equals("addr")) {
			checkKey = "_address";
		}
				
		if (GeocodingFactory.instance().isInternalReverseGeocodeKey(checkKey) || GeocodingFactory.instance().isGpsDataCsvKey(checkKey)) {
			GeocodingInfo geocodingInfo = pGpsData.getGeocodingInfo(checkKey );
			if (geocodingInfo != null) {
				return new PoiReplaceGeocodingBean(geocodingInfo);
			}
			geocodingInfo = pResolver.getReverseGeocoding(pGpsData, pPoiKey);
			if (geocodingInfo != null) {
				return new PoiReplaceGeocodingBean(geocodingInfo);
			}
		}
		return null;
	}
		
	/**
	 * Consults the account only when infoCsvValue is null or empty. It uses the same account
	 * choice and the same attribute, property, collection order as createLowPriorityWellknownBean,
	 * keyed by the input id.
	 */
	private PoiReplaceBean getDeprecatedFallbackBean(GpsData pGpsData, PoiKey pPoiKey, String infoCsvValue, I_FennetroResolver pResolver) {
		PoiReplaceBean resultBean = null;

		{
			AccountTO accountTO = pResolver.getAccountPoi(pGpsData);
			if (accountTO == null) {
				accountTO = pResolver.getAccountLogin();
			}
			String inputId = pPoiKey.getInputId();
			if (accountTO != null && (infoCsvValue == null || infoCsvValue.length() == 0)) {
				String value = accountTO.getAccountAttributeValue(inputId, null);
				if (value == null) {
					value = accountTO.getAccountPropertyValue(inputId, null);

					if (value == null) {
						value = accountTO.toPropertyCollection().getValue(inputId, (String)null);			
					}
				}
				if (value != null) {
					resultBean = new PoiReplaceStringBean(value, resolver, options);
				}
				
			}
		}

		
		return resultBean;
	}
	
	/**
	 * Resolves one raw key string. The order of the steps below decides precedence. For example, a
	 * well-known key such as latitude is answered before any stored info with the same input id is
	 * read.
	 */
	private PoiReplaceBean createBeanLegacy(String pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded) {
		new PathId(pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded);
		
		PoiReplaceModifiers formatModifiers =  new PoiReplaceModifiers(pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded);

		if (gpsData == null) {
			log.warn("PoiReplaceBean.createBean called with null gpsData, formatModifiers:" + formatModifiers);
			return null;
		}
		
		// A "*" namespace is replaced in place with the record's namespace, so every later step
		// that reads the same PoiKey sees the concrete namespace.
		if (formatModifiers.getPoiKey().getNameSpace().equals("*")) {
			formatModifiers.getPoiKey().setNameSpace(gpsData.getNamespaceStr());
		}
		
		PoiKey poiKey = formatModifiers.getPoiKey();
		
		
		String inputId = poiKey.getInputId();
		// For keys like "company/name", the whole raw string, not the input id, is used as the
		// account property key, and its result is returned even when null.
		if (pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded.startsWith("company/")) {
			return createLowPriorityWellknownBean(gpsData, pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded, poiKey, resolver, options);
		}
		
		PoiReplaceBean result = createWellknownBean(this.gpsData, poiKey, resolver, options);
		if (result != null) {return result;}
		
		GpsDatas gpsDatas = getReferencedGpsDatas(gpsData, formatModifiers, resolver);
		// The collection bean keeps the raw key so that first, min and max can re-apply it to the
		// chosen element.
		if (gpsDatas != null) {
			return new PoiReplaceGpsDatasBean(gpsDatas, pNameSpaceAndInputIdAndModifiersProbablyWithMimeEncoded, resolver, options);
		}
	
		// @userTag_<tag> ==> true if the userTags info contains the tag
		if (isUserTag(poiKey)) {
			String _userTags = gpsData.getInfo("userTags");
			String tag = inputId.substring("@userTag_".length());
			boolean value = _userTags != null && _userTags.contains(tag);
			return new PoiReplaceBooleanBean(value, resolver, options, null);
		}
		PoiReplaceBean poiReplaceBean = createGeocodingBean(resolver, gpsData, poiKey);
		if (poiReplaceBean != null) {
			return poiReplaceBean; 
		}
		
		
		// The config is chosen from the key's container when it has one, else from the record.
		// With neither, the only config is used if exactly one exists.
		String poiUniqueId = null;
		if (poiKey.hasContainerId()) {
			poiUniqueId = poiKey.toPoiUniqueId();
		} 
		if (poiUniqueId == null) {
			if (gpsData != null) {poiUniqueId = gpsData.getPoiUniqueId();}
		}
		PoiConfig poiConfig = null;
		
		if (poiUniqueId != null) {
			poiConfig = resolver.getPoiConfigManager().getPoiConfig(poiUniqueId);
		} else if (resolver.getPoiConfigManager().getPoiConfigArr().length == 1) {
			poiConfig = resolver.getPoiConfigManager().getPoiConfigArr()[0];
		}
		PoiAttribConfig pAttrConfig = null;
		if (poiConfig != null) {
			pAttrConfig = poiConfig.getPoiAttribConfig(inputId);
			// An input id without a configured attribute gets a synthetic internal config when it
			// is one of the internal GpsData keys; "guid" is excluded.
			if (pAttrConfig == null && inputId != null && !"guid".equals(inputId)) {	
				if (GpsDataKeys.USED_KEYS_INTERNAL.contains(inputId)) {
					pAttrConfig = PoiAttribConfig.createInternal(poiConfig.getPoiUniqueId(), inputId);
				}
			}
		}
		if ("locationInfo".equals(inputId)) {  
			return new PoiReplaceGnssInfoBean(resolver, pAttrConfig, gpsData.getGnssInfoMain(), options);
		}
		
		// GNSS keys are read from the info of the loc device role, or from the namespace-specific
		// key when the options carry a using namespace. A numeric trivial value becomes a numeric
		// bean with -1 fraction digits; any other value is rendered as a CSV string.
		if (GnssInfo.USED_KEYS.contains(inputId)) {
			String extendedKey = GpsData.getGnssInfoKey(GnssDeviceRole.loc);
			if (options.hasUsingNamespace()) {
				extendedKey = options.getUsingNamespaceAppend(inputId);
			}
			GpsDataAttribValue value = gpsData.getGnssInfo(extendedKey, true).get(inputId);
			if (value != null) {

				if (value instanceof GpsDataTrivialValue) {
					GpsDataTrivialValue gpsDataTrivialValue = (GpsDataTrivialValue)value;
					if (gpsDataTrivialValue.isNumeric()) {
						return new PoiReplaceNumericBean(resolver, value.asDouble(), -1, options);  
					}
				}
				return new PoiReplaceStringBean(value.toCsvValue(), resolver, options);
			}
		}

		
		if (isForeignPoiKey(gpsData, poiKey)) {
			// Values of foreign records are stored on this record under "@@" plus the full unique
			// id with input id. From here on, inputId holds that composite form.
			inputId = "@@" + poiKey.toPoiUniqueIdWithInputId();
		} 
		GpsDataAttribValue infoValue = gpsData.getInfo(inputId, (GpsDataAttribValue)null);
		if (infoValue == null) {
			infoValue = gpsData.getPoiValue(inputId, (GpsDataAttribValue)null);
		}

		boolean gotInfoValue = infoValue != null;
		// A missing value becomes an empty trivial value so the typed beans below fall back to
		// their defaults; gotInfoValue remembers whether a real value existed.
		if (!gotInfoValue) {
			infoValue = new GpsDataTrivialValue("");
		}
		if (pAttrConfig != null) {
			// The branches are checked in order, so list-sync detection wins over numeric, and
			// isTime is tested before isDateOrTime, which keeps pure times as strings.
			if (pAttrConfig.isListSyncFromGatewayAutoDetect()) {
				return new PoiReplaceQuellstammdatenBean(resolver, pAttrConfig, infoValue.toCsvValue(), options);
			} else if (pAttrConfig.isNumeric()) {
				double numericValue = infoValue.asDouble(pAttrConfig.getDefaultValue(0));
				// Integral attributes get 0 fraction digits; others get the config's maximum. An
				// unparsable or empty value takes the config default, or 0.
				return new PoiReplaceNumericBean(resolver, numericValue, pAttrConfig.isIntegral()? 0: pAttrConfig.getMaximumFractionDigits(), options);  
			} else if (pAttrConfig.isVCardContact()) {
				return new PoiReplaceVcardBean(resolver, gpsData.getBlobInfo(inputId));
			} else if (pAttrConfig.isBoolean()) {
				boolean defaultBool = FennetroConstants.toBooleanRelaxed(pAttrConfig.getDefaultValue(), false);
				return new PoiReplaceBooleanBean(infoValue.asBoolean(defaultBool), resolver, options, pAttrConfig);
			} else if (pAttrConfig.isTime()) {
				return new PoiReplaceStringBean(infoValue.toCsvValue(), resolver, options);
			} else if (pAttrConfig.isDateOrTime()) {
				try {
					Calendar calendar = IsoDateParser.getCalendar(infoValue.toCsvValue()); 
					return new PoiReplaceDateBean(calendar, resolver, true, !pAttrConfig.isDate(), options);
				} catch (Throwable t) {
					log.warn("Can't parse ISO date: " + t.toString());
					return new PoiReplaceDateBean((Calendar)null, resolver, true, !pAttrConfig.isDate(), options);
				}
			} else if (pAttrConfig.isBlobtype()) {
				return new PoiReplaceBlobBean(resolver, gpsData, gpsData.getBlobInfo(inputId));
			} else if (pAttrConfig.isListOrMultiListType()) {
				return new PoiReplaceListBean(resolver, pAttrConfig, infoValue.toCsvValue(), options);
			} else if (pAttrConfig.isGnssInfo()) {
				GnssInfo gnssInfo = gpsData.getGnssInfo(inputId, false);
				if (gnssInfo == null) {
					// A GNSS attribute without stored info ends resolution with null instead of
					// falling back to a string.
					return null;
				}
				return new PoiReplaceGnssInfoBean(resolver, pAttrConfig, gnssInfo, options);
			} else if (pAttrConfig.isReverseGeocodeable()) {
				GeocodingInfo geocodingInfo = gpsData.getGeocodingInfo(inputId);
				if (geocodingInfo != null) {
					return new PoiReplaceGeocodingBean(geocodingInfo);
				}
			} // else fallback: string
			
		}
		if (gotInfoValue && pAttrConfig != null) {//trivial
			return new PoiReplaceStringBean(infoValue.toCsvValue(), resolver, options);
		}
		// Reached without a config, or with a config but no stored value. It reads plain info,
		// then the "@@" foreign form, and finally account properties.
		String _standardValue = gpsData.getInfo(inputId);
		if (_standardValue == null) {
			_standardValue = gpsData.getPoiValue("@@" + poiKey.toPoiUniqueIdWithInputId(), (String)null);
		}
		if (_standardValue != null) {
			return new PoiReplaceStringBean(_standardValue, resolver, options);
		}

		return createLowPriorityWellknownBean(gpsData, null, poiKey, resolver, options);
		
	}

	
	@Override
	public String asString() {  
		// Renders the whole record through its own asString with an empty argument.
		return gpsData.asString("");
	}
	
	@Override
	public String toString() {  
		return gpsData.toJsonStr(null);
	}
	
	@Override
	public GpsDataAttribValue toAttribValue() {
		// The record itself serves as the attribute value.
		return gpsData;
	}
	
	/**
	 * Public entry point for one key; every call re-parses the key and may return null.
	 */
	public PoiReplaceBean get(String inputId) {
		PoiReplaceBean poiReplaceBean = createBeanLegacy(inputId);
		return poiReplaceBean;
	}
	
	
	public PoiReplaceAccountBean getAccount() {return new PoiReplaceAccountBean(resolver.getAccountPoi(gpsData), resolver, options);}
	public PoiReplaceRuleBean getRule() {return new PoiReplaceRuleBean(resolver.getRule(), resolver, options);}

	/**
	 * The map bean is created with both leading arguments null.
	 */
	public PoiReplaceMapBean getMap() {return new PoiReplaceMapBean(null, null, resolver,  options);}
	public PoiReplacePoiInfoBean getPoi() {return new PoiReplacePoiInfoBean(gpsData, resolver, options);}
	public PoiReplaceStdInfoBean getStd() {return new PoiReplaceStdInfoBean(gpsData, resolver, options);}
	
	
	/**
	 * The resolver's lookup by parent guid is preferred; the record's own parent reference is used
	 * only when that yields null. The returned bean may wrap a null record.
	 */
	public PoiReplaceGpsDataBean getParent() {
		String parentGuid = gpsData.getParentGuid();
		GpsData parentRecursiveResolved = resolver.resolve(parentGuid);
		if (parentRecursiveResolved == null) {
			parentRecursiveResolved = gpsData.getParent(false);
		}
		return new PoiReplaceGpsDataBean(parentRecursiveResolved, resolver, options);
	}


}
