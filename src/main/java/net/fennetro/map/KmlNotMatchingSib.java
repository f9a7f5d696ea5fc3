package net.fennetro.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.kml.KmlUtil;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;

/**
 * HTTP Gateway request on Map process for taking a set of tracks and return the NOT_MATCHING points as KML.
 * <p />
 * <pre>
 * KmlNotMatchingSib trackKw = new KmlNotMatchingSib(kuerzel, geofence);
 * RestHttpResponseData httpResponse = trackKw.downloadKml(geometry, timeoutMillis, fileNamePrefix);
 * <pre>
 * 
 * The POST parameters:
 * <ul>
 * <li>bounding_polygon : simplified geofence of your system (URL parameter)</li>
 * <li>tracks          : WKT string lines separated with newline</li>
 * </ul>
 * 
 * The HTTP response contains one line per section with the fields 'sib_from', 'sib_to', 'str_name', 'lengthm'
 * and 'geom' (geometry).
 */
public class KmlNotMatchingSib
{
   private static Logger log = LoggerFactory.getLogger(KmlNotMatchingSib.class.getName());
   /**
    * This is set by downloadKml and read by getKml and getMetaInfo, so those two must run after a
    * successful download on the same instance.
    */
   private RestHttpResponseData httpResponse;
   private String kuerzel;
   private String boundingPolygon;
   
   public KmlNotMatchingSib(String kuerzel, String boundingPolygon) {
	   this.kuerzel = kuerzel;
	   this.boundingPolygon = boundingPolygon;
   }
   
   /**
    * 
    * @param trackWkt
    * @param timeoutMillis a negative value uses a default of 10 minutes
    * @param name
    * @throws FennetroException with ErrorCode.USER_NO_DATA_FOUND if trackWkt is empty
    * @return the HTTP response of the map service
    */
   public RestHttpResponseData downloadKml(String trackWkt, long timeoutMillis, String name) throws FennetroException
   {
	   // A trackWkt that is only whitespace counts as empty.
	   if (trackWkt == null || trackWkt.trim().length() == 0) {
		   throw new FennetroException(ErrorCode.USER_NO_DATA_FOUND, "No tracking data found for given query");
	   }
	  final String url =
			  "http://gis.example/" +
			  "geodataset_processing.php?operation=sib_minus_set&bounding_polygon=" +
			  ReplaceVariable.replaceAll(boundingPolygon, " ", "%20");
	  
      // Write a curl command with all options, handy for server communication errors and to allow CURL replays
      try {
          // Without a name the dump files are named after kuerzel. Calls sharing a name overwrite
          // each other's files in /tmp.
          String uniqueName = name == null ? kuerzel : name;
          String filename = "/tmp/curl-" + FennetroConstants.makeValidFileName(uniqueName, true) + "-stramot";
          String shellScriptFilename =  filename + ".sh";
          String wktFilename = filename + "-driven-kml.coord";
          String curlCommand = "curl --data-urlencode \"" + wktFilename + "\" '" + url + "'";
          FileLocator.writeFile(shellScriptFilename, curlCommand);
          FileLocator.writeFile(wktFilename, trackWkt);
          log.info("Logged stramot map lookup curl call to " +  shellScriptFilename);
       } catch (ZenviVexException e) {
          e.printStackTrace();
       }

      // A negative value means 10*60*1000 = 600000 ms, i.e. 10 minutes. Zero is passed through
      // unchanged.
      long timeout = timeoutMillis < 0L ? (10L*60L*1000L) : timeoutMillis;
      RestHttpRequestData httpRequestData = new RestHttpRequestData(url, timeout);
      // HTTP error statuses then raise FennetroException, so they also take the dump path below.
      httpRequestData.setThrowExceptionOnHttpStatusError(true);
      httpRequestData.setPOST();
      httpRequestData.addNameValue("tracks", trackWkt);
      
      try {
          httpResponse = RestClientFactory.getRestClient().invokeServer(httpRequestData);
          log.info(httpResponse.toString());
      }
      catch (FennetroException e) {
         try {
            // This dump is always named after kuerzel, even when a name was given, and the log
            // reports the URL length, not the payload size.
            String fileName = "/tmp/" + kuerzel + ".curl";
            String cmd = "curl -d 'tracks=" + trackWkt + "' '" + url + "'";
            log.warn("Dump request to file {} size={} ", fileName, url.length() );
            FileLocator.writeFile(fileName, cmd);
         } catch (ZenviVexException e1) {
            e1.printStackTrace();
         }

         // The original exception is rethrown after the dump attempt, whether or not the dump
         // succeeded.
         throw e;
      }
      
      return httpResponse;
   }
   
