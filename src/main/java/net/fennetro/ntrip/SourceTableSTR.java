package net.fennetro.ntrip;

import net.fennetro.util.FennetroConstants;

/**
 * NTRIP STR = [streamentry]
 * [streamentry] = STR;[mountpoint]; [identifier];[format];[format-details];[carrier];[nav-system];[network];
 *                 [country];[latitude];[longitude];[nmea];[solution];[generator];[compr-encryp];[authentication];
 *                 [fee];[bitrate];[misc]CRLF
 */

//1=TYPE;2=MOUNTPOINT;3=IDENTIFIER;4=FORMAT;5=FORMAT-DETAILS;6=CARRIER;7=NAV-SYSTEM;8=NETWORK;9=COUNTRY;
//10=LAT;11=LON;12=NMEA;13=SOLUTION;14=GENERATOR;15=COMPR-ENCRYP;16=AUTHENTICATION;17=FEE;18=BITRATE;19=MISC
//[mountpoint]='/.+]+'
//[identifier]='.+]+'
//[format]=[nmea-stream] | [rtcm-stream] | [raw]
//[nmea-stream]=NMEA   natively as 'readable' ASCII GPS sentences.
//[rtcm-stream]=RTCM 'non-readable' data stream according to RTCM SC-104 standards, e.g. RTCM 2.1(1,3,9,16,18,19), RTCM 3.0(1004)
//[raw]=RAW    'non-readable' GPS raw data from proprietary receivers
//[format-details]=[string] e.g. "B(12),V(11)"  resp. "MSM4(1004(6),1005,1012)". The string is not allowed to contain ';'.
//[carrier]=0 No observations, 1 L1, 2 L1&L2
//[nav-system]=[string]    e.g. "GPS+GLO+GAL"
//[network]='string'       e.g. "EUREF". "none" for unknown networks and NTRIP Servers
//[country]=3 letter ISO 3166 e.g."GER"
//[latitude]=Float '+' means North e.g."050.09"
//[longitude]=Float '+' means East e.g."008.66"
//[nmea]=(0|1) stream requires NMEA 0183 GPGGA information sent from a connected NTRIP client
//[solution]=[string] originally "single base" or "network solution"  e.g. "1": Network solution
//[generator]=[string] e.g. "RTKLIB ver.2.1.0","BNC 1.7"
//[compr-encryp]=none
//[authentication]="B"basic|"D"Digest|"N" none
//[fee]="Y"full fee|"D"data and signal fee|"F" signal fee|"N" unknown fees or no fees
//[bitrate]=integer number e.g."9600"
//[misc]: miscellaneous information

public class SourceTableSTR extends SourceTableBase
{
  private String type;        //1 STR
  private String mountpoint;  //2 mount point
  private String identifier;  //3
  private String format;      //4
  private String formatDetails; //5
  private String carrier;     //6 2, L2
  private String navSystem;   //7 GPS+GLO
  private String network;     //8
  private String country;     //9 DEU
  private String lat;         //10 +50.7459
  private String lon;         //11 +8.9002
  private String nmea;        //12 1
  private String solution;    //13 0   network solution (0/1)
  private String generator;   //14 RTKLIB ver. 2.4.2
  private String compression;      //15 none
  private String authentication;   //16 B(asic) N(one)
  private String fee;         //17 Y/N
  private String bitrate;     //18 9600
  private String misc;

  static public SourceTableSTR parse(String sentence)
  {
  	if (sentence == null)
  		sentence = "";
  	
    // The -1 limit keeps trailing empty fields. Without it, an entry whose last fields are empty
    // would fall below the 19-part check. A null input gives one part and returns null. Extra
    // parts are ignored.
    final String[] arr = sentence.split(";", -1);
    if (arr.length < 19)
    	return null;
    
    SourceTableSTR ret = new SourceTableSTR();
    ret.type           = arr[ 0];
    // The mountpoint is the key SourceTableManager stores entries under. Two entries with the same
    // value replace each other there.
    ret.mountpoint     = arr[ 1];
    ret.identifier     = arr[ 2];
    ret.format         = arr[ 3];
    ret.formatDetails  = arr[ 4];
    ret.carrier        = arr[ 5];
    ret.navSystem      = arr[ 6];
    ret.network        = arr[ 7];
    ret.country        = arr[ 8];
    ret.lat            = arr[ 9];
    ret.lon            = arr[10];
    ret.nmea           = arr[11];
    ret.solution       = arr[12];
    ret.generator      = arr[13];
    ret.compression    = arr[14];
    ret.authentication = arr[15];
    ret.fee            = arr[16];
    ret.bitrate        = arr[17];
    ret.misc           = arr[18];
    return ret;
  }//parse()

  /**
   * Builds a fixed STR entry. Only the identifier and the position come from the caller. A null or
   * empty rtkID becomes a placeholder.
   */
  public static SourceTableSTR createRoyalBasePlus(final String rtkID, final double lat, final double lon)
  {
  	String r9r = rtkID;
  	if ((r9r == null) || (r9r.length() == 0))
  		r9r = "wt-r9r-xxxxxx";
    SourceTableSTR ret = new SourceTableSTR();
    ret.type             = "STR";
    ret.mountpoint       = "RoyalBase+";
    ret.identifier       = r9r;
    ret.format           = "1005,1074,1077,1084,1087,1094,1097,1124,1127,1230";
    ret.formatDetails    = "RTCM 3.3";
    ret.carrier          = "2";
    ret.navSystem        = "GPS+GLO+GAL+BDS";
    ret.network          = "Rtk-Base.example";
    ret.country          = "GER";
    ret.lat              = "" + FennetroConstants.round(lat, 2);//"50.55"
    ret.lon              = "" + FennetroConstants.round(lon, 2);//"8.72"
    ret.nmea             = "1";
    ret.solution         = "0";
    ret.generator        = "RoyalBase+";
    // Left empty on purpose: getCompression writes an empty value as "none".
    ret.compression      = "";
    ret.authentication   = "B";//B(asic) N(one)
    ret.fee              = "Y";
    ret.bitrate          = "115200";
    ret.misc             = "http://www.rtk-base.example/";
    return ret;
  }//createRoyalBasePlus()
  
