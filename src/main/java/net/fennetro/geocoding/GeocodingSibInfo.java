/*
 * Holds the result of a reverse lookup that maps a GPS position to a road section between a start
 * and an end node, with street, direction, street side, a station split into a 200 m block plus a
 * remainder, and the distance from the position to the section. Instances are filled from
 * key/value maps, either from CSV lines through parseCSV and parseCSVoneLine or from a GPS data
 * object, and all of these paths end in parseMapBase. Validity comes from the HTTP code and from
 * comparing the rounded distance with the maximum distance. Data goes out through toCSV and
 * toPropertyCollection and as text forms that the parse methods can read back; clone copies by
 * writing CSV and parsing it again.
 */
package net.fennetro.geocoding;

import java.util.Map;

import net.fennetro.util.BackwardsCompatibleObjectTypeHolder_I;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.mozilla.javascript.annotations.JSFunction;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Geocoding info holding SIB details: start and end node, street, station and distance.
 */
public class GeocodingSibInfo extends GeocodingInfo implements BackwardsCompatibleObjectTypeHolder_I 
{
   /**
    * A distance of "-1" marks an invalid record; toCSV writes it for invalid instances and the
    * static isValid(String) looks for it.
    */
   public final static transient String SIB_INVALID_VALUE = "-1"; 
   /**
    * Marker for CSVs written with '=' as key delimiter, as toCSV() does; isValid(String) matches
    * it as a plain substring.
    */
   public final static transient String CSV_SIB_INVALID = GeocodingSibInfo.KEY_SIBDISTANCEM + "=" + SIB_INVALID_VALUE; 
   /**
    * Same marker for CSVs that use ':' as key delimiter.
    */
   public final static transient String CSV_SIB_INVALID2 = GeocodingSibInfo.KEY_SIBDISTANCEM + ":" + SIB_INVALID_VALUE;
   
   
   private String sibStart;
   private String sibEnd;
   /**
    * Kept as text; getSibDistanceMDouble parses it on demand and gives -1 when it is absent.
    */
   private String sibDistanceM;
   private String sibDirection;
   /**
    * Holds the 200-aligned part of the station, and stationOffsetM the remainder; getStationTotalM
    * adds both, e.g. "1400" + "35.5" = 1435.5.
    */
   private String stationM;
   private String stationOffsetM;
   private String street = "";

   private String streetSide;
   private String source = "";
   /**
    * Key name under which toCSV writes the class name for invalid records; renameObjectTypeKey
    * changes it and clone copies it across.
    */
   private transient String keyObjectType = "objectType";
   /**
    * Values below 1 are read as 350 by getMaxDistanceM; set from "maxDist" in parseMapBase or from
    * reverse options.
    */
   private int maxDistanceM = 350;
   
   public final static transient String KEY_SIBSTART = "start";
   public final static transient String KEY_SIBEND = "end";
   public final static transient int MAX_RESULTS = 1;
   public final static transient int MAX_SIB_DISTANCE_M = 350;
   
   public final static transient String KEY_SIBSTREET = "street";
   public final static transient String KEY_SIBDIR = "dir";

   public final static transient String KEY_SIB_STREETSIDE = "streetSide";
   


   public GeocodingSibInfo()
   {
      super(null, null, null, "csv");
   }

   public GeocodingSibInfo(String csv, char keySeparator, char valueSeparator, ReverseOptions options)
   {
      super(null, null, null, "csv");
      // With a cost unit filter, the first CSV line that passes fills this instance; if no line
      // passes, the instance is invalidated.
      GeocodingSibInfo.parseCSV(this, csv, keySeparator, valueSeparator, options);
   }

   /**
    * The output argument is not forwarded; "csv" is passed to the base in its place.
    */
   public GeocodingSibInfo(String countryCode, String lat, String lon, String output)
   {
      super(countryCode, lat, lon, "csv");
   }
   
   public GeocodingSibInfo(GpsDataObjectValue objVal)
   {
      this();
      // Turns the GPS data object into the same key/value form as a CSV line, so the same
      // parseMapBase logic applies.
      Map<String, String> gpsDataCsvKeyValues = GpsDataAttribFactory.getInstance().toKeyValues(objVal, true); 
      parseMapBase(gpsDataCsvKeyValues);
   }
   

   /**
    * For merge in overlay, this key is used.
    */
   @Override
   public String getLayerKey() 
   {
      return "overlay_sib";
   }

   /**
    * The internal attribs name in GpsData is based on the InputId.
    */
   @Override
   public String getInternalAttribName()
   {
      // With an input id the id itself names the attribute, so several SIB layers can sit side by
      // side; without one, the shared SIB details key is used.
      if (hasInputId())
         return getInputId();
      else
         return GpsData.KEY_SIBDETAILS;
   }

