package net.fennetro.kml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import net.fennetro.gis.Coordinate;
import net.fennetro.gis.Coordinates;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.XmlBuffer;

/**
 * Collection of util methods to help creating KML objects.
 */
public class KmlUtil {
   
   /**
    * L1 to L3 are a newline plus one, two or three spaces. They only indent the generated KML, so
    * changing them alters the layout, not the meaning.
    */
   public final static String L1 = "\n ";
   public final static String L2 = "\n  ";
   public final static String L3 = "\n   ";

   private static Logger log = LoggerFactory.getLogger("KmlUtil");

   /**
    * Can be used as top document header.
    * <p>
    * Example:
    * 
    * <kml xmlns='http://www.opengis.net/kml/2.2'>
    * </p>
    * 
    * @param loginName not used
    * @return the UTF-8 encoded header
    */
   public static byte[] getKmlHeader(String loginName) {
      XmlBuffer buf = new XmlBuffer(512);
      // The declaration announces UTF-8, so the bytes returned must be UTF-8 encoded to match it.
      buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      buf.append("\n<kml xmlns='http://www.opengis.net/kml/2.2'>");
      try {
         // UTF-8 is a standard charset on every Java platform, so the catch branch does not run in
         // practice. The fallback below would use the platform default charset.
         return buf.toString().getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return buf.toString().getBytes();
   }

   /**
    * Used for the document start tag with the login <name>NAME</name>
    * and an optional <description>.
    * 
    * @param loginName can be null
    * @param kmlDescription can be null
    * @return the UTF-8 encoded document header
    */
   public static byte[] getKmlHeaderDocument(String loginName, String kmlDescription) {
      XmlBuffer buf = new XmlBuffer(2048);
      // Opens <Document> without closing it; the caller must later write getKmlFooterDocument().
      // Name and description are inserted as given, so they must already be valid XML text.
      buf.append(L1).append("<Document>");
      // Null and empty values both skip the tag.
      if (loginName != null && loginName.length() > 0)
         buf.append(L1).append("<name>").append(loginName).append("</name>");
      if (kmlDescription != null && kmlDescription.length() > 0)
         buf.append(L3).append("<description>").append(kmlDescription).append("</description>");

   return FennetroConstants.toUtf8Bytes(buf.toString());
   }
   
   /**
    * Example:
    * 
    *     <Style id="yellowLineGreenPoly">
    *       <LineStyle>
    *         <color>7d00ffff</color>
    *         <width>4</width>
    *       </LineStyle>
    *     </Style>
    * 
    * @param id the style name
    * @param color format aabbggrr, where aa=alpha (00 to ff); bb=blue (00 to ff); gg=green (00 to ff); rr=red (00 to ff).
    *        For alpha 0x7d is 50% transparent
    * @param pixel the line width
    * @return the UTF-8 encoded style
    */
   public static byte[] getLineStyle(String id, String color, int pixel) {
      XmlBuffer buf = new XmlBuffer(2048);
      // The id is the target of a "#id" styleUrl reference, e.g. "yellowLineGreenPoly" as used by
      // toKmlCoordinates. It and color are inserted as given.
      buf.append(L1).append("<Style id='").append(id).append("'>");
      buf.append(L2).append("<LineStyle>");
      // Example "7d00ffff": alpha 0x7d = 125 of 255 (about half transparent), blue 00, green ff,
      // red ff, giving a yellow line.
      buf.append(L3).append("<color>").append(color).append("</color>");
      buf.append(L3).append("<width>").append(pixel).append("</width>");
      buf.append(L2).append("</LineStyle>");
      buf.append(L1).append("</Style>");
      return FennetroConstants.toUtf8Bytes(buf.toString());
   }
   
   /**
    * Tag: "</Document>"
    * @return the UTF-8 encoded document footer
    * @see #getKmlHeaderDocument(String, String)
    */
   public static byte[] getKmlFooterDocument() {
      XmlBuffer buf = new XmlBuffer(2048);
      // Closes the element opened by getKmlHeaderDocument().
      buf.append(L1).append("</Document>");
      return FennetroConstants.toUtf8Bytes(buf.toString());
   }
   
   /**
    * Example:
    * 
    * </kml>
    * 
    * @return the UTF-8 encoded footer
    */
   public static byte[] getKmlFooter() {
      try {
         // Pairs with getKmlHeader(); it closes the root element opened there.
         return "\n</kml>".getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return "\n</kml>".getBytes();
   }

   /**
    * Creates one big LineString with a lot coordinate tags.
    * <p>
    * Example:
    * 
    *      <LineString>
    *         <coordinates><!--Longitude,Latitude,Height-->
    *             -112.2718261,36.0635934,0.000 -112.2723591,36.0642326,0.000 -112.2730579,36.0652433,0.000
    *         </coordinates>
    *       </LineString>
    * </p>
    * @param os
    * @param addHeader true to wrap the output into the kml header and footer
    * @param loginName Can be null
    * @param kmlDocName Can be null, the loginName is used as name if empty
    * @param gpsDataVec
    */
   public static void toKmlCoordinates(OutputStream os, boolean addHeader, String loginName,
                                       String kmlDocName, List<GpsData> gpsDataVec) {
      // Nulls become "" so the length check and appendEscaped below never see null.
      if (loginName == null) loginName = "";
      if (kmlDocName == null) kmlDocName = "";
      try {
         // Only standalone output gets the header; toKmlPlacemarks passes false because it embeds
         // this Placemark in its own Document.
         if (addHeader) os.write(getKmlHeader(loginName));
         XmlBuffer buf = new XmlBuffer(2048);

         buf.append(L1).append("<Placemark>");
         buf.append(L2).append("<name>");
         // Falls back to the login name when no document name is given; if both are empty the
         // result is <name></name>.
         if (kmlDocName.length() > 0)
            buf.appendEscaped(kmlDocName);
         else
            buf.appendEscaped(loginName);
         buf.append("</name>");
         // The count is the full list size, including invalid entries skipped below. "5 locations"
         // may therefore list fewer coordinate tuples.
         buf.append(L2).append("<description>").appendEscaped(gpsDataVec.size()+" locations").append("</description>");
         // This refers to the Style id written by toKmlPlacemarks. Other callers need a Style with
         // that id in the document for it to take effect.
         buf.append(L2).append("<styleUrl>#yellowLineGreenPoly</styleUrl>");
         buf.append(L2).append("<LineString>");
         buf.append(L2).append("<coordinates>");
         // The head is written and the buffer reset before the loop. Each point is then written
         // one at a time, so a long track is never held in a single string.
         os.write(buf.toString().getBytes("UTF-8"));
         buf.reset();
         for (GpsData gpsData : gpsDataVec) {
            // Entries with isValid() false are left out of the line.
            if (!gpsData.isValid())
               continue;
            // This sets the login name on the caller's GpsData objects.
            gpsData.setLoginName(loginName);
            buf.append(L3);
            // KML tuples are longitude,latitude,height in that order, separated by whitespace
            // (here the L3 line break).
            buf.append(gpsData.getLongitudeDecimal(9));
            buf.append(",");
            buf.append(gpsData.getLatitudeDecimal(9));
            buf.append(",");
            buf.append(gpsData.getHeightM());
            os.write(buf.toString().getBytes("UTF-8"));
            buf.reset();
         }
         buf.append(L2).append("</coordinates>");
         buf.append(L2).append("</LineString>");
         buf.append(L1).append("</Placemark>");
         os.write(buf.toString().getBytes("UTF-8"));
         // The footer is written only when the header was, keeping the kml element balanced.
         if (addHeader) os.write(getKmlFooter());
      } catch (IOException e) {
         // Write failures are only printed and the method returns normally. The stream may then
         // hold a truncated document.
         e.printStackTrace();
      }
   }
   
   /**
    * Creates one big LineString with a lot coordinate tags.
    * <p>
    * Example:
    * 
    *      <LineString>
    *         <coordinates><!--Longitude,Latitude,Height-->
    *             -112.2718261,36.0635934,0.000 -112.2723591,36.0642326,0.000 -112.2730579,36.0652433,0.000
    *         </coordinates>
    *       </LineString>
    * </p>
    * @param os
    * @param coordinates
    * @param kmlDocName Can be null
    * @param styleUrl The style name without '#', can be null
    */
   public static void toKmlCoordinates(OutputStream os, Coordinates coordinates,
                                       String kmlDocName, String styleUrl) {
      try {
         // Unlike the GpsData overload, this one writes no kml header or footer and has no
         // fallback name.
         if (kmlDocName == null) kmlDocName = "";
         XmlBuffer buf = new XmlBuffer(2048);

         buf.append(L1).append("<Placemark>");
         buf.append(L2).append("<name>");
         buf.appendEscaped(kmlDocName);
         buf.append("</name>");
         // Every coordinate is written, with no validity filter, so the count matches the tuples
         // below.
         buf.append(L2).append("<description>").appendEscaped(coordinates.size()+" locations").append("</description>");
         // Null or empty styleUrl omits the tag; otherwise '#' is prepended, so the caller passes
         // the bare style id.
         if (styleUrl != null && styleUrl.length() > 0)
            buf.append(L2).append("<styleUrl>#").append(styleUrl).append("</styleUrl>");
         buf.append(L2).append("<LineString>");
         buf.append(L2).append("<coordinates>");
         os.write(buf.toString().getBytes("UTF-8"));
         buf.reset();
         // Points are streamed one by one, as in the GpsData overload.
         for (Coordinate coord : coordinates.getCoordinateArr()) {
            buf.append(L3);
            // The order is longitude, latitude, ellipsoid height, as KML expects.
            buf.append(coord.getLng());
            buf.append(",");
            buf.append(coord.getLat());
            buf.append(",");
            buf.append(coord.getHeightEllipsoid());
            os.write(buf.toString().getBytes("UTF-8"));
            buf.reset();
         }
         buf.append(L2).append("</coordinates>");
         buf.append(L2).append("</LineString>");
         buf.append(L1).append("</Placemark>");
         os.write(buf.toString().getBytes("UTF-8"));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Creates one big LineString/Polygon with a lot coordinate tags.
    * <p>
    * Example:
    * <pre>

       <Polygon>
        <extrude>1</extrude>
        <altitudeMode>absolute</altitudeMode>
        <outerBoundaryIs>
          <LinearRing>
            <coordinates>...</coordinates>
          </LinearRing>
        </outerBoundaryIs>
      </Polygon>

      OR

      <LineString>
         <coordinates><!--Longitude,Latitude,Height-->
             -112.2718261,36.0635934,0.000
             -112.2723591,36.0642326,0.000
             -112.2730579,36.0652433,0.000
         </coordinates>
      </LineString>
    *</pre>
    * </p>
    * @param extraTag Can be null
    * @param coordinates In KML format, plain coordinates are wrapped into a LineString
    * @param kmlDocName
    * @param styleUrl The style in <styleUrl>#yellowLineGreenPoly</styleUrl>
    */
   public static void toKmlCoordinates(OutputStream os,
           String extraTag,
           String coordinates,
           String kmlDocName,
           String styleUrl) {
      try {
         if (kmlDocName == null) kmlDocName = "";
         XmlBuffer buf = new XmlBuffer(2048);

         buf.append(L1).append("<Placemark>");

         buf.append(L2).append("<name>");
         buf.appendEscaped(kmlDocName);
         buf.append("</name>");

         if (styleUrl != null && styleUrl.length() > 0)
            buf.append(L2).append("<styleUrl>#").append(styleUrl).append("</styleUrl>");

         // extraTag is inserted verbatim before the geometry, e.g. an <extrude> or <altitudeMode>
         // element.
         if (extraTag != null && extraTag.length() > 0)
            buf.append(L2).append(extraTag);

         // Text starting with '<' is taken as complete geometry markup (e.g. a Polygon) and
         // written unchanged. Plain text such as "-112.27,36.06,0 -112.28,36.07,0" is wrapped into
         // a LineString. A null coordinates throws NullPointerException here.
         if (!coordinates.startsWith("<")) {
            coordinates = "<LineString><coordinates>"+coordinates+"</coordinates></LineString>";
         }
         buf.append(L2).append(coordinates);
         buf.append(L1).append("</Placemark>");
         os.write(buf.toString().getBytes("UTF-8"));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Creates a full placemark information, per GPS position one KML Placemark tag,
    * followed by one LineString Placemark of all valid GPS positions.
    * Example:
    * 
    *     <Document>
    *       <name>Montreal GPS track</name>
    *       <Style id='yellowLineGreenPoly'>
    *         <LineStyle>
    *           <color>7d0000ff</color>
    *           <width>4</width>
    *         </LineStyle>
    *       </Style>
    *         <Placemark>
    *           <name>20110113T061730 UCAR COM</name>
    *           <description>
    *             <![CDATA[
    *               <table border='1'>
    *                 <tr><td>Time [GMT]</td><td>20:17:43</td></tr>
    *                 <tr><td>Speed [km/h]</td><td>99</td></tr>
    *                 <tr><td>Battery [Volt]</td><td>3.840</td></tr>
    *               </table>
    *             ]]>
    *           </description>
    *           <Point><coordinates>
    *           <!--Longitude,Latitude,Height-->
    *             -57.4300802,-28.9056530,323
    *           </coordinates></Point>
    *         </Placemark>
    * 
    *         <Placemark>
    *           <name>Montreal GPS track</name>
    *           <description>2 locations</description>
    *           <styleUrl>#yellowLineGreenPoly</styleUrl>
    *           <LineString>
    *             <coordinates>
    *             <!--Longitude,Latitude,Height-->
    *               -57.4300802,-28.9056530,323.0 -57.4300802,-28.9056530,323.0
    *             </coordinates>
    *           </LineString>
    *         </Placemark>
    *     </Document>
    * 
    * @param os
    * @param addHeader true to wrap the output into the kml header and footer
    * @param loginName can be null
    * @param kmlDocName can be null
    * @param gpsDataVec
    * @param properties not used, can be null
    * @param language
    * @param clientTimezone For example TimeZone.getTimeZone("GMT+02:00") or null for default GMT
    */
   public static void toKmlPlacemarks(OutputStream os, boolean addHeader, String loginName, String kmlDocName,
                                       List<GpsData> gpsDataVec, Map<String, String> properties, String language, TimeZone clientTimezone) {
      log.info("loginName KML creation");
      if (properties == null) properties = new TreeMap<String, String>();
      if (loginName == null) loginName = "";
      if (kmlDocName == null) kmlDocName = "";
      // The locale only affects the timestamp written into each Placemark name.
      Locale locale = FennetroConstants.toLocale(language);
      try {
         if (addHeader) os.write(getKmlHeader(loginName));
         XmlBuffer buf = new XmlBuffer(2048);
         // The Document and its Style come first because the Placemarks below reference the style
         // by id.
         buf.append(L1).append("<Document>");
         if (loginName.length() > 0)
            buf.append(L1).append("<name>").appendEscaped(loginName).append("</name>");
         // This id matches the hard-coded styleUrl in toKmlCoordinates(OutputStream, boolean,
         // ...), so the track line is drawn with this style.
         buf.append(L1).append("<Style id='yellowLineGreenPoly'>");
         buf.append(L2).append("<LineStyle>");
         // 7d0000ff: alpha 0x7d (about half transparent), blue 00, green 00, red ff, giving a
         // semi-transparent red line.
         buf.append(L3).append("<color>7d0000ff</color>"); // aabbggrr, where aa=alpha (00 to ff); bb=blue (00 to ff); gg=green (00 to ff); rr=red (00 to ff).
         buf.append(L3).append("<width>4</width>");
         buf.append(L2).append("</LineStyle>");
         buf.append(L1).append("</Style>");
         os.write(buf.toString().getBytes("UTF-8"));
         buf.reset();
         /*
          * <Placemark>
          * <name>Ottawa</name>
          * <description>THE CAPITAL</description>
          * <Point><coordinates>-76,45</coordinates></Point>
          * </Placemark>
          */
         for (GpsData gpsData : gpsDataVec) {
            // There is no isValid() check here, so every entry gets a Point Placemark. The track
            // line written afterwards contains only valid entries.
            gpsData.setLoginName(loginName);
            buf.append(L1).append("<Placemark>");
            buf.append(L2).append("<name>");
            {
               // The name is the timestamp shown in clientTimezone, followed by the alarm type
               // when one is set.
               buf.append(IsoDateParser.getIsoTimestampStr(gpsData.getTimestampUTC(), clientTimezone, locale, false, true, false));
               if (gpsData.getAlarmType() != null) {
                  buf.append(" ").appendEscaped(gpsData.getAlarmTypeNotNull());
               }
            }
            buf.append("</name>");
            buf.append(L2).append("<description>");
            {
               // The HTML table goes inside CDATA so its markup is not parsed as KML elements.
               buf.appendCdataEscaped(getHtmlDescription(gpsData));
            }
            buf.append("</description>");
            buf.append(L2).append("<Point><coordinates>");
            buf.append(L3);
            buf.append(gpsData.getLongitudeDecimal(9));
            buf.append(",");
            buf.append(gpsData.getLatitudeDecimal(9));
            buf.append(",");
            buf.append(gpsData.getHeightM());
            buf.append(L2).append("</coordinates></Point>");
            buf.append(L1).append("</Placemark>");
            os.write(buf.toString().getBytes("UTF-8"));
            buf.reset();
         }
         // Example:
         // <LineString>
         // <coordinates>-77.036501,38.897660,50 -77.009464,38.889563,50 </coordinates>
         // </LineString>
         toKmlCoordinates(os, false, loginName, kmlDocName, gpsDataVec);
         // The track Placemark has already been written to os at this point, so it is placed
         // inside the Document after all the Point Placemarks. buf was reset after the last point,
         // so it holds only the closing tag.
         buf.append(L1).append("</Document>");
         os.write(buf.toString().getBytes("UTF-8"));
         buf.reset();
         if (addHeader) os.write(getKmlFooter());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds the HTML balloon table for one position. The labels are fixed English text whatever
    * the language argument is.
    */
   private static String getHtmlDescription(GpsData gpsData) {
      XmlBuffer buf = new XmlBuffer(2048);
      buf.append("<table border='1'>");
      {
         Calendar timestampUTC = gpsData.getTimestampUTC();
         // Date and time both come from the UTC timestamp. The row is labelled GMT, unlike the
         // Placemark name, which uses the client time zone.
         String time = IsoDateParser.getIsoDateStr(timestampUTC);
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Date")
            .append("</td><td style='background-color: #CCCCCC;'>").append(time).append("</td></tr>");
      }
      {
         Calendar timestampUTC = gpsData.getTimestampUTC();
         String time = IsoDateParser.getIsoTimeStr(timestampUTC);
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Time [GMT]")
            .append("</td><td style='background-color: #CCCCCC;'>").append(time).append("</td></tr>");
      }
      {
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Speed [km/h]")
            .append("</td><td style='background-color: #CCCCCC;'>").append(gpsData.getSpeedKmhInt()).append("</td></tr>");
      }

      {
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Battery [Volt]")
            .append("</td><td style='background-color: #CCCCCC;'>").append(gpsData.getVoltage()).append("</td></tr>");
      }
      {
         // "1" shows as yes and "0" as no; a missing value shows "no data", and any other value is
         // shown as is.
         String chargedStr = gpsData.getInfo(GpsData.KEY_CHARGED, "no data");
         if (chargedStr.equals("1")) {
            chargedStr = "yes";
         }
         else if (chargedStr.equals("0")) {
            chargedStr = "no";
         }
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Ext.Power")
            .append("</td><td style='background-color: #CCCCCC;'>").append(chargedStr).append("</td></tr>");
      }
      // The alarm row appears only when hasAlarm() is true, and is highlighted in red.
      if (gpsData.hasAlarm()) {
         buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Alarm")
            .append("</td><td style='background-color: #CCCCCC;color: red;'>")
            .appendEscaped(gpsData.getAlarmTypeNotNull()).append("</td></tr>");
      }
      { // device information
         // The Imei row is omitted when the position carries no "imei" value.
         String imeiStr = gpsData.getPoiValue("imei", (String)null);
         if (imeiStr != null) {
            buf.append("<tr><td style='background-color: #888888;color: white;'>").append("Imei")
               .append("</td><td style='background-color: #CCCCCC;'>").appendEscaped(imeiStr).append("</td></tr>");
         }
      }

      buf.append("</table>");
      return buf.toString();
   }
}
