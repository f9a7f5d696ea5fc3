/*
 * Callback that receives one GeocodingInfo result together with an untyped topic object.
 */
package net.fennetro.geocoding;

public interface I_GeocodingRestCb {

	void onGeocodingResult(GeocodingInfo geocodingInfo, Object topic);

}