   @Override
   public String getGpsDataCsvKey() 
   {
      // The key is built by the factory from the layer key "overlay_sib" and the input id, so each
      // input gets its own CSV column.
      if (hasInputId())
         return GeocodingFactory.instance().toGpsDataCsvKey(getLayerKey(), getInputId());
      else
         return GpsData.KEY_SIBDETAILS;
   }

   /**
    * Is the SIB data object with start and end filled.
    * 
    * @return true
    */
   @JSFunction
   public boolean hasSIB() {
      // A partial record with only one node does not count as a SIB.
      return getSibStart() != null && getSibStart().length() > 0 && getSibEnd() != null && getSibEnd().length() > 0;
   }


   
   @Override
   public boolean isOutOfRange() {
      // Out of range covers the base check and every case where isValid fails, e.g. a distance of
      // 400 m with the default maximum of 350 m.
      if ( super.isOutOfRange() )
         return true;
      else 
         return !isValid();
   }
   
   
   /**
    * Is this GeocodingInfo valid and usable.
    * @return
    */
   @JSFunction
   public boolean isValid()
   {
      // A missing HTTP code does not make the record invalid; only a code that is present and not
      // ok does.
      boolean hasValidHttpCode = true;
      if ( super.hasHttpCode() )
         hasValidHttpCode = super.isHttpCodeOk();
      
      if ( !hasValidHttpCode )
         return false;

      // An absent or unparsable distance yields -1 and fails the next check.
      long sibDetailsMRounded = getSibDistanceMRounded();  

      if ( sibDetailsMRounded < 0 )
         return false;
      
      long maxDist = getMaxDistanceM();
      // The comparison uses the rounded value, so "349.6" (rounds to 350) passes against 350,
      // while "350.5" (rounds to 351) fails.
      boolean maxDistValid = sibDetailsMRounded <= maxDist;
      if ( !maxDistValid )
         return false;
      
      return true;
   }   
   
   /**
    * Avoids a full parse by searching the text for the "-1" distance marker that toCSV writes;
    * null or empty text counts as invalid.
    */
   public static boolean isValid(String csv)
   {
      if ( csv == null || csv.length() == 0)
         return false;
      
      //now use a faster way to assess valid/invalid instead of parsing the "full" instance.
      boolean asssessedInvalid = csv.contains(CSV_SIB_INVALID) || csv.contains(CSV_SIB_INVALID2);
      return !asssessedInvalid; 
   }
   
   @Override
   public UrlBuffer getGeocodingUrl(double lat, double lon, ReverseOptions options) throws FennetroRtException 
   {
      // Parameters already set by the base URL win; maxResults and maxDist are added only when
      // missing, with default options taking the place of null.
      UrlBuffer ub = super.getGeocodingUrl(lat, lon, options);
      if (options == null)
         options = new ReverseOptions();

      if (!ub.containsParamKey("maxResults"))
         ub.append("maxResults", options.getMaxResults());
      
      if (!ub.containsParamKey("maxDist"))
         ub.append("maxDist", options.getMaxDist());
      
      return ub;
   }


   /**
    * The sib data is loaded and parsed successfully from provider server.
    */
   @Override
   public boolean isServerCalculationDone() 
   {
      // Without an HTTP code no answer has arrived yet, so the calculation is not done.
      if ( !this.hasHttpCode() )
        return false;
        
      // A parsed distance other than the invalid marker means the server delivered a section.
      if (this.sibDistanceM != null && !this.sibDistanceM.equals("-1"))
        return true;
      
      // 204: no content
      if ( this.getHttpCode() == 204 )
          return true;
      
      // Any other code without a distance, e.g. an error answer, leaves the calculation open.
      return false;
   }

   /**
    * Has a sib detection from server.
    * 
    * @return true if a sib is detected.
    */
   @Override
   @JSFunction
   public boolean hasResult() 
   {
      // A result needs a position and a non-negative rounded distance; the final word rests with
      // isValid, so a distance over the maximum gives false.
      boolean hasLatLon = hasLat() && hasLon();
      boolean hasSibDistanceMRounded = getSibDistanceMRounded() >= 0;
      if (hasLatLon && hasSibDistanceMRounded)
         return isValid();
      
      return false;
   }




   /**
    * The cache key for this layer.
    * @return
    */
   @Override
   public String getCacheKey() 
   {
      // Lat, lon, country code, format and layer key together form the key, so other layers at the
      // same point do not collide.
      return getCacheKey(getLat(), getLon(), getCountryCode(), "csv", getLayerKey());
   }
   
   






