/*
 * Holds one caster entry of an NTRIP source table as ten text fields. parse splits a
 * semicolon-separated line into the fields by position. createRoyalBasePlus fills the fields with
 * fixed values plus a caller-supplied identifier and rounded position. toNtrip rebuilds the
 * semicolon line, while toMap, toJsonOrgObject and toJsonStr expose the same fields as keyed
 * values. Most getters replace a null field with a default; host, port and operator are returned
 * as stored.
 */
package net.fennetro.ntrip;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.FennetroConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
NTRIP CAS = [casterentry]
[casterentry] = CAS;[Host];[Port];[Identifier];[Operator];[NMEA];[Country];[Latitude];[Longitude];[misc]CRLF
 */

public class SourceTableCAS extends SourceTableBase
{
  /**
   * Each field holds the raw text of one position in the entry, from type at index 0 through misc
   * at index 9.
   */
  private String type;        //CAS
  private String host;
  private String port;        //2101
  private String identifier;
  private String operator;
  private String nmea;        //1
  private String country;     //GER
  private String lat;
  private String lon;
  private String misc;

  /**
   * Returns null when the line has fewer than ten fields. A null line is treated as empty, which
   * splits into a single field and so also gives null. Fields past the tenth are dropped.
   */
  public static SourceTableCAS parse(String sentence)
  {
  	if (sentence == null)
  		sentence = "";
  	
    // The limit -1 keeps trailing empty fields, so "CAS;h;2101;id;op;1;GER;50.5;8.7;" still yields
    // ten elements, with an empty misc.
    final String[] arr = sentence.split(";", -1);
    if (arr.length < 10)
    	return null;

    final SourceTableCAS ret = new SourceTableCAS();
    ret.type       = arr[ 0];
    ret.host       = arr[ 1];
    ret.port       = arr[ 2];
    ret.identifier = arr[ 3];
    ret.operator   = arr[ 4];
    ret.nmea       = arr[ 5];
    ret.country    = arr[ 6];
    ret.lat        = arr[ 7];
    ret.lon        = arr[ 8];
    ret.misc       = arr[ 9];
    return ret;
  }//parse

  /**
   * Host, port, operator, NMEA flag, country and misc are fixed; only the identifier and position
   * come from the caller. A null or empty rtkID is replaced by a placeholder.
   */
  public static SourceTableCAS createRoyalBasePlus(final String rtkID, final double lat, final double lon)
  {
  	String r9r = rtkID;
  	if ((r9r == null) || (r9r.length() == 0))
  		r9r = "wt-r9r-xxxxxx";
    final SourceTableCAS ret = new SourceTableCAS();
    ret.type       = "CAS";
    ret.host       = "ntrip.rtk-base.example";
    ret.port       = "2101";
    ret.identifier = r9r;
    ret.operator   = "rtk-base.example";
    ret.nmea       = "1";
    ret.country    = "GER";
    // The position is rounded to two decimals by FennetroConstants.round and stored as the string
    // form of the resulting double.
    ret.lat        = "" + FennetroConstants.round(lat, 2);//"50.55"
    ret.lon        = "" + FennetroConstants.round(lon, 2);//"8.72"
    ret.misc       = "http://www.rtk-base.example/";
    return ret;
  }//createRoyalBasePlus()

  public String toNtrip()
  {
    return (new StringBuilder(256))
      .append(getType()      )
      .append(';')
      .append(getHost()      )
      .append(';')
      .append(getPort()      )
      .append(';')
      .append(getIdentifier())
      .append(';')
      .append(getOperator()  )
      .append(';')
      .append(getNmea()      )
      .append(';')
      .append(getCountry()   )
      .append(';')
      .append(getLat()       )
      .append(';')
      .append(getLon()       )
      .append(';')
      .append(getMisc())
      .toString();
  }//toNtrip()

  /**
   * Unlike toNtrip, the position comes from the stored text through getLatStr and getLonStr. A new
   * HashMap is built on each call.
   */
  public Map<String, String> toMap()
  {
    Map<String, String> tmap = new HashMap<String, String>();
    tmap.put("type",        getType()       );
    tmap.put("host",        getHost()       );
    tmap.put("port",        getPort()       );
    tmap.put("identifier",  getIdentifier());
    tmap.put("operator",    getOperator()   );
    tmap.put("nmea",        getNmea()       );
    tmap.put("country",     getCountry()    );
    tmap.put("lat",         getLatStr()     );
    tmap.put("lon",         getLonStr()     );
    tmap.put("misc",        getMisc()       );
    return tmap;
  }//toMap()

  public JSONObject toJsonOrgObject()
  {
    return new JSONObject(toMap());
  }//toJsonOrgObject()

  /**
   * If formatting with the indent throws JSONException, the stack trace is printed and the compact
   * form is returned instead.
   */
  public String toJsonStr(int indentFactor)
  {
    final JSONObject json = toJsonOrgObject();
    try { return json.toString(indentFactor); } catch (JSONException e) { e.printStackTrace(); }
    return json.toString();
  }//toJsonStr()

  public String getType()
  {
    return (type == null)? "CAS":type;
  }//getType()

  /**
   * There is no default here: a null host is returned as null, and the same holds for port and
   * operator.
   */
  public String getHost()
  {
    return host;
  }//getHost()

  public String getPort()
  {
    return port;
  }//getPort()

  public String getIdentifier()
  {
    return (identifier == null)? "":identifier;
  }//getIdentifier()

  public String getOperator()
  {
    return operator;
  }//getOperator()

  public String getCountry()
  {
    return (country == null)? "":country;
  }//getCountry()

  public double getLat()
  {
    return FennetroConstants.toDouble(lat, 2);
  }//getLat()

  public String getLatStr()
  {
    return (lat == null)? "":lat;
  }//getLatStr()

  public double getLon()
  {
    return FennetroConstants.toDouble(lon, 2);
  }//getLon()

  public String getLonStr()
  {
    return (lon == null)? "":lon;
  }//getLonStr()

  public String getNmea()
  {
    return (nmea == null)? "":nmea;
  }//getNmea()

  /**
   * True only when the NMEA field is exactly "1"; any other value, including an empty one, gives
   * false.
   */
  public boolean isGgaFromClientRequired()
  {
    return "1".equals(getNmea());
  }//isGgaFromClientRequired()

  public String getMisc()
  {
    return (misc == null)? "":misc;
  }//getMisc()

  @Override
  public String toString()
  {
    return toNtrip();
  }//toString()
}//class SourceTableCAS
