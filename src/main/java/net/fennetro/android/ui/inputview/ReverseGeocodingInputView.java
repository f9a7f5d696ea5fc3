/*
 * Shows the human readable label of a reverse-geocoded position and keeps the GeocodingInfo as its
 * value. setValueToUi takes a GnssInfo and requests a lookup on a separate thread; a non-null
 * result is posted to the main looper and fed back into setValueToUi as GeocodingInfo. That
 * updates the label, calls the shard's geocoding JavaScript and stores the coordinate.
 * isBoundToPoiCoord decides whether a move of the poi starts a new lookup.
 */
package net.fennetro.android.ui.inputview;

import android.os.Handler;
import android.os.Looper;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.FennetroConstants;

public class ReverseGeocodingInputView extends GnssInfoInputView
{
   protected ValueHolderContainer valueHolderContainer;

   /**
    * True while the geocoded position is the poi's own coordinate; onPoiLocationChanged refreshes
    * only then.
    */
   protected boolean isBoundToPoiCoord = true;
   protected GeocodingInfo geocodingInfo;

   protected ReverseGeocodingInputView(PoiShard poiHolder,
                                       final ValueHolderContainer valueHolderContainer,
                                       ValueHolder valueHolder,
                                       InputViewBase parentUI,
                                       boolean isUsedAsDeclareUI,
                                       JsWrapperAndroid jsWrapperAndroid)
   {
      super(poiHolder, valueHolder, parentUI, isUsedAsDeclareUI, jsWrapperAndroid);

      this.valueHolderContainer = valueHolderContainer;
      if (valueHolder.getValue() instanceof GeocodingInfo)
      {
         geocodingInfo = (GeocodingInfo) valueHolder.getValue();
         GpsData gpsData = valueHolderContainer.getGpsData(false);
         // Bound only when both latitude and longitude match: a value geocoded at the poi's
         // position stays bound, a value geocoded elsewhere does not.
         isBoundToPoiCoord = !(!FennetroConstants.equals(geocodingInfo.getLatD(), gpsData.getLatitudeDecimal()) || !FennetroConstants.equals(geocodingInfo.getLonD(), gpsData.getLongitudeDecimal()));
      }

      // This call dispatches to any subclass override of setValueToUi.
      setValueToUi(valueHolder.getValueOrDefault());
   }


   @Override public void setValueToUi(GpsDataAttribValue number)
   {
      // Without a container nothing is shown or requested.
      if (valueHolderContainer == null) return;

      if (number instanceof GnssInfo)
      {
         GnssInfo gnssInfo = (GnssInfo) number;
         // A lookup starts only when there is no result yet or the coordinate differs from the
         // last geocoded one, so repeated calls with the same position do not query again.
         if (geocodingInfo == null
                 || !FennetroConstants.equals(gnssInfo.getLatitudeDecimal(), geocodingInfo.getLatD())
                 || !FennetroConstants.equals(gnssInfo.getLongitudeDecimal(), geocodingInfo.getLonD()))
         {
            // A coordinate other than the poi's main position unbinds the field; an equal one
            // leaves the flag as it was.
            if (!gnssInfo.equals(this.valueHolderContainer.getGpsData(false).getGnssInfoMain())) {
               isBoundToPoiCoord = false;
            }
            GeocodingFactory factory = GeocodingFactory.instance();
            GeocodingMeta meta = poiAttribConfig.getGeocodingMeta(FennetroApplication.instance().service(true).getAccountTO());

            ReverseOptions options = FennetroApplication.instance().service(true).createReverseOptions();
            // The lookup runs on its own thread, so the callback posts results back to the main
            // thread before touching the label; null results leave the display unchanged.
            options.setSeparateThread(true);
            factory.getReverseGeocoding(meta, poiAttribConfig.getId(), gnssInfo.getLatitudeDecimal(), gnssInfo.getLongitudeDecimal(), options, (r, m) -> {
               if (r != null)
               {
                  new Handler(Looper.getMainLooper()).post(() -> setValueToUi(r));
               }
            }, "");
         }
      }
      else if (number instanceof GeocodingInfo)
      {
         // From delayed async call to this method
         geocodingInfo = (GeocodingInfo) number;
         this.label.setText(geocodingInfo.getHumanReadableLabel());

         poiShard.callJsForOnGeocoding(this, valueHolder, geocodingInfo);

         // The coordinate is kept only when the result carries both latitude and longitude.
         if(geocodingInfo.hasLon()&&geocodingInfo.hasLat()) {
            gnssInfo = new GnssInfo();
            gnssInfo.setLat(geocodingInfo.getLatD());
            gnssInfo.setLon(geocodingInfo.getLonD());
         }

      }
      else
      {
         // No usable value given, geocode the main position of the poi instead
         GpsData gpsData = valueHolderContainer.getGpsData(true);
         // Falls back to the poi's main position, so a missing value is still geocoded unless the
         // poi has no position.
         GnssInfo gnssInfo = gpsData.getGnssInfoMain(false);
         if (gnssInfo != null)
         {
            setValueToUi(gnssInfo);
         }
      }

   }

   @Override
   public void onPoiLocationChanged()
   {
      if (!isBoundToPoiCoord) return;
      setValueToUi(valueHolderContainer.getGpsData(false).getGnssInfoMain());
   }

   @Override public GpsDataAttribValue getValueFromUi()
   {
      // Null until a geocoding result arrives or was loaded in the constructor.
      return geocodingInfo;
   }

}