   @JSFunction
   public String getHumanReadable() 
   {
      String s = "";
      String start = getSibStart();
      String end = getSibEnd();
      // Runs when either node is present; with both missing the result is an empty string.
      if (start != null && start.length() != 0 || end != null && end.length() != 0)
      {
         StringBuilder sb = new StringBuilder(100);
         // Spaces in the street become '-', so parseHumanReadable can split the text on spaces,
         // e.g. "A 5000" gives "A-5000".
         sb.append(getStreet().replace(" ", "-"));
         sb.append(" vNk ");
         sb.append(getSibStart());
         sb.append("/nNk ");
         sb.append(getSibEnd());
         sb.append(" Station: ");
         // Gives e.g. "A-5000 vNk 6461/nNk 6463 Station: 1435,5 m" for station 1400 plus offset
         // 35.5.
         sb.append(("" + getStationTotalMStr(2)).replace('.', ','));
         sb.append(" m");       
         
         s = sb.toString();    
      }      
      return s;
   }
   
   
   /**
    * Parse the string of {@link #getHumanReadable()} to a sibInfo, e.g. "STREET vNk 6461/nNk 6463 Station: 0 m"
    * 
    * @return a new GeocodingSibInfo instance or null.
    */
   public static GeocodingSibInfo parseHumanReadable(String csv)
   {
      if ( csv == null || csv.length() == 0)
         return null;
      
      try
      {   
         GeocodingSibInfo sibInfo = new GeocodingSibInfo();
         csv = csv.trim();
         // Tokens of "A-5000 vNk 6461/nNk 6463 Station: 1435,5 m" are street, marker, start with
         // "/nNk" attached, end, label, station, unit.
         String[] arrSplit = csv.split(" ");

         // Without at least street, marker, start and end tokens nothing useful can be read.
         if (arrSplit.length< 4)
            return null;
            
         sibInfo.setStreet(arrSplit[0].replace("-", " ")); //platzhalter zurueckwandeln
         
         String sibStart = arrSplit[2];
         // Cuts the "/nNk" suffix off the start token, e.g. "6461/nNk" becomes "6461".
         int posSIB= sibStart.indexOf('/');
         if (posSIB != -1)
            sibInfo.setSibStart(sibStart.substring(0,posSIB));
         else
            sibInfo.setSibStart(sibStart);    
         sibInfo.setSibEnd(arrSplit[3]);
         
         // Text without a station part still yields street, start and end.
         if (arrSplit.length < 6)
            return sibInfo;
         
         double dStation = FennetroConstants.toDouble(arrSplit[5].replace(',','.'), 0d);
         // Splits the total back into a 200 m block and a remainder: 1435.5 gives block
         // (1435/200)*200 = 1400 and remainder 35.5.
         int station = (((int)(dStation))/200)*200;
         double dStationRest = dStation - station;
         sibInfo.setStationM("" + station); 
         sibInfo.setStationOffsetM("" + FennetroConstants.round(dStationRest, 2));
         return sibInfo;
      }
      catch(Throwable t)
      {
         // Any parse failure, e.g. an out-of-range index or a number error, gives null instead of
         // an exception.
         t.printStackTrace();
         return null;
      }      
   }
   
   /**
    * A string for sorting by street and SIB.
    * @return
    */
   public String getHumanReadableSorting()
   {
      // Gives e.g. "A 5000 (6461-6463)", so sorting groups by street first, then by nodes.
      String sort =  getStreet() + " (" + this.getSibStart() + "-" + this.getSibEnd() +")";
      return sort;
   }
   
   
   /**
    * The short version, optionally with street, direction and station.
    * @return e.g. "A-5000 4500/5000 +349m"
    */
   @JSFunction
   public String getHumanReadableShort(boolean withStationOffset, boolean withDirection, boolean escapeAngle, boolean withStreet, int roundedDichtStation) 
   {
      // Records that fail hasResult, including those over the maximum distance, give an empty
      // string.
      if (!hasResult() )
         return "";
      
      String street = "";
      if (withStreet)
         street = getStreetNice() + " ";
      
      String start = getSibStart();
      String end = getSibEnd();
      if (start != null && start.length() != 0 || end != null && end.length() != 0)
      {
         getSibStart();
         getSibEnd();
         String dir = "";
         if (withDirection)
         {
            dir = getSibDirection();
            if (escapeAngle)
            {
               // Escaping lets the arrow-like direction be placed into HTML, e.g. ">" becomes
               // "&gt;".
               if ("<".equals(dir))
                  dir = "&lt;";
               else if (">".equals(dir))
                  dir = "&gt;";
            }
            dir = " " + dir;
         } 
         
         String station = "";
         if (withStationOffset)
            station = " +" + getStationTotalMStr(roundedDichtStation) + "m";
         
         // With all options on, street "A 5000", nodes 4500 and 5000, direction ">" and a total of
         // 349.4 rounded to 0 digits give "A-5000 4500/5000 &gt; +349m".
         return street + start + "/" + end + dir + station;
      }      
      return "";
   }
   
   
   /**
    * Including station as string format.
    * Like "6435-6437 1500 +35m"
    * 
    * @return e,g, "6435-6437 1500 +35m" or "6435-6437 1500"
    */
   public String getHumanReadableNetwake()
   {
      StringBuilder sb = new StringBuilder(56);
      sb.append(getSibStart());
      sb.append("-");
      sb.append(getSibEnd());
      sb.append(" ");
      sb.append(getStationM());
      // Without an offset the text ends after the station block, e.g. "6435-6437 1400".
      if (this.getStationOffsetM() != null)
      {
         sb.append(" +");
         // The offset keeps a decimal comma, e.g. "35.5" is written as "+35,5m".
         sb.append(getStationOffsetM().replace('.', ','));
         sb.append("m");
      }      
      return sb.toString();
   }
   
