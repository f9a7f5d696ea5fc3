/*
 * Holds an ordered collection of Coordinate points and an optional string-keyed attribute map,
 * each guarded by its own lock object so point and attribute operations don't block each other.
 * Points come in through the constructor, append, setCoordinates or parseKmlStr. parseKmlStr
 * splits KML coordinate text on spaces and hands each token to Coordinate.parseKmlStr. Points go
 * out as a space-separated KML string, an array snapshot, an indexed lookup or XStream JSON.
 */
package net.fennetro.gis;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JsonWriter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Coordinates {
    public static String KEY_COORDINATES = "coordinates";

    /**
     * Created lazily by appendAttribute under attributesMutex.
     */
    protected Map<String, Object> attributes;
    
    /**
     * Every read or write of coordinates synchronizes on this object; attributes use
     * attributesMutex instead.
     */
    protected Object coordinatesMutex = new Object();
    
    protected Object attributesMutex = new Object();
    
    protected Collection<Coordinate> coordinates;
    
    /**
     * The given collection is kept by reference, not copied, so changes made through the caller's
     * reference show up here; null gives a new empty ArrayList.
     */
    public Coordinates(Collection<Coordinate> coordinates) {
        if (coordinates == null)
            this.coordinates = new ArrayList<Coordinate>();
        else
            this.coordinates = coordinates;
    }
    
    public Coordinates() {
        this( (Collection<Coordinate>) new ArrayList<Coordinate>());
    }
    
    /**
     * Compares pairwise in iteration order using Coordinate.isSame, so the same points in another
     * order don't match; others must not be null. Each side is copied into an array under its own
     * lock first.
     */
    public boolean isSame(Coordinates others) {
        Coordinate[] mine = this.getCoordinateArr();
        Coordinate[] others_ = others.getCoordinateArr();
        if (mine.length != others_.length) return false;
        
        for (int i=0; i<mine.length; i++) {
            if (!mine[i].isSame(others_[i]))
                return false;
        }
        return true;
    }
    
    /**
     * Both the lazy creation and the put happen inside the lock.
     */
    public void appendAttribute(String name, Object value) {
        synchronized(this.attributesMutex) {
            if (this.attributes == null) {
                this.attributes = new HashMap<String, Object>();
            }
            this.attributes.put(name, value);
        }
    }

    /**
     * @param defaultVal The default value if the attribute is missing
     * @return Never null if defaultVal is given
     */
    public String getAttribute(String name, String defaultVal) {
        synchronized(this.attributesMutex) {
            if (this.attributes == null)
                return defaultVal;
            Object obj = this.attributes.get(name);
            String ret;
            if (obj == null || obj instanceof String)
                ret = (String)obj;
            else
                ret = obj.toString();
            if (ret == null) {
                return defaultVal;
            }
            return ret;
        }
    }
    
    public void append(Coordinate coord) {
        synchronized(this.coordinatesMutex) {
            this.coordinates.add(coord);
        }
    }
    
    /**
     * Replaces the held collection with the given list itself, so arrays taken earlier keep the
     * old contents.
     */
    public void setCoordinates(List<Coordinate> list) {
        synchronized(this.coordinatesMutex) {
            this.coordinates = list;
        }
    }

    /**
     * Each point uses Coordinate.toKmlStr(), so every entry has three values, e.g.
     * "9.12345678,47.98765432,0.0 9.55,47.98,0.0".
     */
    public String toKmlStr() {
        StringBuffer sb = new StringBuffer();
        synchronized(this.coordinatesMutex) {
            for (Coordinate coord : coordinates) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(coord.toKmlStr());
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns a new array filled under the lock, so callers can iterate it while other threads
     * append.
     */
    public Coordinate[] getCoordinateArr() {
        synchronized(this.coordinatesMutex) {
            return this.coordinates.toArray(new Coordinate[coordinates.size()]);
        }
    }
   
    /**
     * An index at or past size returns null. For a List the index goes to List.get, so a negative
     * one throws IndexOutOfBoundsException; other collections are walked in iteration order, and a
     * negative index falls through to null.
     */
    public Coordinate getCoordinate(int idx) {
        synchronized(this.coordinatesMutex) {
            if (idx < this.coordinates.size()) {
                if (this.coordinates instanceof List<?>)
                    return ((List<Coordinate>)this.coordinates).get(idx);
                else {
                    int i = 0;
                    for (Coordinate coord : this.coordinates) {
                        if (i == idx) {
                            return coord;
                        }
                        i++;
                    }
                }
            }
            return null;
        }
    }

    public int size() {
        synchronized(this.coordinatesMutex) {
            return this.coordinates.size();
        }
    }

    public void clear() {
        synchronized(this.coordinatesMutex) {
            this.coordinates.clear();
        }
    }
    
    public static Coordinates parseKmlStr(String geoKmlText) {
        List<Coordinate> list = parseKmlStrList(geoKmlText);
        return new Coordinates(list);
    }
    
    /**
     * Null or empty text returns null rather than an empty list; parseKmlStr then passes that null
     * to the constructor, which substitutes an empty ArrayList.
     */
    public static List<Coordinate> parseKmlStrList(String geoKmlText) {
        List<Coordinate> ret = new ArrayList<Coordinate>();
        if (geoKmlText == null || geoKmlText.length()==0) {
            return null;
        }
        String kmlStr = geoKmlText;
        // Both LineString tags are removed only when the text starts with the opening pair.
        if (kmlStr.startsWith("<LineString><coordinates>")) {
            kmlStr = org.zenviVex.util.ReplaceVariable.replaceAll(kmlStr, "<LineString><coordinates>", "");
            kmlStr = org.zenviVex.util.ReplaceVariable.replaceAll(kmlStr, "</coordinates></LineString>", "");
        }
        // Each space-separated token is one "lng,lat[,h]" point; tokens for which
        // Coordinate.parseKmlStr returns null are skipped.
        String[] gLngLatKs = org.zenviVex.util.ReplaceVariable.toArray(kmlStr, " ");
        for (String coordinateText : gLngLatKs) {
            Coordinate coord = Coordinate.parseKmlStr(coordinateText);
            if (coord != null) {
                ret.add(coord);
            }
        }
        return ret;
    }
    
    /**
     * JSON output via XStream.
     */
    public String toJson() {
        // Same XStream JSON setup as Coordinate.toJson but with the "coordinates" alias; the
        // points and the attribute map are written as nested fields.
        XStream xstream = new XStream(new JsonHierarchicalStreamDriver() {
          public HierarchicalStreamWriter createWriter(Writer writer) {
            return new JsonWriter(writer, JsonWriter.DROP_ROOT_MODE);
          }
        });
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.alias(KEY_COORDINATES, Coordinates.class);
        xstream.allowTypesByRegExp(new String[] {"net.fennetro.*", "org.zenviVex.*"});
        return xstream.toXML(this);  
    }
    
    /**
     * Space separated KML coordinates.
     */
    @Override
    public String toString() {
        return this.toKmlStr();
    }
    
    /**
     * Prints JSON for an empty set and for two points carrying String, Boolean and Integer
     * attributes, showing how each value type is rendered.
     */
    public static void main(String[] args) {
        Coordinates coords = new Coordinates();
        System.out.println(coords.toJson());
        
        Coordinate coord1 = new Coordinate(9.12345678, 47.987654321);
        Coordinate coord2 = new Coordinate(9.55, 47.98);
        Coordinates multiCoords = new Coordinates();
        multiCoords.append(coord1);
        multiCoords.append(coord2);
        
        multiCoords.appendAttribute("iconName", "img/polter_16.png");
        multiCoords.appendAttribute("center", Boolean.TRUE);
        multiCoords.appendAttribute("zoom", new Integer(14));

        System.out.println(multiCoords.toJson());
    }
}
