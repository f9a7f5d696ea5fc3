/*
 * Holds one geometry as an ordered list of GpsData points, together with descriptive fields and a
 * free-form string attribute collection. It converts the geometry to and from KML coordinate
 * strings, CSV and PropertyCollection form. The KML string is never stored: setKmlStr parses it
 * into GpsData entries, and getKmlStr rebuilds it from the current points on every call. Attribute
 * access is serialized on one lock object and point-list access on a second one, so the two never
 * block each other. The geometry type is left to subclasses, and several methods here call
 * getGeometryType, so a bare instance cannot be serialized, compared or printed.
 */
package net.fennetro.gis;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.util.GpsData;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryBase implements I_Geometry {

    /**
     * Geometry type names; this class itself returns none of them.
     */
    public static final String GEOMETRY_TYPE_POINT = "POINT";
    public static final String GEOMETRY_TYPE_RECTANGLE = "RECTANGLE";
    public static final String GEOMETRY_TYPE_SQUARE = "SQUARE";
    public static final String GEOMETRY_TYPE_AREA = "AREA";
    public static final String GEOMETRY_TYPE_CIRCLE = "CIRCLE";
    public static final String GEOMETRY_TYPE_POLYGON = "POLYGON";
    public static final String GEOMETRY_TYPE_SEGMENT = "SEGMENT";
    public static final String GROUPID_GEOFENCE = "GEOFENCE";
    /**
     * Property keys used by toPropertyCollection and by the style attribute getters.
     */
    public static final String KEY_GUID = "guid";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_CREATIONTS = "creationTs";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_POIUNIQUEID = "poiUniqueId";
    public static final String KEY_GEOMETRY_TYPE = "geometryType";
    public static final String KEY_STROKE_WIDTH = "strokeWidth";
    public static final String KEY_STROKE_COLOR = "strokeColor";
    public static final String KEY_AREA_COLOR = "areaColor";
    public static final String KEY_AREA_ALPHA = "areaAlpha";
    public static final String KEY_LABEL_COLOR = "labelColor";
    public static final String KEY_ATTRIBUTES_CSV = "attributesCsv";
    public static final String KEY_GROUPID = "groupId";
    public static final String KEY_GROUPNAME = "groupName";
    public static final String KEY_KMLSTR = "kmlStr";


    
    private static Logger log = LoggerFactory.getLogger(GeometryBase.class.getName()); 

    private String guid;
    private String creationTs;
    private String name;
    private String description;
    private String poiUniqueId;

    private String groupId;
    private String groupName;
    

    /**
     * Free-form string attributes; every read and write goes through attributesPcMutex, including
     * replacing the whole collection.
     */
    private PropertyCollection attributes = new PropertyCollection();
    private Object attributesPcMutex = new Object();
    
    /**
     * Points of the geometry in order; every access goes through gpsDataMutex, and the setters may
     * replace the list object itself.
     */
    private List<GpsData> gpsDataList = new ArrayList<>();
    private Object gpsDataMutex = new Object();

    public GeometryBase() {
        
    }

    /**
     * Builds a geometry whose points come from a KML coordinate string; all other fields stay
     * null.
     */
    public GeometryBase(String kmlStr) {
        setKmlStr(kmlStr);
    }
    
    /**
     * The attribute collection is replaced by the one parsed from attributesCsv, not merged into
     * the default empty one.
     */
    public GeometryBase(String guid, 
            String creationTs, 
            String name,
            String description,
            String poiUniqueId, 
            String groupId,
            String groupName,
            String kmlStr,
            boolean active, String attributesCsv) {
        this.guid = guid;
        this.creationTs = creationTs;
        this.name = name;
        this.description = description;
        this.poiUniqueId = poiUniqueId;
        this.groupId = groupId;
        this.groupName = groupName;
        setKmlStr(kmlStr);
        attributes = PropertyCollection.parseCSVsimple(attributesCsv);
                
    }
    
    /**
     * Flattens the fields into a new collection. The attributes are nested as one CSV value under
     * KEY_ATTRIBUTES_CSV, and only when at least one exists, so an empty collection leaves that
     * key out. getGeometryType is called here, so this throws on a bare GeometryBase.
     */
    public PropertyCollection toPropertyCollection() {
        PropertyCollection pc = new PropertyCollection();
        pc.put(KEY_GUID, getGuid());
        pc.put(KEY_NAME, getName());
        pc.put(KEY_DESCRIPTION, getDescription());
        pc.put(KEY_GEOMETRY_TYPE, getGeometryType());
        pc.put(KEY_POIUNIQUEID , getPoiUniqueId());
        pc.put(KEY_GROUPID , getGroupId());
        pc.put(KEY_GROUPNAME , getGroupName());
        pc.put(KEY_KMLSTR , getKmlStr());
        synchronized(attributesPcMutex) {
            if (attributes.size()>0) pc.put(KEY_ATTRIBUTES_CSV, attributes.toCSVsimple());
        } 
        return pc;
    }
    
    public String toCsvSimple() {
        return toPropertyCollection().toCSVsimple();
    }

    /**
     * This base has no type of its own and throws, so toPropertyCollection, toCsvSimple, isSame
     * and toString all fail unless a subclass overrides this method.
     */
    @Override
    /* Has to be overwritten! */
    public String getGeometryType() {
        throw new IllegalArgumentException("GeometryBase: Implement geometryType in derived class");
    }

    /**
     * Every coordinate is reported as outside here, and an error is logged on each call.
     */
    @Override
    public boolean isInside(Coordinate c) { 
        log.error( "isInside is not implemented");
        return false;

    }
    
    /**
     * Rejects a null or empty key with false; a null value is passed on to the collection as is.
     */
    public boolean addAttribute(String key, String value) {
        if (key==null || key.length()==0) return false;
        synchronized(attributesPcMutex) {
          attributes.put(key, value);
          return true;
        }
    }

    /**
     * Unlike addAttribute, this checks the value, not the key: a null or empty value returns false
     * and leaves any earlier value for that key in place.
     */
    public boolean addAttributeIgnoreEmptyValues(String key, String value) {
        if (value==null || value.length()==0) return false;
        synchronized(attributesPcMutex) {
          attributes.put(key, value);
          return true;
        }
    }


    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored as the attribute "visible", with true as the default handed to the relaxed boolean
     * conversion.
     */
    public boolean isVisible() { return getAttribute("visible", true); }
    /**
     * Writes the text true or false through the String overload of setAttribute.
     */
    public void setVisible(boolean b) { setAttribute("visible", b); }
    
    public String getPoiUniqueId() {
        return poiUniqueId;
    }

    public void setPoiUniqueId(String poiUniqueId) {
        this.poiUniqueId = poiUniqueId;
    }
    
        
    public String getGroupId() {return groupId;}
    public void setGroupId(String s) {groupId = s;}

    public String getGroupName() {return groupName;}
    /**
     * Reads the group name as comma-separated key/value pairs and returns the value for key. A
     * null or empty group name, or a missing key, yields defaultValue.
     */
    public String getGroupNameCsvValue(String key, String defaultValue) {
        String s = getGroupName();
        if (s==null || s.length()==0) return defaultValue;
        // The group name is parsed as a simple CSV
        PropertyCollection pc = PropertyCollection.parseCSVsimple(s, ",");
        String value = pc.getValue(key);
        return value!=null ? value: defaultValue;
    }
    public void setGroupName(String s) {groupName = s;}


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreationTs() {
        return creationTs;
    }

    public void setCreationTs(String creationTs) {
        this.creationTs = creationTs;
    }
    
    /**
     * Each style value is an attribute parsed on every call by the typed getAttribute overloads,
     * with the literal shown as the fallback.
     */
    public float getStrokeWidth() { return getAttribute(KEY_STROKE_WIDTH, 4f); }
    public int getStrokeColor() { return getAttribute(KEY_STROKE_COLOR, 0xFF00AAFF); }
    public int getAreaColor() { return getAttribute(KEY_AREA_COLOR, 0xFF00AAFF); }    
    public int getAreaAlpha() { return getAttribute(KEY_AREA_ALPHA, 120); }
    public int getLabelColor() { return getAttribute(KEY_LABEL_COLOR, 0xFF000000); }


    /**
     * Serializes under the lock, so the CSV reflects one consistent state of the collection.
     */
    public String getAttributesCsv()  { 
        synchronized(attributesPcMutex) {
          return attributes.toCSVsimple();
        }
    }

    public void setAttributesCSV(String csv)  { 
        synchronized(attributesPcMutex) {
          attributes = PropertyCollection.parseCSVsimple(csv);
        }
    }

    /**
     * Keeps the given collection by reference, so later changes the caller makes through it bypass
     * attributesPcMutex.
     */
    public void setAttributes(PropertyCollection pc)  { 
        synchronized(attributesPcMutex) {
          attributes = pc;
        }
    }

    public void setAttribute(String key, String value)  { 
        synchronized(attributesPcMutex) {
          attributes.put(key, value);
        }
    }
    public String removeAttribute(String key)  { 
        synchronized(attributesPcMutex) {
          return attributes.removeStr(key);
        }
    }

    
    public void setAttribute(String key, boolean value)  { 
        setAttribute(key, ""+value);
    }
    

    public String getAttribute(String key)  { 
        synchronized(attributesPcMutex) {
          return attributes.getValue(key);
        }
    }

    public String getAttribute(String key, String defaultValue)  { 
        synchronized(attributesPcMutex) {
          return attributes.getValue(key, defaultValue);
        }
    }

    /**
     * Reads the raw string under the lock and hands the conversion, default included, to
     * FennetroConstants; the boolean and long overloads follow the same pattern.
     */
    public int getAttribute(String key, int defaultValue)  { 
        synchronized(attributesPcMutex) {
            String value = attributes.getValue(key);
            return FennetroConstants.toInteger(value, defaultValue);
        }
    }

    public boolean getAttribute(String key, boolean defValue)  { 
        synchronized(attributesPcMutex) {
            String value = attributes.getValue(key);
            return FennetroConstants.toBooleanRelaxed(value, defValue);
        }
    }

    public long getAttribute(String key, long defaultValue)  { 
        synchronized(attributesPcMutex) {
            String value = attributes.getValue(key);
            return FennetroConstants.toLong(value, defaultValue);
        }
    }

    /**
     * Unlike the int and long overloads, here the float conversion is done by PropertyCollection
     * itself.
     */
    public float getAttribute(String key, float defValue)  { 
        synchronized(attributesPcMutex) {
          return attributes.getValue(key, defValue);
        }
    }


    public void append(GpsData gps) {
       synchronized(gpsDataMutex) {        
            gpsDataList.add(gps);
        }
    }
    
    /**
     * Stores the list by reference, not a copy; a caller that keeps modifying it does so outside
     * gpsDataMutex.
     */
    public void setGpsData(List<GpsData> list) {
       synchronized(gpsDataMutex) {        
            gpsDataList = list;
        }
    }

    /**
     * Returns null for an index at or past the end instead of throwing. A negative index still
     * reaches List.get, which throws IndexOutOfBoundsException.
     */
    public GpsData getGpsData(int idx) {
        synchronized(gpsDataMutex) { 
            GpsData rc = null;
            if (idx<gpsDataList.size()) {
                  rc = gpsDataList.get(idx);
            }     
            return rc;   
        }
    }

    /**
     * Copy taken under the lock, so iterating the array needs no lock while other threads append.
     */
    public GpsData[] getGpsDataArr() {
        synchronized(gpsDataMutex) { 
            return gpsDataList.toArray(new GpsData[gpsDataList.size()]);
        }        
    }

    
    
    
    public int size() {
        synchronized(gpsDataMutex) { 
            return gpsDataList.size();
        }
    }
    
    public void clear() {
        synchronized(gpsDataMutex) { 
            gpsDataList.clear();
        }        
    }
       
    
    /**
     * Builds a fresh list under the lock, so callers get a snapshot and need not hold gpsDataMutex
     * while using it.
     */
    public List<Coordinate> getCoordinateList() {
        synchronized(gpsDataMutex) { 
            List<Coordinate> rc= new ArrayList<>();
            for (GpsData gps : gpsDataList) {
                rc.add(gps.getCoordinate());
            }        
            return rc;
        }
        
    }
    
    public Coordinate[] getCoordinateArr() {
        List<Coordinate> list = getCoordinateList();
        return list.toArray(new Coordinate[list.size()]);
    }
    
    
    public Coordinates getCoordinates() {
        return new Coordinates(getCoordinateList());
    } 
    
    /**
     * Clearing and refilling happen in one locked block, so a concurrent reader sees either the
     * old points or the full new set, never a partial list. Earlier GpsData entries are discarded,
     * not updated; each coordinate is wrapped anew by GpsData.toGpsData.
     */
    public void setCoordinates(Coordinate[] arr) {
       synchronized(gpsDataMutex) { 
            gpsDataList.clear();
            for (Coordinate coord : arr) {
                gpsDataList.add(GpsData.toGpsData(coord));
            }        
        }    
         
    }
    
    public void setCoordinates(Coordinates coords) {
        setCoordinates(coords.getCoordinateArr());
    }
    
    /**
     * Rebuilt from the current points on every call; nothing from an earlier setKmlStr is cached.
     */
    public String getKmlStr() {
        return getCoordinates().toKmlStr();
    }
    
    public void append(Coordinate coord) { 
        append(GpsData.toGpsData(coord));
    }
    
    /**
     * Null when the index is past the end, because getGpsData returns null there.
     */
    public Coordinate getCoordinate(int idx) {
        GpsData gpsData = getGpsData(idx);
        return gpsData==null ? null : gpsData.getCoordinate();
    }

    /**
     * Replaces all points with those parsed from the string, via setCoordinates(Coordinates).
     */
    public void setKmlStr(String kmlStr) {
        setCoordinates(Coordinates.parseKmlStr(kmlStr));
    }
    
    /**
     * Equal when the name, the geometry type and the point sequence all match. Guid, description,
     * group fields and attributes are not compared, and the point comparison is delegated to
     * Coordinates.isSame.
     */
    public boolean isSame(GeometryBase geom) {    

        if (geom==null) return false;
        
        if (getName().equals(geom.getName()) == false)  return false;
        if (getGeometryType().equals(geom.getGeometryType()) == false) return false;

        boolean isSame = getCoordinates().isSame(geom.getCoordinates());
        
                
        return isSame;
    }
    
    /**
     * Name and type separated by a space, e.g. "Depot POLYGON".
     */
    @Override
    public String toString() {
        return getName() + " " +getGeometryType();
    }
    
}