   /**
    * "6435-6437 1500 +35m" to new instance.
    * @param csv
    * @return
    */
   public static GeocodingSibInfo parseHumanReadableNetwake(String csv)
   {
      if ( csv == null || csv.length() == 0)
         return null;
      
      String[] arrStreet = csv.trim().split(" ");
      // Needs the nodes, the station block and the offset; a text without an offset gives null.
      if (arrStreet.length< 3)
         return null;
      
      GeocodingSibInfo sib = new GeocodingSibInfo();
      // Start and end are split on '-', so node values that contain '-' would split into more
      // parts.
      String[] arrSib = arrStreet[0].split("-");            
      //- "6435-6437 1500 +35m"         
      if (arrSib.length < 2)
         return null;
      
      sib.setSibStart(arrSib[0]);
      sib.setSibEnd(arrSib[1]);
      
      sib.setStationM(arrStreet[1]);
      String station = arrStreet[2];
      // Strips "+" and "m" and turns the comma back into a dot, e.g. "+35,5m" becomes "35.5",
      // undoing getHumanReadableNetwake.
      if (station.startsWith("+"))
         station = station.substring(1);
      if (station.endsWith("m"))
         station = station.substring(0, station.length()-1);
      station = station.replace(',', '.');
      sib.setStationOffsetM(station);
      
      return sib;
   }
   
   
   
   
   @JSFunction
   public String getSibStart() 
   {
      return this.sibStart;
   }
   
   @JSFunction
   public String getStart()
   {
      return this.getSibStart();
   }

   public boolean hasSibStart()
   {
      if (this.sibStart != null && this.sibStart.length() > 0)
         return true;
      
      return false;
   }

   public void setSibStart(String sibStart)
   {
      this.sibStart = sibStart;
   }


   @JSFunction
   public String getSibEnd()
   {
      return this.sibEnd;
   }
   
   @JSFunction
   public String getEnd()
   {
      return this.getSibEnd();
   }

   public boolean hasSibEnd()
   {
      if (this.sibEnd != null && this.sibEnd.length() > 0)
         return true;
      
      return false;
   }


   public void setSibEnd(String sibEnd)
   {
      this.sibEnd = sibEnd;
   }




   @JSFunction
   public String getSibDistanceM() 
   {
      return this.sibDistanceM;
   }

   @JSFunction
   public boolean hasSibDistanceM()
   {
      if (this.sibDistanceM != null && this.sibDistanceM.length() > 0)
         return true;
      
      return false;
   }
   
   @JSFunction
   public long getSibDistanceMRounded()
   {
      // -1 stands for "no distance", which isValid and hasResult read as invalid.
      if ( this.sibDistanceM == null || this.sibDistanceM.length() == 0)
         return -1;
      
      return Math.round(getSibDistanceMDouble());
   }
   
   @JSFunction
   public double getSibDistanceMDouble()
   {
      if ( this.sibDistanceM == null || this.sibDistanceM.length() == 0)
         return -1;
      
      // Falls back to -1.0 when the text is not a number; the third argument sets the decimals, as
      // in getStationOffsetMDouble.
      double sibDistD = FennetroConstants.toDouble(this.sibDistanceM, -1.0, 3); 
      return sibDistD;
   }
   
   public void setSibDistanceM(String sibDistanceM)
   {
      this.sibDistanceM = sibDistanceM;
   }





   
   /**
    * The direction, or an empty string.
    * @return
    */
   @Deprecated
   @JSFunction
   public String getSibDirection()
   {
      // Never gives null, so callers can append the value to a string directly.
      if ( this.sibDirection == null )
         return "";
      else
         return this.sibDirection;
   }
   