  public String toNtrip()
  {
    // Field order follows the streamentry grammar above. Lat and lon are written from the double
    // getters, which print through Double.toString. Stored text such as "+50.7459" or "050.09"
    // therefore loses its '+' and leading zeros.
    return(new StringBuilder(256))
      .append(getType())
      .append(';')
      .append(getMountpoint())
      .append(';')
      .append(getIdentifier())
      .append(';')
      .append(getFormat())
      .append(';')
      .append(getFormatDetails())
      .append(';')
      .append(getCarrier())
      .append(';')
      .append(getNavSystem())
      .append(';')
      .append(getNetwork())
      .append(';')
      .append(getCountry())
      .append(';')
      .append(getLat())
      .append(';')
      .append(getLon())
      .append(';')
      .append(getNmea())
      .append(';')
      .append(getSolution())
      .append(';')
      .append(getGenerator())
      .append(';')
      .append(getCompression())
      .append(';')
      .append(getAuthentication())
      .append(';')
      .append(getFee())
      .append(';')
      .append(getBitrate())
      .append(';')
      .append(getMisc())
      .toString();
  }//toNtrip()

  public String getType()
  {
    return (type == null)? "STR":type;
  }//getType()

  public String getMountpoint()
  {
    return (mountpoint == null)? "":mountpoint;
  }//getMountpoint()

  public String getIdentifier()
  {
    return (identifier == null)? "":identifier;
  }//getIdentifier()

  public String getFormat()
  {
    return (format == null)? "":format;
  }//getFormat()

  public String getFormatDetails()
  {
    return (formatDetails == null)? "":formatDetails;
  }//getFormatDetails()

  public String getCarrier()
  {
    return (carrier == null)? "":carrier;
  }//getCarrier()

  public boolean isL1()
  {
    // Carrier "2" means L1 and L2, so it counts as L1 too.
    return "1".equals(getCarrier()) || "2".equals(getCarrier());
  }//isL1

  public boolean isL2()
  {
    return "2".equals(getCarrier());
  }//isL2

  public String getNavSystem()
  {
    return (navSystem == null)? "":navSystem;
  }//getNavSystem

  public String getNetwork()
  {
    return (network == null)? "":network;
  }//getNetwork

  public String getCountry()
  {
    return (country == null)? "":country;
  }//getCountry

  public double getLat()
  {
    return FennetroConstants.toDouble(lat, 2);
  }//getLat

  public String getLatStr()
  {
    return (lat == null)? "":lat;
  }//getLatStr

  public double getLon()
  {
    return FennetroConstants.toDouble(lon, 2);
  }//getLon

  public String getLonStr()
  {
    return (lon == null)? "":lon;
  }//getLonStr

  public String getNmea()
  {
    return (nmea == null)? "":nmea;
  }//getNmea

  public boolean isGgaFromClientRequired()
  {
    return "1".equals(getNmea());
  }//isGgaFromClientRequired

  public String getSolution()
  {
    return (solution == null)? "":solution;
  }//getSolution

  public boolean isFromNetworkedReferenceStations()
  {
    // Only "1" means a network solution. "0", empty or any other value returns false.
    return "1".equals(getSolution());
  }//isFromNetworkedReferenceStations

  public String getGenerator()
  {
    return (generator == null)? "":generator;
  }//getGenerator

  public String getCompression()
  {
  	// An empty parsed field comes back as "none", so toNtrip does not reproduce an empty
  	// compression field.
  	if ((compression == null) || (compression.length() == 0))
  		return "none";
    return compression;
  }//getCompression

  public String getAuthentication()
  {
    return (authentication == null)? "":authentication;
  }//getAuthentication

  public boolean isAuthNone()
  {
    return "N".equalsIgnoreCase(getAuthentication());
  }//isAuthNone()

  public boolean isAuthBase64()
  {
    // "B" marks basic authentication. Letters are compared ignoring case.
    return "B".equalsIgnoreCase(getAuthentication());
  }//isAuthBase64()

  public boolean isAuthDigest()
  {
    return "D".equalsIgnoreCase(getAuthentication());
  }//isAuthDigest()

  public String getFee()
  {
    return (fee == null)? "":fee;
  }//getFee()

  public boolean isCharged()
  {
    // Only "Y" counts as charged. "D" and "F" return false.
    return "Y".equalsIgnoreCase(getFee());
  }//isCharged()

  public String getBitrate()
  {
    // Only null maps to "9600". A parsed empty field stays empty.
    return (bitrate == null)? "9600":bitrate;
  }//getBitrate()

  public String getMisc()
  {
    return (misc == null)? "":misc;
  }//getMisc()

  @Override
  public String toString()
  {
    return toNtrip();
  }//toString()

}//class SourceTableSTR
