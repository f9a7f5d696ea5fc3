package net.fennetro.rtk.reader;

import java.io.InputStream;

import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.RtkLocationData;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the NMEA and $FENNETRO lines of an RTK receiver: GGA fixes go to
 * {@link I_RtkData#onLocation(RtkLocationData)}, complete GSV groups to
 * {@link I_RtkData#onSatelliteInfo(SatellitesManager)} and $FENNETRO messages to
 * {@link I_RtkData#onFennetro(BleFennetroInfo)}.
 */
public class RtkReaderNmea extends RtkDataReader {
   private static Logger log = LoggerFactory.getLogger("RtkReaderNmea");

   private final BleAddress bleAddress;
   private final SatellitesManager satellitesManager = new SatellitesManager();
   private BleFennetroInfo bleFennetroInfo;

   public RtkReaderNmea(I_RtkData callback, InputStream inputStream, BleAddress bleAddress) {
      super(callback, inputStream);
      this.bleAddress = bleAddress;
      start();
   }

   /**
    * @return the BleFennetroInfo of a $FENNETRO line, the RtkLocationData of the last GGA line, or null
    */
   @Override
   public Object onData(byte[] byt, int nBytes) {
      Object result = null;
      for (String line : new String(byt, 0, nBytes).split("[\r\n]+")) {
         line = line.trim();
         try {
            if (line.startsWith(BleFennetroInfo.KEY_FENNETRO)) {
               String mac = (bleAddress == null) ? null : bleAddress.getMac();
               String name = (bleAddress == null) ? null : bleAddress.getName();
               bleFennetroInfo = BleFennetroInfo.parseMessage(mac, name, line.getBytes());
               result = bleFennetroInfo;
               if (callback != null && bleFennetroInfo != null)
                  callback.onFennetro(bleFennetroInfo);
            }
            else if (GpsData.isNmeaStartSentence(line, "GSV")) {
               if (satellitesManager.addSatellites(line) && callback != null)
                  callback.onSatelliteInfo(satellitesManager.cloneOurself());
            }
            else if (GpsData.isNmeaStartSentence(line, "GGA")) {
               RtkLocationData locationData = new RtkLocationData(GpsData.parseOneCsvOrJson(line, false), line);
               result = locationData;
               if (callback != null)
                  callback.onLocation(locationData);
            }
         } catch (Throwable t) {
            log.warn("Ignoring " + line + ": " + t.toString());
         }
      }
      return result;
   }

   public BleFennetroInfo getBleFennetroInfo() {
      return bleFennetroInfo;
   }
}