   @JSFunction
   public boolean hasSibDirection()
   {
      if (this.sibDirection != null && this.sibDirection.length() > 0)
         return true;
      
      return false;
   }
   
   public void setSibDirection(String sibDirection)
   {
      this.sibDirection = sibDirection;
   }




   @JSFunction
   public boolean hasSibStationM()
   {
      if (this.stationM != null && this.stationM.length() > 0)
         return true;
      
      return false;
   }


   /**
    * The station distance as double value. For calculation for SIBs!!!
    * @return
    */
   @JSFunction
   public double getStationTotalM(int rounded) 
   {
      // A negative digit count means the default of 2 decimals.
      int rounded2 = rounded >= 0 ? rounded : 2; //default
      // Missing or unparsable parts count as 0, so a record with only a block of "1400" gives
      // 1400.0.
      double dk = FennetroConstants.toDouble(getStationM(), 0d); 
      double dkRest = FennetroConstants.toDouble(getStationOffsetM(), 0d);
      double station = dk + dkRest;
      // E.g. 1400 + 35.456 at 2 digits gives 1435.46.
      station = FennetroConstants.round(station, rounded2);
      return station;
   }

   /**
    * @return the station total rounded to 2
    */
   @JSFunction
   public double getOffset()
   {
      return getStationTotalM(2);      
   }
   
   /**
    * The station meter as string. For printout for human puropises. A dot is localized to comma.
    * @param rounded
    * @return e.g. 400
    */
   @JSFunction
   public String getStationTotalMStr(int rounded) 
   {
      double station = getStationTotalM(rounded);
      // With 0 digits the value becomes a whole number without a decimal part, e.g. 349.6 gives
      // "350"; otherwise the decimal point becomes a comma.
      if (rounded == 0)
         return "" + Math.round(station);
      else
         return ("" + station).replace('.',',');         
   }
   
   
   
   /**
    * The 200er aligned sib singular station in meters
    * @return
    */
   @JSFunction
   public String getStationM() 
   {
      return this.stationM;
   }
   
   @JSFunction
   public boolean hasStationM()
   {
      if (this.stationM != null && this.stationM.length() > 0)
         return true;
      
      return false;
   }

   @JSFunction
   public String getStationOffsetM() 
   {
      return this.stationOffsetM;
   }
   
   @JSFunction
   public boolean hasStationOffsetM()
   {
      if (this.stationOffsetM != null && this.stationOffsetM.length() > 0)
         return true;
      
      return false;
   }
   
   /**
    * The station offset rounded to 2 decimals, -1 if not parsable.
    * @return
    */
   @JSFunction
   public double getStationOffsetMDouble()
   {
      // A missing offset gives -1, so callers can tell it apart from an offset of 0.
      double station = FennetroConstants.toDouble(stationOffsetM, -1, 2);
      return station;
   }

   /**
    * The station offset value, rounded to the given decimals.
    * @return
    */
   public double getStationOffsetMDouble(int round) 
   {
      double station = FennetroConstants.toDouble(stationOffsetM, -1, round);
      return station;
   }
   

   
   @JSFunction
   public String getStreetSide()
   {
      // Never gives null, matching getStreet and getSibDirection.
      if ( streetSide == null)
         return "";
      return streetSide;
   }
   
   @JSFunction
   public boolean hasStreetSide()
   {
      if (this.streetSide != null && this.streetSide.length() > 0)
         return true;
      
      return false;
   }
   
   /**
    * R=right, L=left or empty; other values are ignored.
    * @param streetSide R=right, L=left or empty.
    */
   public void setStreetSide(String streetSide)
   {
      // null is also ignored, so parseMapBase keeps the previous side when the key is missing.
      if ( !("".equals(streetSide) || "R".equals(streetSide) || "L".equals(streetSide) ))
         return;
      this.streetSide = streetSide;
   }
   
   
   public void setStationTotalM(String meters)
   {
      // The total is rounded to whole meters before the split, so decimals are lost, e.g. "1435.6"
      // gives 1436, block "1400" and offset "36"; unparsable text gives "0" and "0".
      int intPart = (int)Math.round(FennetroConstants.toDouble(meters, 0.0d));
      int stationIntPart = (intPart / 200) * 200;  //ganzen station
      int stationRestPart = intPart - stationIntPart; 
      setStationM(stationIntPart + ""); 
      setStationOffsetM("" + stationRestPart);
   }
   
   

   public void setStationM(String sib)
   {
      this.stationM = sib;
   }

   public void setStationOffsetM(String stationOffsetM)
   {
      this.stationOffsetM = stationOffsetM;
   }
   
   

   
   
   
   

