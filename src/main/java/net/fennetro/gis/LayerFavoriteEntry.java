package net.fennetro.gis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.JacksonUtils;

/**
 * This class stores layer favorite setting for one wmts/wms map identified by its key and its variant..
 *
 */
public class LayerFavoriteEntry
{
    /**
     * Backing JSON node: every getter and setter reads or writes it directly, and toJson returns
     * it as is.
     */
    private ObjectNode entry;

    /**
     * This constructor creates a new object.
     * @param key the key, e.g. a provider guid, or "DWD".
     */
    public LayerFavoriteEntry(String key)
    {
        entry = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createObjectNode();
        setKey (key);
    }

    /**
     * This constructor uses an existing json object.
     * @param entry
     */
    public LayerFavoriteEntry(ObjectNode entry)
    {
        this.entry = entry;
    }

    private String getOrDefault (String key, String dflt)
    {
        JsonNode node = entry.get (key);
        // An absent field yields dflt, but a field holding JSON null reads back as the text
        // "null".
        return node == null ? dflt : node.asText ();
    }

    public String getAttribId ()
    {
        return getOrDefault ("attribId", null);
    }

    public void setAttribId (String attribId)
    {
        entry.put ("attribId", attribId);
    }

    public String getKey ()
    {
        return getOrDefault ("key", null);
    }

    public void setKey (String key)
    {
        entry.put ("key", key);
    }

    public String getVariant ()
    {
        return getOrDefault ("layerVariant", null);
    }

    public void setVariant (String variant)
    {
        // Removing the field instead of storing null keeps getVariant returning null afterwards.
        if (variant == null)
            entry.remove ("layerVariant");
        else
            entry.put ("layerVariant", variant);
    }

    public String getGisStyle ()
    {
        return getOrDefault ("styleName", null);
    }

    public void setGisStyle (String gisStyle)
    {
        entry.put ("styleName", gisStyle);
    }

    public float getOpacity ()
    {
        // 1.0 is the fallback handed to optDouble for an absent opacity.
        return (float) JacksonUtils.optDouble (entry, "opacity", 1.0);
    }

    public void setOpacity (float opacity)
    {
        entry.put ("opacity", opacity);
    }

    public ObjectNode toJson()
    {
        return entry;
    }

}
