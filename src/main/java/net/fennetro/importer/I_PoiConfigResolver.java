/*
 * Looks up the POI configuration for a given POI unique id.
 */
package net.fennetro.importer;

import net.fennetro.genui.PoiConfig;

public interface I_PoiConfigResolver
{
	PoiConfig resolve(String poiUniqueId);
}