   public String getStreetNice()
   {
      // Same space-to-dash change as getHumanReadable, so a street fits into a single token.
      return getStreet().replace(" ", "-"); //replace space by placeholder string.
   }

   
   /**
    * Ist Stadt Konstanz B31N Bereich.
    * 
    * @return true if an area in konstanz.
    */
   public boolean isB31N_KonstanzBereich()
   {
      // fixed start/end pairs of the area
      if ("8120060".equals(this.getSibStart()) && "8120065".equals(this.getSibEnd()) || "8120009".equals(this.getSibStart()) && "8120041".equals(this.getSibEnd()) ||
          "8120041".equals(this.getSibStart()) && "8120008".equals(this.getSibEnd()) || "8120041".equals(this.getSibStart()) && "8120060".equals(this.getSibEnd()))
         return true;
      return false;
   }
   
   
   /**
    * Auslesen der Strassen Nummer: die Strasse ohne Leerzeichen und Bindestriche, ohne das erste Zeichen.
    * Strassen mit hoechstens 2 Zeichen werden unveraendert geliefert.
    * 
    * @return A5000 => 5000
    */
   public String getStrassenNummer()
   {
      String nummer = getStreet();
      // Streets of two characters or fewer are returned unchanged.
      if (nummer.length() > 2)
      {
         // "A 5000" and "A-5000" both become "A5000", and dropping the first character leaves
         // "5000".
         nummer = nummer.replace(" ", ""); //A 5555 -> A5555
         nummer = nummer.replace("-", "");   //A-5555 ->A5555
         int posi = nummer.indexOf(" ");
         if (posi > 0)
            nummer = nummer.substring(1, posi);                   
         else
            nummer = nummer.substring(1);//ohne A
      }         
      return nummer;
   }
   
   
   /**
    * Alias for {@link #getCostUnit()}
    */
   public String getKostentraeger()
   {
     return getCostUnit();
   }
   
   
   
   /**
    * Return the Cost carrier (Kostentraeger) from the {@link #getStreet()} attribute.
    *  
    * @return the Kostentraeger or an empty string.
    */
   public String getCostUnit()
   {
     String strasse = getStreet();
     // The first character of the street is the cost unit, e.g. "A 5000" gives "A"; parseCSV
     // filters on it.
     if (strasse.length() > 0)
       return strasse.substring(0, 1);
     else
       return "";
   }
   
   
   @JSFunction
   public String getStreet()
   {
      // Never gives null, so getStrassenNummer, getCostUnit and getStreetNice can call string
      // methods on it.
      if ( street == null)
         return "";
      return street;
   }
   
   @JSFunction
   public boolean hasStreet()
   {
      if (this.street != null && this.street.length() > 0)
         return true;
      
      return false;
   }

   
   public void setStreet(String street)
   {
      this.street = street;
   }


   @Override
   public String toCSV()
   {
      return toCSV(',', '=');
   }

   /**
    * For multi entries seperate by a new line char.
    * These lines will be parsed in single obj by {@link GeocodingSibInfo#parseCSV(String, char, char, ReverseOptions)}.
    */
   @Override
   public String toCSV(char delimiter, char keyDelimiter)
   {
      // Invalid records are written in a short form that always holds the "-1" distance marker, so
      // isValid(String) can reject them without parsing.
      if (!isValid())
      {
         CsvBuffer csv = new CsvBuffer(56, delimiter, keyDelimiter);
         boolean hasLatLon = hasLat() && hasLon();
         if (hasLatLon)
         {
            csv.append(GnssInfo.KEY_LAT, getLat());
            csv.append(GnssInfo.KEY_LON, getLon());
            if (hasResource())
               csv.append("resource", getResource());
         }
         
         csv.append(KEY_SIBDISTANCEM, SIB_INVALID_VALUE); //this marks an invalid sib.
         
         if (hasHttpCode())
            csv.append(KEY_HTTPCODE, getHttpCode());
         
         csv.append("layerKey", getLayerKey());
         // Writes the class name under the key that renameObjectTypeKey may have changed.
         csv.append(this.keyObjectType, this.getClass().getSimpleName());

         return csv.toString();   
         
      }
            
      // Valid records write every filled field from toPropertyCollection.
      String csv =  this.toPropertyCollection().toCSVsimple(true, delimiter, keyDelimiter);      
      return csv;    
   }
   

