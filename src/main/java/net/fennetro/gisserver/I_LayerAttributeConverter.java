/*
 * Maps a feature's attribute map to a new one; handed to OGR data stores.
 */
package net.fennetro.gisserver;

import java.util.Map;

public interface I_LayerAttributeConverter {

    Map<String,String> convertAttributes(Map<String, String> map);

}
