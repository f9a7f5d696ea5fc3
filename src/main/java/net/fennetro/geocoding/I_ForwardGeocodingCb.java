/*
 * Callback interface that receives a list of geocoding results together with a FennetroRtException
 * argument.
 */
package net.fennetro.geocoding;

import java.util.List;

import net.fennetro.util.FennetroRtException;

public interface I_ForwardGeocodingCb {

	void onGeocodingResult(List<GeocodingInfo> geocodingResultList, FennetroRtException exception);

}