   @Override
   public PropertyCollection toPropertyCollection() {
      // Only filled fields are added, so absent values stay out of the CSV instead of showing up
      // as empty entries.
      PropertyCollection map = new PropertyCollection("GeocodingSibInfo", "all");
      super.toPropertyCollection(map);
      
      if (hasSibStart())
         map.put(KEY_SIBSTART, getSibStart());
      
      if (hasSibEnd()) 
         map.put(KEY_SIBEND, getSibEnd());
      
      if (hasStreet())
         map.put(KEY_SIBSTREET, getStreet());
      
      if (hasSibDistanceM())
         map.put(KEY_SIBDISTANCEM, FennetroConstants.roundDouble(getSibDistanceM(),3));   
      
      if (hasSibDirection())
         map.put(KEY_SIBDIR, getSibDirection());
      
      if (hasStationM())
         map.put(KEY_SIB_STATIONM, getStationM());      
      
      if (hasStationOffsetM())
         map.put(KEY_SIB_STATION_OFFSETM, FennetroConstants.roundDouble(getStationOffsetM(),3));
      
      if (hasStreetSide())
         map.put(KEY_SIB_STREETSIDE, getStreetSide());
      
      // Always written with the effective maximum, so 350 appears even when no maximum was set.
      map.put("maxDist", this.getMaxDistanceM() );

      if (hasLayerName())
         map.put("layerName", getLayerName());

      if (hasHumanReadableTemplate())
         map.put("humanReadableTemplate", getHumanReadableTemplate());
      
      if (hasSource())
         map.put("source", getSource());

      if (hasHttpCode())
         map.put(KEY_HTTPCODE, getHttpCode());

      if (hasCountryCode())
         map.put("countryCode", getCountryCode());

      return map;
   }
   
   

   
   /**
    * Set the internal state to invalid.
    */
   private void __invalidate()
   {
      super.invalidate();
   }
   



   /**
    * For multi entries seperate by a new line char.
    * These lines will be parsed in single obj by {@link GeocodingSibInfo#parseCSV(GeocodingSibInfo, String, char, char, ReverseOptions)}.
    * 
    * @param csv
    * @param keyDelimiter
    * @param valueDelimiter
    * @return the new parsed instance.
    */
   public static GeocodingSibInfo parseCSV(String csv, char keyDelimiter, char valueDelimiter, ReverseOptions filter)
   {
      // With null as the instance, parseCSVoneLine creates a new one from the first non-trivial
      // line.
      return parseCSV(null, csv, keyDelimiter, valueDelimiter, filter);
   }   
   
   
   /**
    * For multi entries seperate by a new line char.
    * The first line not filtered out by the cost unit filter is used.
    *
    * @param obj instance of itself for reuse.
    * @param csv
    * @param keyDelimiter
    * @param valueDelimiter
    * @return the instance from param, filled or empty.
    */
   public static GeocodingSibInfo parseCSV(GeocodingSibInfo obj, String csv, char keyDelimiter, char valueDelimiter, ReverseOptions filter)
   {
      // Null or empty input leaves the given instance untouched, which may be null.
      if ( csv == null || csv.length() == 0)
         return parseCSVoneLine(obj, csv, keyDelimiter, valueDelimiter);

      boolean foundValidOne = false; //if nothing found, the method returns this invalid one.
      // Each line is parsed into the same instance, so a later line replaces most fields, while
      // source, resource and street side keep earlier values when the later line lacks them.
      String[] lines = csv.split("\n");
      for (String line : lines)
      {
         if (line == null || line.length() == 0)
            continue;
         
         obj = parseCSVoneLine(obj, line, keyDelimiter, valueDelimiter);
         
         // Exclusion is checked before inclusion; when an include list exists, a cost unit that is
         // not on it is also skipped.
         if (filter != null && filter.hasFilterKostentraeger())
         {
           String costUnit = obj.getKostentraeger();
           
           if (filter.isExcludedKostentraeger(costUnit))
             continue;
           
           if (filter.hasIncludedKostentraeger() && !filter.isIncludedKostentraeger(costUnit))
             continue;
         }         
         
         foundValidOne = true;
         break;
      }
      
      // If every line was filtered out, the last parsed values stay, but the instance is marked
      // invalid.
      if (!foundValidOne)
         obj.__invalidate();
      
      return obj;
   }
   

   /**
    * 
    * @param csv
    * @param keyDelimiter
    * @param valueDelimiter
    * @return the instance from param, filled or empty.
    */
   public static GeocodingSibInfo parseCSVoneLine(GeocodingSibInfo obj, String csv, char keyDelimiter, char valueDelimiter)
   {
      // Texts of one character or fewer are skipped and the given instance is returned as is.
      if (csv != null && csv.length() > 1)
      {   
         Map<String,String> gpsDataCsvKeyValues = StringPairTokenizer.CSVToMap(csv, keyDelimiter, '\"', valueDelimiter);
         
         if (obj == null)
            obj = new GeocodingSibInfo("de", gpsDataCsvKeyValues.get(GnssInfo.KEY_LAT), gpsDataCsvKeyValues.get(GnssInfo.KEY_LON), gpsDataCsvKeyValues.get("output"));
         
         obj.parseMapBase(gpsDataCsvKeyValues);   
      }
      
      return obj;
   }   


   
   
