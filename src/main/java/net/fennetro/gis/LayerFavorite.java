package net.fennetro.gis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fennetro.util.GpsDataAttribFactory;

/**
 * This class stores layer favorite settings
 *
 */
public class LayerFavorite {

    private String name = "";

    /**
     * Live list: getLayers hands it out directly, so callers' changes alter this favorite and its
     * next toJson output.
     */
    private List<LayerFavoriteEntry> layers = new ArrayList<>();

    /**
     * Parse a JSON object
     *
     * @param json the json object to parse
     *
     * @return object
     */
    public static LayerFavorite parse (ObjectNode json)
    {
        LayerFavorite favorite = new LayerFavorite();
        // The "name" field is required; if it is absent, get returns null and asText throws
        // NullPointerException.
        favorite.name = json.get("name").asText ();
        JsonNode n = json.get("layers");
        // A missing or non-array "layers" value leaves the list empty instead of failing.
        if (n instanceof ArrayNode)
        {
            ArrayNode layers = (ArrayNode) n;

            for (JsonNode layer : layers)
            {
                // Non-object array elements are skipped silently. Each entry wraps the parsed node
                // itself, so entry setters edit this JSON tree.
                if (layer instanceof ObjectNode)
                    favorite.layers.add(new LayerFavoriteEntry ((ObjectNode) layer));
            }
        }

        return favorite;
    }

    /**
     * Getter method for the name, which is empty by default.
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Setter method for the name
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public List<LayerFavoriteEntry> getLayers() {
        return layers;
    }

    public void addLayer(LayerFavoriteEntry layer) {
        layers.add(layer);
    }

    /**
     * Get a favorite entry for a wmts/wms map identified by its key and its variant. Favorites are
     * unique with respect to key/value pair.
     * @param key the key, e.g. a provider guid or DWD
     * @param variant the variant, e.g. a wms layer name, or a wmts collection with style, e.g. infraRed
     * @return a favorite entry if found, otherwise null was returned.
     */
    public LayerFavoriteEntry findEntryTile (String key, String variant) {
        // Objects.equals lets a null key or variant match an entry lacking that field. If
        // duplicates exist, findAny picks one with no defined preference.
        return layers.stream()
                .filter(l -> Objects.equals(l.getKey(), key) && Objects.equals(l.getVariant(), variant))
                .findAny()
                .orElse(null);
    }

    /**
     * Get a favorite entry for a specific poi identified by its key and its poi label. Favorites are
     * unique with respect to key/value pair.
     * @param key the key, e.g. a provider guid
     * @param label the poi label
     * @return a favorite entry if found, otherwise null was returned.
     */
    public LayerFavoriteEntry findEntryPoi (String key, String label) {
        // The label is matched against the entry's attribId field, not its variant.
        return layers.stream()
                .filter(l -> Objects.equals(l.getKey(), key) && Objects.equals(l.getAttribId(), label))
                .findAny()
                .orElse(null);
    }

    /**
     * Clear all stored layer favorites
     */
    public void clearLayers() {
        layers.clear();
    }

    /**
     * Convert this object to a json representation
     * @return the object as json
     */
    public ObjectNode toJson()
    {
        ObjectNode layerFavorite = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createObjectNode();

        layerFavorite.put("name", name);

        ArrayNode layers = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createArrayNode();
        for (LayerFavoriteEntry entry : this.layers)
        {
            layers.add(entry.toJson());
        }

        layerFavorite.put("layers", layers);

        return layerFavorite;
    }

}
