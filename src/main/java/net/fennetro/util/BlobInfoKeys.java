/*
 * Constants naming the fields and status values of a blob info entry, plus three integer attribute
 * configurations whose ids double as field keys; FORMATTERS finds a configuration from its key
 * string.
 */
package net.fennetro.util;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;

public interface BlobInfoKeys
{
    /**
     * A zero-length array has no elements to change, so one shared instance serves wherever empty
     * content is needed.
     */
    byte[] EMPTY_BYTES = new byte[0];

    String CLAZZNAME = "BlobInfo";

    String KEY_GUID = "guid";
    String KEY_TYPE = "type";
    String KEY_MIMETYPE = "mimeType";
    String KEY_BASE64 = "base64";
    String KEY_DATA = "data";
    String KEY_CREATION_TIMESTAMP = "ts";
    String KEY_GUID_PARENT = "guidParent";
    String KEY_POIINPUTID = "poiInputId";
    String KEY_STATUS = "status";
    String KEY_LABEL = "l";
    String KEY_FLAG = "f";
    String KEY_TYPECOUNTER = "typeCounter";
    //Blob Stuff
    String STATUS_SENT = "sent";
    String STATUS_SERVERACK = "serverAck";
    String KEY_URL = "url";
    PoiAttribConfig KEY_WIDTH__ = PoiAttribConfigFactory.createPoiAttribConfigInt("width", 0, Integer.MAX_VALUE, 0);
    /**
     * Taking the key from the configuration's id keeps the key string and the configuration in
     * step.
     */
    String KEY_WIDTH = KEY_WIDTH__.getId();
    PoiAttribConfig KEY_HEIGHT__ = PoiAttribConfigFactory.createPoiAttribConfigInt("height", 0, Integer.MAX_VALUE, 0);
    String KEY_HEIGHT = KEY_HEIGHT__.getId();
    PoiAttribConfig KEY_DURATIONSEC__ = PoiAttribConfigFactory.createPoiAttribConfigInt("durationSec", 0, Integer.MAX_VALUE, 0);
    String KEY_DURATIONSEC = KEY_DURATIONSEC__.getId();
    /**
     * Filled by an instance initializer of an anonymous HashMap subclass; the configurations are
     * declared above, so none is null when put.
     */
    Map<String, PoiAttribConfig> FORMATTERS = new HashMap<String, PoiAttribConfig>() {
        {
            put(KEY_WIDTH__.getId(), KEY_WIDTH__);
            put(KEY_HEIGHT__.getId(), KEY_HEIGHT__);
            put(KEY_DURATIONSEC__.getId(), KEY_DURATIONSEC__);
        }
    };
}