   @Override
   public void parseMapBase(Map<String, String> map)
   {
      // Keys not present set their fields to null, so parsing into a reused instance clears values
      // from earlier lines.
      super.parseMapBase(map);
      setHttpCode(map.get(KEY_HTTPCODE));

      setAccuracy(map.get(KEY_ACCURACY));
      
      setSibStart(map.get(GeocodingSibInfo.KEY_SIBSTART));   
      // Legacy key names are read after the current ones and win when present.
      if (map.containsKey("sibStart"))
         setSibStart(map.get("sibStart"));
      
      setSibEnd(map.get(GeocodingSibInfo.KEY_SIBEND));   
      if (map.containsKey("sibEnd"))
         setSibEnd(map.get("sibEnd"));

      setSibDistanceM(map.get(GeocodingSibInfo.KEY_SIBDISTANCEM));
      
      setStreet(map.get(GeocodingSibInfo.KEY_SIBSTREET));                                           //streetName
      if (map.containsKey("strassenna")) 
         setStreet(map.get("strassenna"));        //streetName
      
      setSibDirection(map.get(GeocodingSibInfo.KEY_SIBDIR));
      if (map.containsKey("richtung")) 
         setSibDirection(map.get("richtung"));
      
      setStationM(map.get(KEY_SIB_STATION));
      // The station block can come from either station key; the later one overrides.
      if (map.containsKey(GeocodingInfoKeys.KEY_SIB_STATIONM))
         setStationM(map.get(GeocodingInfoKeys.KEY_SIB_STATIONM));

      setStationOffsetM(map.get(KEY_SIB_STATION_OFFSETM));

      setStreetSide(map.get(GeocodingSibInfo.KEY_SIB_STREETSIDE));
      
      // A missing "maxDist" falls back to MAX_SIB_DISTANCE_M, passed as the default.
      this.setMaxDistanceM(FennetroConstants.toInteger(map.get("maxDist"), MAX_SIB_DISTANCE_M));
      
      String resource = map.get("resource");
      // Resource and source are only set when present and non-empty, so earlier values survive
      // otherwise.
      if (resource != null && resource.length() > 0)
         setResource(resource);
      
      String source = map.get("source");
      if (source != null && source.length() > 0)
         this.setSource(source);
   }



   @Override
   public String getHumanReadableLabel(String templateRule)
   {
      // Only "FULL" adds the direction and the GPS note; any other rule, including null, gives
      // street, nodes and station.
      boolean allPlugins = templateRule != null && templateRule.equals("FULL");
      
      String sib = getHumanReadableShort(true,allPlugins,true,true, 0);
      
      if (allPlugins)
      {
         
         // Adds e.g. " (GPS ~12 m Offset ©source)" to the short label.
         sib += " (GPS ~" + this.getSibDistanceMRounded() + " m Offset";
         if (this.hasSource())
            sib += " \u00a9" + this.getSource();
         
         sib += ")";
      }  
      
      return sib;

   }

   @Override
   public void setReverseOptions(ReverseOptions reverseOptions)
   {
      // Calls getMaxDist on the options, so a null argument throws a NullPointerException.
      this.setMaxDistanceM(reverseOptions.getMaxDist());
   }

   public int getMaxDistanceM()
   {
     int maxDist = maxDistanceM;
     // 0 or negative counts as unset, e.g. a stored 0 gives 350.
     if (maxDist < 1)
       maxDist = 350;
     return maxDist;
   }

   
   public void setMaxDistanceM(int maxDistanceM)
   {
      this.maxDistanceM = maxDistanceM;
   }

   
   public String getSource()
   {
      return source;
   }


   public void setSource(String source)
   {
      this.source = source;
   }


   public boolean hasSource()
   {
      if (this.source != null && this.source.length() > 0)
         return true;
      
      return false;      
   }


   @Override
   public GpsDataAttribValue clone()
   {
      // Copies by a CSV round trip with ';' and ':' and no filter, so only values carried by the
      // CSV reach the copy.
      GeocodingSibInfo clone = parseCSV(null, this.toCsvValue(), ';',':', null);
      // The object type key is copied after parsing so the clone writes invalid CSV under the same
      // key.
      clone.keyObjectType = this.keyObjectType;
      return clone;
   }
   
   @Override
   public void renameObjectTypeKey(String oldKey, String newKey)
   {
      super.renameObjectTypeKey(oldKey, newKey);
      // Keeps the local key in step with the base, so toCSV writes the class name under the new
      // key.
      this.keyObjectType = newKey;
   }




}
