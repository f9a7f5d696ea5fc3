/*
 * Read-only reverse-geocoding field that never starts a lookup from coordinates. Its setValueToUi
 * drops GnssInfo values and passes all others to ReverseGeocodingInputView.
 */
package net.fennetro.android.ui.inputview;

import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsDataAttribValue;

public class PoiReverseGeocodingInputView extends ReverseGeocodingInputView
{

   protected PoiReverseGeocodingInputView(PoiShard poiHolder,
                                          final ValueHolderContainer valueHolderContainer,
                                          ValueHolder valueHolder,
                                          InputViewBase parentUI,
                                          boolean isUsedAsDeclareUI,
                                          JsWrapperAndroid jsWrapperAndroid)
   {
      super(poiHolder, valueHolderContainer, valueHolder, parentUI, isUsedAsDeclareUI, jsWrapperAndroid);
      setEditable(false);
   }

   @Override public void setValueToUi(GpsDataAttribValue number)
   {
      if (valueHolderContainer == null) return;

      // The base constructor and its fallback branch call setValueToUi through this override, so
      // the poi position arrives here as GnssInfo and is dropped, and no geocoding is requested.
      if (number instanceof GeocodingInfo)
      {
         super.setValueToUi(number);
      }
      else if (number instanceof GnssInfo)
      {
         // Coordinates alone are ignored here
      }
      else
      {
         super.setValueToUi(number);
      }
   }

}
