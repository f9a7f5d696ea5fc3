package net.fennetro.util;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.rtk.GnssDeviceRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GpsData is a data object for position data from NMEA, FENNETRO or JSON sentences and for POI attributes.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys,GpsDataKeysTelematic,GpsDataKeysTelematicWd, GpsDataKeysTelematicSd,Serializable,Comparable<GpsData> 
{
    
    private static Logger log = LoggerFactory.getLogger("GpsData");
    
    public static final String VALUE_TRACKTYPE_TELEMATICS=null;  //null = default
    
    /**
     * These transient fields are not serialized; after deserialization they are null, and
     * poiKeyCached is rebuilt lazily by getPoiKey.
     */
    private transient String sentenceTypeTransient;
    private transient String numInViewTransient;
    private transient ArrayList<SatelliteFrequenceInfo> satellitesTransient;
    private transient PoiKey poiKeyCached;
    
    public String dump()
    {
        // FENNETRO and JSON are checked first, so such sentences never use the GPRMC layout even if
        // isGPRMC would also match.
        if (isFENNETRO() || isJSON())
            return "\nsentence="+sentenceTypeTransient
                +"\ntimestamp="+this.getTimestampUTCIsoStr()
                +"\nwarning="+this.getGnssInfoMain(true).getWarning()
                +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
                +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
                +"\nspeed="+this.getSpeedKnots()
                +"\ncourse="+this.getCourse()
                +"\nmagneticVariation="+this.getMagneticVariation()
                +"\newIndicator="+this.getEwIndicator()
                +"\nmode="+this.getModeIndicator()
                +"\nchecksum="+this.getChecksumNotNull()
                +"\n"+this.getTrailingInfo();
        
        if (this.isGPRMC())
            return "\nsentence="+sentenceTypeTransient
                +"\ntimestamp="+this.getTimestampUTCIsoStr()
                +"\ntime="+this.getTimeNmea()
                +"\nwarning="+this.getGnssInfoMain(true).getWarning()
                +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
                +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
                +"\nspeed="+this.getSpeedKnots()
                +"\ncourse="+this.getCourse()
                +"\ndate="+this.getDateNmea()
                +"\nmagneticVariation="+this.getMagneticVariation()
                +"\newIndicator="+this.getEwIndicator()
                +"\nmode="+this.getModeIndicator()
                +"\nchecksum="+this.getChecksumNotNull()
                +"\n"+this.getTrailingInfo();

        if (this.isGPGGA())
            return "\nsentence="+sentenceTypeTransient
                +"\ntimestamp="+this.getTimestampUTCIsoStr()
                +"\ntime="+this.getTimeNmea()
                +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
                +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
                +"\nquality="+this.getQualityStr()
                +"\nnumSatellites="+this.getNumSatellites()
                +"\nhorizontalDilution="+this.getHorizontalDilution()
                +"\naltitude="+this.getAltitudeM()
                +"\naltitudeUnit="+this.getAltitudeUnit()
                +"\nheightEllipsoid="+this.getHeightEllipsoid()
                +"\nheightEllipsoidUnit="+this.getGnssInfoMain(true).getHeightEllipsoidUnit()
                +"\ntimeSinceLastUpdate="+this.getTimeSinceLastUpdate()
                +"\nrefStationId="+this.getRefStationId()
                +"\nchecksum="+this.getChecksumNotNull()
                +"\n"+this.getTrailingInfo();


        // Expects at least one entry in satellitesTransient, since it reads the first and last
        // elements.
        if (this.isGPGSV())
            return "\nsentence="+sentenceTypeTransient
                +"\nnumInView="+numInViewTransient
                +"\narrayLength="+satellitesTransient.size()
                +"\nFirst:"+satellitesTransient.get(0).dump()
                +"\nLast:"+satellitesTransient.get(satellitesTransient.size()-1).dump();

        return "No NMEA data sentence found";
    }
    
    /**
     * Subclasses override this so getClone and clone return their own type.
     */
    protected GpsData newInstance()
    {
    	return new GpsData();
    }
    
    public GpsData getClone()
    {
        
        GpsData gpsData=newInstance();
        
        // Holding valueMapMutex keeps concurrent puts from changing the map during iteration; null
        // entries are skipped and every value is cloned, so the copy shares no attribute objects.
        synchronized(valueMapMutex)
        {
            for (Map.Entry<String,GpsDataAttribValue> entry:valueMap.entrySet())
            {
                if (entry.getValue()==null)
                    continue;
                else
                    gpsData.putInfo(entry.getKey(), entry.getValue().clone());
            }
        }
        
        return gpsData;
    }
    
    @Override
    public GpsDataAttribValue clone()
    {
        return getClone();
    }
    
    public static String getPoiUniqueIdForReferenceGpsData(String path)
    {
        // Always yields a "@@" prefix and is idempotent; "x" and "@x" both become "@@x", "@@x"
        // stays as is, and null stays null.
        if (path==null || path.startsWith("@@"))
            return path;
        else if (path.startsWith("@"))
            return "@"+path;
        else
            return "@@"+path;
    }
    
    /**
     * Creates a child GpsData object for the given child POI config and copies the referenced attributes to it.
     * If parentConfig is given, only the reference attrib configs of the child for this parent are copied.
     * 
     * @param parentConfig optional value: may be null!
     * @param childConfig
     * @param createLatLon copy the location details to the child
     * @param createAddress copy the address infos to the child
     * @return the child object
     */
    public GpsData getChildClone(PoiConfig parentConfig,PoiConfig  childConfig,boolean createLatLon,boolean createAddress)
    {
        
        // The child is built as a FENNETRO sentence typed by the child POI id, and it always gets
        // the parent guid under a "@@"-prefixed reference key, even when no attributes are copied.
        GpsData child=new GpsData("$FENNETRO,t="+childConfig.getPoiUniqueId());
        child.setPoiUniqueId(childConfig.getPoiUniqueIdWithPrimaryKey());

        child.addTrailingInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, "guid")), this.getGuid());
        
        GeocodingFactory geoFac=GeocodingFactory.instance();
        
      
        if (createLatLon)
        {
            copyLocationDetailsToOther(child);
        }
        
        if (createAddress)
        {
            GpsDataAttribValue addressObj=this.getValue("_address");
            
            if (addressObj!=null)
                child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, "_address")), addressObj);
        }

        String parentPoiId=parentConfig == null ? null : parentConfig.getPoiUniqueId();
        PoiAttribConfig[] attribConfigArr=childConfig.getReferenceAttribConfigArr(parentPoiId);
                
    	for (PoiAttribConfig attribConfig:attribConfigArr)
        {
            String attribId=attribConfig.getId();
            GpsDataAttribValue value=this.getPoiValue(attribId, (GpsDataAttribValue)null);
            String csvKey=attribConfig.getIdStripped();

            // Blob values are stored under the blob's own gpsDataKey, not under the attribute id
            // of the config.
            if (value instanceof BlobInfo)
            {
            	
            	BlobInfo blobInfo=(BlobInfo)value;
            	
            	String blobInfoCsvKey=blobInfo.getGpsDataKey();
                child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, blobInfoCsvKey)), blobInfo);
            }
            else if (value != null && createAddress && geoFac.isInternalReverseGeocodeKey(csvKey))
            {
                //Put any (child or more common) address infos when requested
                csvKey=geoFac.toGpsDataCsvKey(null, csvKey);
                if (csvKey== null)
                    continue;
                
                GpsDataAttribValue valueTmp=this.getInfo(csvKey, (GpsDataAttribValue)null);
                
                if (valueTmp==null)
                    continue;
                else
                    value=valueTmp;
                
                child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, csvKey)), value);
            }
            else if (value != null && !geoFac.isInternalReverseGeocodeKey(csvKey))
            {
                //Put any other referenced attribute value
                
                child.putInfo(attribConfig.getPoiUniqueIdForReferenceGpsData(),value);
            }
        }

        return child;
    }
    
    private void copyField(String key,GpsData gpsData)
    {
        // Missing keys are removed from the target rather than left alone, so the target ends up
        // mirroring this object for that key.
        if (this.hasInfo(key))
            gpsData.putInfo(key,this.getInfo(key,(String)null));
        else
            gpsData.removeTrailingInfo(key);
    }

    /**
     * Copies (clones) the location details like latitude/longitude and the address from this to other GpsData object.
     * 
     * @param otherGpsData
     */
    public void copyLocationDetailsToOther(GpsData otherGpsData)
    {
        GnssInfo gnssInfo=getGnssInfoMain();

        if (gnssInfo != null)
            otherGpsData.putGnssInfo(GnssDeviceRole.loc,(GnssInfo)gnssInfo.clone());

        copyField("_address", otherGpsData);
        
    }
    
    public SatelliteFrequenceInfo[] getSatellites()
    {
        // Never returns null; an empty array stands for "no satellites", and the array is a copy
        // of the list.
        if (satellitesTransient==null)
            return new SatelliteFrequenceInfo[0];
        else
            return satellitesTransient.toArray(new SatelliteFrequenceInfo[satellitesTransient.size()]);
    }
    
    /**
     * Sets a position determined from a cell id; the mode indicator is set to "E".
     * @param lat
     * @param lon
     */
    public void setLatLonFromCellId(double lat,double lon)
    {
        // Quality CELLID and mode indicator "E" are both set, so isFromCellId holds by either
        // test.
        setQuality(GnssInfoKeys.FixQuality.CELLID);
        setFromCellId(true);
        // The sentence type defaults to $GPRMC only when none is set; an existing type is kept.
        if (this.sentenceTypeTransient==null||this.sentenceTypeTransient.length()<1)
            this.sentenceTypeTransient="$GPRMC";
        // A timestamp is added only if missing; an existing one is kept.
        if (!hasTimestamp())
            setCurrentTimestamp(true); //always set ts property!!!
        this.getGnssInfoMain(true).setWarning("A");
        this.setLat(lat);
        this.setLon(lon);
        // Speed and course are reported as 0 for a cell position.
        this.setSpeedKnots("0");
        this.setCourse("0");
    }
    
    public void setCourse(int course)
    {
        // Values outside 0..360 are ignored and the previous course is kept.
        if (course<0||course>360) //only 0-360 is accepted
            return;
        setCourse(""+course);
    }
    
    public void setCourse(String course)
    {
        this.getGnssInfoMain(true).setCourse(course);
    }
    
    public void setCourseMagnetic(String course)
    {
        this.getGnssInfoMain(true).setCourseMagnetic(course);
    }
    
    public void setCourseMagneticTrue(String course)
    {
        this.getGnssInfoMain(true).setCourseMagneticTrue(course);
    }
    	
    public void setFromCellId(boolean fromCellId)
    {
        // Passing false clears the mode indicator entirely, not only an "E" value.
        setModeIndicator(fromCellId?"E":null);
    }
    /**
     * @return true if a magnetic course is set
     */
    public boolean hasCourseMagnetic()
    {
        GnssInfo gnssInfo=this.getGnssInfoMain(false);
        return gnssInfo!=null&&gnssInfo.hasCourseMagnetic();
    }
    
    /**
     * @return the courseMagnetic
     */
    public String getCourseMagnetic()
    {
        return this.getGnssInfoMain(true).getCourseMagnetic();
    }
    
    public float getCourseMagneticFloat()
    {
        if (!hasCourseMagnetic())
            return Float.NaN;
        else 
            return FennetroConstants.toFloat(getCourseMagnetic(),Float.NaN,2);
    }
    
    public float getCourseFloat()
    {
        if (!hasCourse())
            return Float.NaN;
        else 
            return FennetroConstants.toFloat(getCourse(),Float.NaN,2);
    }
    
    public String getCourseNotNull()
    {
        String course = getCourse();
        if (course == null)
            return "";
        else
            return course.trim();
    }

    public int getCourseInt()
    {
        float course=getCourseFloat();
        if (course==Float.NaN)
            return 0;
        else
            return Math.round(course);
    }
    
    /**
     * @return the course or empty string if not set
     */
    public String getCourse()
    {
        return this.getGnssInfoMain(true).get(GnssInfo.KEY_COURSE,"");
    }
    
    public boolean hasCourse()
    {
        GnssInfo gnssInfo=this.getGnssInfoMain(false);
        return gnssInfo!=null&&gnssInfo.has(GnssInfo.KEY_COURSE);
    }
    
    /**
     * Returns true in case QUALITY=CELLID, for NMEA sentences with mode indicator E, or if only a cell id is available.
     * 
     * @return
     */
    public boolean isFromCellId()
    {
        // A cell position is recognised three ways: CELLID quality, mode indicator "E", or a
        // cellid value with no lat/lon at all.
        if (this.getQuality()==GnssInfoKeys.FixQuality.CELLID)
            return true;
        else
        {
            String mode=this.getModeIndicator();
            if (mode!=null&&mode.equals("E"))
                return true;
            else
                return hasOnlyCellId();
        }
    }
    
    /**
     * Returns true in case no GPS data, but CELLID is available!
     * @return
     */
    public boolean hasOnlyCellId()
    {
        // True only when a cellid exists and there is no lat/lon.
        return this.hasCellId()&&!this.hasLatLon()?true:false;
    }
    
    /**
     * @return true if a cellid value is present
     */
    public boolean hasCellId()
    {

        return this.getValue("cellid")!=null;
    }
    
    
    
    /**
     * Returns true in case we have lat/lon which does not come from a cell id.
     * 
     * @return
     */
    public boolean hasLatLonFromGps()
    {
        // Cell-derived positions never count as GPS positions, even when lat/lon are set.
        if (this.isFromCellId())
            return false;
        else
            return hasLatLon();
    }


    public boolean hasPreciseLatLon()
    {
        return this.isValid()&&this.hasLatLonFromGps()&&this.hasLatLonNotNull();
    }

    public boolean hasLat()
    {
        // Any Throwable from the lookup is reported as "no latitude" rather than propagated.
        try 
        {
            return this.getGnssInfoMain().hasLat();
        }
        catch (Throwable e)
        {
            return false;
        }
    }
    
    public boolean hasLon()
    {
        try 
        {
            return this.getGnssInfoMain().hasLon();
        }
        catch (Throwable e)
        {
            return false;
        }
    }
    
    public boolean hasLatLon()
    {
        return hasLat()&&hasLon();
    }

    public boolean hasLatLonNotNull()
    {
        if (!hasLatLon())
            return false;

        double lat=this.getLatitudeDecimal();
        double lon=this.getLongitudeDecimal();
        
        // A position with both lat and lon within 1e-7 of zero counts as "null"; (0.00000005, 0)
        // gives false, while (0, 10) gives true.
        return !(lat<0.0000001 && lat> -0.0000001 && lon<0.0000001 &&lon> -0.0000001);
    }
    
    public boolean hasTimestamp()
    {
        String ts=this.getInfo("ts","");
        return (ts != null && ts.length()>0) ? true : false;
    }
    
    /**
     * @return String containing Isostring of UTC Timestamp
     */
    public String getTimestampUtcIsoStr()
    {
        // Reads the ts value directly from the std section; a missing or null value gives "",
        // never null.
        GpsDataAttribValue attribValue=this.getStd(true).getDirect("ts");
        if (attribValue==null || attribValue.isNull())
            return "";
        else
            return attribValue.asString();
    }
    
    public void setTimestampUtcIsoStr(String utcTimestamp)
    {
        // Null or empty removes the ts entry instead of storing an empty value.
        if (utcTimestamp==null||utcTimestamp.length()==0)
        {
            removeTrailingInfo("ts"); 
        }
        else
            this.addTrailingInfo("ts", utcTimestamp);
    }
   
    public Calendar getTimestampCal()
    {
        // A timestamp that cannot be parsed is overwritten in place with the current time, so this
        // getter can change the object; it only throws if even the fresh timestamp fails to parse.
        String isoStr=this.getTimestampUtcIsoStr();
        
        Calendar cal = IsoDateParser.getCalendar(isoStr);
        
        if (cal !=null)
            return cal;
    
        log.warn("Ignoring invalid timestamp "+isoStr);
        
        setCurrentTimestamp(true);
        cal = IsoDateParser.getCalendar(this.getTimestampUtcIsoStr());
        
        if (cal == null)
        {
            throw new IllegalArgumentException("GpsData.getTimestampCal: Unexpected cal = null)");
        }

        return cal;
    }

    public long getTimestampMillis()
    {
        return getTimestampCal().getTimeInMillis();
    }

    public long getTimestampMillisIfAny()
    {
        // Returns 0 only when no timestamp is present; an invalid timestamp still goes through
        // getTimestampCal and is replaced by the current time.
        if (!this.hasTimestamp())
            return 0;
        return getTimestampMillis();
    }

    public String setTimestamp(String utcTimestamp, boolean always)
    {
        // When an existing timestamp is kept, that existing value is returned instead of the
        // argument.
        if (!always && hasTimestamp())
            return getTimestampUTCIsoStrT();
        // A null or empty argument means the current UTC time.
        if (utcTimestamp==null ||utcTimestamp.length()==0)
            utcTimestamp=toTimestampUTCIsoStrT(null);
        
        setTimestampUtcIsoStr(utcTimestamp);

        return utcTimestamp;
    }
    
    public void setTimestamp(Calendar cal,boolean always)
    {
        if (!always && hasTimestamp())
            return;
         
        setTimestampUtcIsoStr(toTimestampUTCIsoStrT(cal));
    }

    
    public long getGpsTimestampMillis()
    {
        String tsGps=this.getGnssInfoMain(true).getGpsTimestamp();
        
        // Falls back to the record timestamp when the GNSS timestamp is absent or cannot be
        // parsed.
        Calendar cal = IsoDateParser.getCalendar(tsGps);
        if (cal != null)
            return cal.getTimeInMillis();
        
        return getTimestampMillis();
    }
    
    public static String toTimestampUTCIsoStrT(Calendar cal)
    {
        if (cal==null)
            return IsoDateParser.getCurrentUTCTimestampT();
        else
            return IsoDateParser.getTimestampUTCIsoStrT(cal.getTimeInMillis());
    }
    
    /**
     * Sets the timestamp to the current time.
     * 
     * @param fixReplaceExisting if false, an existing timestamp is kept
     * @return the timestamp now set
     */
    public String setCurrentTimestamp(boolean fixReplaceExisting)
    {
        return setTimestamp((String)null, fixReplaceExisting);
    }

    public String getDateNmea()
    {
        return getDateNmea(getCalendar());
    }

    public static String getDateNmea(Calendar cal)
    {
        int year = cal.get(Calendar.YEAR);
        // The year is written as two digits; 5 March 2024 gives year 24, month 03, day 05,
        // returned as "050324" (DDMMYY).
        if (year < 1970)
        {
            year = year + 100;
        }
        year = year - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String yearStr = "" + year;
        String monthStr = "" + month;
        String dayStr = "" + day;

        if (yearStr.length() == 1)
        {
            yearStr = "0" + yearStr;
        }

        if (monthStr.length() == 1)
        {
            monthStr = "0" + monthStr;
        }

        if (dayStr.length() == 1)
        {
            dayStr = "0" + dayStr;
        }

        return dayStr + monthStr + yearStr;

    }
    
    public String getTimeNmea()
    {
        return getTimeNmea(getCalendar(), 2);
    }

    /**
     * @param cal
     * @param decimalPlaces Maximum number of decimal places in seconds. if < 0 it is ignored!
     * 
     * @return
     */
    public static String getTimeNmea(Calendar cal, int decimalPlaces)
    {
        return getTimeNmea(cal, decimalPlaces, false);
    }

    public static String getTimeNmea(Calendar cal, int decimalPlaces,boolean includeColons)
    {
        StringBuffer nmeaTime = new StringBuffer();

        int hours = cal.get(Calendar.HOUR_OF_DAY);
        nmeaTime.append((hours < 10 ? "0" : "") + hours);
        if (includeColons)
            nmeaTime.append(":");

        int minutes = cal.get(Calendar.MINUTE);
        nmeaTime.append((minutes < 10 ? "0" : "") + minutes);
        if (includeColons)
            nmeaTime.append(":");

        int seconds = cal.get(Calendar.SECOND);
        nmeaTime.append((seconds < 10 ? "0" : "") + seconds);

        // Fractual seconds in milliseconds
        if (decimalPlaces >= 0)
        {
            nmeaTime.append(".");

            // Milliseconds are padded to three digits first; 45 ms becomes "045".
            String fractSeconds = "" + cal.get(Calendar.MILLISECOND);
            // Left-pad the milliseconds to three digits so they read as a fraction of a second
            while (fractSeconds.length() < 3)
                fractSeconds = "0" + fractSeconds;
            // With decimalPlaces 2, "045" is cut to "04", so 12:05:09.045 gives "120509.04". With
            // 0, all three digits are kept. Larger values append at most two zeros, so 5 gives
            // "04500".
            if (decimalPlaces > 0)
            {
                if (fractSeconds.length() > decimalPlaces)
                    fractSeconds = fractSeconds.substring(0, decimalPlaces);
                else if (fractSeconds.length() < decimalPlaces)
                {
                    fractSeconds = fractSeconds + "0";
                    if (fractSeconds.length() < decimalPlaces)
                    {
                        fractSeconds = fractSeconds + "0";
                    }
                }
            }

            nmeaTime.append(fractSeconds);
        }
        return nmeaTime.toString();
    }

    @Override
    public String toString()
    {
        return this.toJsonStrUsingJackson_(2, true,false,false);
    }
    
    public String getPureNmea()
    {
        StringBuilder nmeaData = new StringBuilder(160);
        nmeaData.append("$GPRMC,");

        nmeaData.append(getTimeNmea());
        nmeaData.append(",");

        nmeaData.append(this.getGnssInfoMain(true).getWarning());
        nmeaData.append(",");

        nmeaData.append(getLatitudeNmeaNotNull());
        nmeaData.append(",");

        nmeaData.append(getLatitudeNSChar());
        nmeaData.append(",");

        nmeaData.append(getLongitudeNmeaNotNull());
        nmeaData.append(",");

        nmeaData.append(getLongitudeEWChar());
        nmeaData.append(",");

        nmeaData.append(getSpeedKnNotNull());
        nmeaData.append(",");

        nmeaData.append(getCourseNotNull());
        nmeaData.append(",");

        nmeaData.append(getDateNmea());
        nmeaData.append(",");

        nmeaData.append(getMagneticVariation());
        nmeaData.append(",");

        nmeaData.append(getEwIndicator());

        // The mode indicator field, with its comma, is written only when present, so the sentence
        // has one field fewer without it.
        if (hasModeIndicator())
        {
            nmeaData.append(",");
            nmeaData.append(getModeIndicator());
        }

        String cs=this.calcChecksum(nmeaData.toString());
        // The "*checksum" suffix is appended only when a non-empty checksum is computed.
        if (cs.length()>0)
            nmeaData.append("*").append(cs);

        return nmeaData.toString();

    }
    
    public String getEnmea()
    {
        return this.makeFennetroString();
    }
        
    @Deprecated
    public Map<String, String> makeFennetroMap()
    {
        // This mutates the object by filling in a missing timestamp before the map is built.
        this.setTsToCurrentIfMissing();
        return getInfoMapCsvified();
    }
    
    public MapFennetro getMapFennetro()
    {
        return new MapFennetro(makeFennetroMap());
    }
    
    public Map<String, String> cloneFennetroMap()
    {
        return makeFennetroMap();
    }
    
    public String setTsToCurrent()
    {
        String tsCurrStr=IsoDateParser.getCurrentUTCTimestampT();
        this.putInfo("ts", tsCurrStr);
        return tsCurrStr;
    }
    
    /**
     * 
     * @return true when timestamp has been updated.
     */
    public boolean setTsToCurrentIfMissing()
    {
        return setTsToCurrentIfMissing(true);
    }
    
    /**
     * 
     * @param logWarning log a warning when the timestamp is fixed
     * @return  true when timestamp has been updated.
     */
    public boolean setTsToCurrentIfMissing(boolean logWarning)
    {
        String ts=this.get(toStdPathId("ts"),(String)null);
        // A timestamp on 1970-01-01 is treated as missing, the same as null or empty.
        if (ts == null || ts.length() == 0 || ts.startsWith("1970-01-01"))
        {
            if (logWarning)
            {
                log.warn("Missing Timestamp '"+ts+"', fixed to current time");
            }
            setTsToCurrent();
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Renamed to hasPoiUniqueIdValid().
     * 
     * @return
     */
    @Deprecated
    public boolean isPoi()
    {
        return hasPoiUniqueIdValid();
    }

    public boolean hasPoiUniqueIdValid()
    {
        String str = this.getInfo("poiUniqueId",(String)null);
        return (str != null && str.length() > 0) ? true : false;
    }
    
    
    public boolean isTelematicsVariant()
    {
        String poiUniqueId = getPoiUniqueId();   
        // A missing POI unique id counts as the telematics variant.
        return poiUniqueId == null || poiUniqueId.startsWith("global/gp_telematic");
    }


    public String toTrackType()
    {
        // Telematics returns VALUE_TRACKTYPE_TELEMATICS, which is null; every other POI type gives
        // "p".
        if (isTelematicsVariant())
            return VALUE_TRACKTYPE_TELEMATICS;
        else
            return "p";
    }

    private String putPoi(String key,String value)
    {
        // A null or empty key stores nothing and returns null; a null value is stored as "".
        if (key == null || key.length() == 0)
        {
            return null;
        }
        if (value == null)
        {
            value = "";
        }

        // Keys with "@" or a "/" are paths and go through putLegacy; the return value is the csv
        // form of what putLegacy returns. Plain keys go into the POI section and return the stored
        // value.
        if (key.startsWith("@") || key.indexOf("/") != -1)
        {
            GpsDataAttribValue aso = this.putLegacy(key, new GpsDataTrivialValue(value));
            if (aso != null)
                return aso.toCsvValue();
            else
                return null;
        }
        
        this.getPoi(true).putDirect(key, new GpsDataTrivialValue(value));

        return value;
    }

    public String setPoiPrimaryKeyValue(String primaryKeyValue,PoiConfig poiConfig)
    {
        return putPoi(this.getPoiPrimaryKeyName(poiConfig),primaryKeyValue);
    }

    public String getPoiPrimaryKeyValue(PoiConfig poiConfig)
    {
        return this.getPoiObjectId(null,poiConfig);
    }
    /**
     * Also supports external objectId.
     * 
     * @param defaultValue
     * @param poiConfig
     * @return
     */
    public String getPoiObjectId(String defaultValue, PoiConfig poiConfig)
    {
        String primaryKey=this.getPoiPrimaryKeyName(poiConfig);

        if (primaryKey != null)
            return this.getPoiValue(primaryKey,defaultValue);

        return defaultValue;
    }
    /**
     * Also supports external objectId. In contrast to getPoiObjectId, this method returns defaultValue if the
     * object id key is "guid" or cannot be determined.
     * 
     * @param defaultValue
     * @param poiConfig
     * @return
     */
    public String getPoiObjectIdNotGuid(String defaultValue, PoiConfig poiConfig)
    {
        String primaryKey;
        // With a config, the key name comes from the config's object id key, not from the POI key.
        if (poiConfig != null)
            primaryKey=poiConfig.getObjectIdKeyName(false);
        else
            primaryKey=this.getPoiPrimaryKeyName(poiConfig);     

        // A guid key or an unknown key yields defaultValue, never the guid itself.
        if ("guid".equals(primaryKey) || primaryKey == null)
            return defaultValue;
        else
            return this.getPoiValue(primaryKey,defaultValue);
    }


    public String getPoiPrimaryKeyName(PoiConfig poiConfig)
    {
        PoiKey poiKey=this.getPoiKey();
        if (poiKey==null)
            return null;

        String primaryKey=poiKey.getPoiPrimaryKeyName();
        // The name from the POI key wins; the config's input id is used only when that name is
        // null or empty.
        if ((primaryKey == null || primaryKey.length()==0) && poiConfig!=null)
            primaryKey=poiConfig.getPrimaryKeyInputId(true);

        return primaryKey;
    }

    /**
     * Returns the value of the POI primary key attribute, defValue if it has no value, or null if there is no POI key.
     * @return 
     */
    public String getPoiPrimaryKeyValue(String defValue,PoiConfig poiConfig)
    {  
        PoiKey poiKey=this.getPoiKey();
        // Returns null with no POI key at all, which callers can tell apart from defValue.
        if (poiKey==null)
            return null;

        String key=poiKey.getPoiPrimaryKeyName();
        if ((key == null || key.length()==0) && poiConfig!=null)
            key=poiConfig.getPrimaryKeyInputId(true);

        String primaryKey=null;

        if (key != null && key.length() > 0)
            primaryKey=this.getPoiValue(key,(String)null);

        if (primaryKey!=null)
            return primaryKey;

        return defValue;
    }

    public String getPoiUniqueId()
    {
        return getPoiUniqueId(null);
    }


    public PoiKey getPoiKey(PoiConfig poiConfig)
    {
        // getPoiUniqueId() is relied on to fill poiKeyCached as a side effect; the key is created
        // once and then shared by every caller.
        if (this.poiKeyCached==null) //getPoiUniqueId() creates the cached key
        {
            this.getPoiUniqueId();
        }
        // This mutates the cached key, so the input id from the first non-null poiConfig sticks
        // for all later callers; an input id that is already set is never replaced.
        if (this.poiKeyCached.getInputIdRaw()==null && poiConfig!=null)
            this.poiKeyCached.setInputId(poiConfig.getPrimaryKeyInputId(true));

        return this.poiKeyCached;
    }
    public PoiKey getPoiKey()
    {
        if (this.poiKeyCached==null) //getPoiUniqueId() creates the cached key
        {
            this.getPoiUniqueId();
        }
        return this.poiKeyCached;
    }

    public void addPoiAttribs(PropertyPair[] propertyPairArr)
    {
        for (PropertyPair pair:propertyPairArr) 
        {
            this.addPoiAttrib(pair);
        }
    }
}