   /**
    * Converts the service response (a KML coordinates tag list) into an official KML document
    */
   public String getKml(String documentName, String documentDescription) {
	   
	   // download() here refers to downloadKml.
	   if (httpResponse == null) throw new IllegalArgumentException("KmlNotMatchingSib call download() first");
	   
	   ByteArrayOutputStream sbuf = new ByteArrayOutputStream();
       try {
		   sbuf.write(KmlUtil.getKmlHeader(this.kuerzel));
		   sbuf.write(KmlUtil.getKmlHeaderDocument(documentName, documentDescription));
		   sbuf.write(FennetroConstants.toUtf8Bytes(
				   "\n  <Schema name='SIB_Section' id='SIB_Section'>\n" +
				   "   <SimpleField name='Name' type='string'></SimpleField>\n" +
				   "   <SimpleField name='Description' type='string'></SimpleField>\n" +
				   "   <SimpleField name='BESCHRIFTU' type='string'></SimpleField>\n" +
				   "   <SimpleField name='STRASSENNA' type='string'></SimpleField>\n" +
				   "   <SimpleField name='ANFANGSNET' type='string'></SimpleField>\n" +
				   "   <SimpleField name='ENDNETZKNO' type='string'></SimpleField>\n" +
				   "  </Schema>"));
		   // KML colours are aabbggrr, so this is opaque red at width 8, and the bounding style
		   // below is opaque blue at width 1.
		   sbuf.write(KmlUtil.getLineStyle("defaultStyle", "ff0000ff", 8));
           sbuf.write(KmlUtil.getLineStyle("boundingStyle", "ffff0000", 1));
           // The bounding polygon is written before the sections, so it comes first in the
           // document.
           KmlUtil.toKmlCoordinates(sbuf, null, boundingPolygon, "BoundingBox", "boundingStyle");

		   String response = httpResponse.getResponseStr();

           String[] lines = StringPairTokenizer.parseLine(response, '\n');

           for (String line : lines) {
        	   // One section per line with key=value fields: lengthm, sib_from, sib_to, str_name, geom
        	   Map<String, String> keyValues = StringPairTokenizer.CSVToMap(line, ';', '"', '=');
			   // Only the text fields are escaped. A missing field is passed as null and
			   // concatenates to the literal text "null".
			   KmlUtil.toKmlCoordinates(sbuf, "<ExtendedData><SchemaData schemaUrl='#SIB_Section'>" +
					   "<SimpleData name='BESCHRIFTU'>Nicht befahren " + FennetroConstants.toDouble(keyValues.get("lengthm"), 1) + "m</SimpleData>" +
                   "<SimpleData name='ANFANGSNET'>"+escapeXml(keyValues.get("sib_from"))+"</SimpleData>" +
                   "<SimpleData name='ENDNETZKNO'>"+escapeXml(keyValues.get("sib_to"))+"</SimpleData>" +
                   "<SimpleData name='STRASSENNA'>"+escapeXml(keyValues.get("str_name"))+"</SimpleData>" +
                   "</SchemaData></ExtendedData>", keyValues.get("geom"), kuerzel, "defaultStyle");
           }

		   
		   sbuf.write(KmlUtil.getKmlFooterDocument());
		   sbuf.write(KmlUtil.getKmlFooter());

		   String kml = FennetroConstants.toUtf8String(sbuf.toByteArray());
		   
		   return kml;
	   }
	   catch (IOException e) {
		   // An IO failure yields an empty string instead of an exception, so callers must treat
		   // "" as failure.
		   e.printStackTrace();
		   return "";
	   }
	}

   private static String escapeXml(String text) {
	   // A null stays null, so the caller decides how to render a missing field.
	   if (text == null) return null;
	   StringBuilder sb = new StringBuilder(text.length());
	   // All five predefined XML entities are escaped, so field values cannot break the
	   // surrounding KML markup.
	   for (char c : text.toCharArray()) {
		   switch (c) {
			   case '&': sb.append("&amp;"); break;
			   case '<': sb.append("&lt;"); break;
			   case '>': sb.append("&gt;"); break;
			   case '"': sb.append("&quot;"); break;
			   case '\'': sb.append("&apos;"); break;
			   default: sb.append(c);
		   }
	   }
	   return sb.toString();
   }

   
   /**
	 * @return one entry per response line, keys are
	 * <ul>
	 * <li>"sibStart": Start node of SIB geometry</li>
	 * <li>"sibEnd": End node of SIB geometry</li>
	 * <li>"street": Street name, could be null?</li>
	 * <li>"lengthM": length in meters</li>
	 * </ul>
	 */
	public PropertyCollections getMetaInfo() {
		   if (httpResponse == null) throw new IllegalArgumentException("KmlNotMatchingSib call download() first");
		   
		   PropertyCollections sibs = new PropertyCollections();
		   String response = httpResponse.getResponseStr();
		   String[] lines = StringPairTokenizer.parseLine(response, '\n');
		   for (String line : lines) {
			   // One section per line with key=value fields: lengthm, sib_from, sib_to, str_name, geom
			   Map<String, String> keyValues = StringPairTokenizer.CSVToMap(line, ';', '"', '=');
			   PropertyCollection sib = new PropertyCollection("KML-MetaInfo");
			   // The entry is added before it is filled. Every line from parseLine produces an
			   // entry, even one that has none of the keys.
			   sibs.add(sib);
			   sib.put("sibStart", keyValues.get("sib_from"));
			   sib.put("sibEnd", keyValues.get("sib_to"));
			   sib.put("street", keyValues.get("str_name"));
			   // Missing keys give null from get, so sibStart, sibEnd and street may be null.
			   sib.put("lengthM", FennetroConstants.toDouble(keyValues.get("lengthm"), 0));
		   }
		   return sibs;
   }
}
