package net.fennetro.poireplacevariable;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.poi.I_GpsDataResolver;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PoiKey;
import net.fennetro.util.Translations;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.rules.RuleTO;

/**
 * Gives replace beans everything beyond the poi itself: configuration, blob cache, translations,
 * accounts, the map and poi lookups.
 */
public interface I_FennetroResolver extends I_GpsDataResolver
{
	public PoiConfigManager getPoiConfigManager();

	public BlobCacheManagerBase getBlobCacheManager();

	public Translations getTranslations();

	public RuleTO getRule();

	public void setRule(RuleTO rule);

	public AccountTO getAccountLogin();

	/** returns representant of relevant poi.*/
	public AccountTO getAccountPoi(GpsData pushedPoi);

	/**
	 * @return the logged in account if present, otherwise the account of the poi
	 */
	default public AccountTO getAccountAny(GpsData pushedPoi)
	{
		// The login account takes precedence. The poi's account is only asked when nobody is
		// logged in.
		if (getAccountLogin() != null)
		{
			return getAccountLogin();
		}

		return getAccountPoi(pushedPoi);
	}

	public I_MapManager getMapManager();

	/**
	 * get all (grand-)children
	 * Children and grand-children are such with the following properties:
	 * (a) secror-attribute: child has same sector-value as the parent
	 * (b) parent-attribute: child has as parent-value the id of the parent
	 *
	 * @param pushedPoi parent
	 * @return list of attributes
	 */
	public GpsDatas resolveChildrenAttributesRecursive(String pushedPoi, PoiKey key);

	public GpsDatas resolveLocationHistory(String uniqueId, JsQueryFilter filter);

	public GeocodingInfo getReverseGeocoding(GpsData gpsData, PoiKey pushedPoiOrNull);
}
