/*
 * Gives scripts one IoT event: the raw payload plus node box, sensor/actuator metadata and event
 * records, each wrapped as a JsPoiBean. Lookup by identifier takes two steps: getSensActMeta
 * matches poi.identifier, then getPoiBeanEvent finds the event whose
 * poi.listsync_gq_iotSensActMeta equals that metadata's guid. The value accessors and both setters
 * build on that lookup. The setters change the GpsData objects passed to the constructor, because
 * the wrappers hold the same references.
 */
package net.fennetro.js.sandboxsafe;

import java.util.List;
import java.util.stream.Collectors;

import net.fennetro.js.ExposeToJsSandbox;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

public class JsIotEventBean {

    
    private byte[] data;
    private JsPoiBean nodeBoxMeta;
    private JsPoiBean nodeBox;
    private List<JsPoiBean> sensActMeta;
    private List<JsPoiBean> nodeEvent;

    public JsIotEventBean(byte[] data,  GpsData nodeBoxMeta,  GpsData nodeBox,  List<GpsData> sensActMeta,  List<GpsData> nodeEvent) {
        super();
        this.data = data;
        this.nodeBoxMeta = new JsPoiBean(nodeBoxMeta);
        this.nodeBox = new JsPoiBean(nodeBox);
        // Both lists are streamed at once, so a null list throws NullPointerException; the wrapper
        // lists are new, but the GpsData inside them is shared.
        this.sensActMeta = sensActMeta.stream().map(s-> new JsPoiBean(s)).collect(Collectors.toList());
        this.nodeEvent = nodeEvent.stream().map(s-> new JsPoiBean(s)).collect(Collectors.toList());
    }

    @ExposeToJsSandbox
    public byte[] getData() {
        return data;
    }
    
    @ExposeToJsSandbox
    public String getDataStr() {
        // Decodes the bytes with the platform default charset.
        return new String(data);
    }

    @ExposeToJsSandbox
    public JsPoiBean getPoiBeanNodeBoxMeta() {
        return nodeBoxMeta;
    }
    
    @ExposeToJsSandbox
    public JsPoiBean gePoiBeantNodeBox() {
        return nodeBox;
    }
    
    @ExposeToJsSandbox
    public List<JsPoiBean> getPoiBeansSensActMeta() {
        return sensActMeta;
    }
    
    @ExposeToJsSandbox
    public List<JsPoiBean> getPoiBeansEvent() {
        return nodeEvent;
    }
    
    /**
     * Returns null when not found
     * 
     * @param identifier
     */
    @ExposeToJsSandbox
    public JsPoiBean getSensActMeta(String identifier) {
        // Records without a poi.identifier are skipped; if several match, findAny may return any
        // of them.
        return sensActMeta.stream().filter( s-> s.getGpsData().get(new PathId("poi.identifier")) != null && identifier.equals( s.getGpsData().get(new PathId("poi.identifier")).asString())).findAny().orElse( null);
    }

    /**
     * Returns null when not found
     * 
     * @param identifier
     */
    @ExposeToJsSandbox
    public JsPoiBean getPoiBeanEvent(String identifier) {
       JsPoiBean meta = getSensActMeta( identifier);
       if (meta == null) {
           return null;
       }
       
       String seekId = meta.getGpsData().getGuid();
       
       // An event matches when its poi.listsync_gq_iotSensActMeta value equals the metadata guid;
       // a missing link attribute excludes the event.
       return nodeEvent.stream().filter( n-> n.getGpsData().get(new PathId("poi.listsync_gq_iotSensActMeta")) != null && seekId.equals( n.getGpsData().get(new PathId("poi.listsync_gq_iotSensActMeta")).asString())).findAny().orElse( null);
    }
    
    @ExposeToJsSandbox
    public Object getValue(String identifier, String path, Object defaultValue) {
        JsPoiBean bean = getPoiBeanEvent(identifier);
        if (bean != null) {
            GpsDataAttribValue value = bean.getGpsData().get(new PathId(path));
            // Returns the raw stored object with no conversion to the default's type, unlike
            // JsPoiBean.getValue.
            if (value != null) {
                return value.toObjectRaw();
            }
        }
        return defaultValue;
    }

    @ExposeToJsSandbox
    public boolean hasValue(String identifier, String path) {
        Object object = getValue(identifier, path, null);

        if (object == null) {
            return false;
        }
        // A value whose string form is empty, such as "", counts as absent.
        return object.toString().length() > 0;

    }
    
    @ExposeToJsSandbox
    public boolean setValue(String identifier, String path, Object value) {
        // Returns false without writing when no event record matches identifier; otherwise the
        // factory-built value replaces whatever was stored at path.
        JsPoiBean bean = getPoiBeanEvent(identifier);
        if (bean == null) {
            return false;
        }
        GpsDataAttribValue newPoiValue = GpsDataAttribFactory.getInstance().toValue(path, value);
        bean.getGpsData().put(new PathId(path), newPoiValue);
        return true;
    }
    
    /**
     * value is poi.value of event
     * @param identifier
     * @param value
     */
    @ExposeToJsSandbox
    public boolean setValue(String identifier, Object value) {
        JsPoiBean bean = getPoiBeanEvent(identifier);
        if (bean == null) {
            return false;
        }
      
        // Stores value unconverted as a trivial value under poi.value, unlike the path overload,
        // which goes through the factory.
        bean.getGpsData().put(new PathId("poi.value"), new GpsDataTrivialValue(value));
        return true;
    }
}
