package net.fennetro.gis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.JacksonUtils;

/**
 * This class holds the favorites of a user per area. Favorites are group per area, added by the
 * user. A favorite for an area is either a wmts/wms map, or a filter setting for the Pois.
 *
 */
public class LayerFavorites {

    /**
     * One LayerFavorite per area, in input order. getFavorites exposes this list itself.
     */
    private final List<LayerFavorite> favorites = new ArrayList<> ();

    public static LayerFavorites parseJson (String json) throws IOException
    {
        // Any IOException from parsing is passed on to the caller.
        ArrayNode layerFavoritesJson = JacksonUtils.parseJson (ArrayNode.class, json);
        return parseJson (layerFavoritesJson);
    }

    /**
     * Parse a JSON array
     *
     * @param json the json array to parse
     *
     * @return all layer favorite entries
     */
    public static LayerFavorites parseJson (JsonNode json)
    {
        LayerFavorites layerFavorites = new LayerFavorites ();
        for (JsonNode area : json)
        {
            // Every array element must be a JSON object; any other element makes this cast throw
            // ClassCastException.
            layerFavorites.favorites.add (LayerFavorite.parse ((ObjectNode) area));
        }
        return layerFavorites;
    }

    /**
     * Get all layers favorites
     *
     * @return all layers favorites
     */
    public List<LayerFavorite> getFavorites()
    {
        return favorites;
    }

    /**
     * Remove a layer favorite for a specific area
     * @param favorite the favorite to remove
     */
    public void remove (LayerFavorite favorite)
    {
        // LayerFavorite does not override equals, so only this exact instance is removed.
        favorites.remove (favorite);
    }

    /**
     * Convert the layer favorites to a json string
     * @return the json string, or null if serialization failed
     */
    public String toJsonStr()
    {
        ArrayNode result = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createArrayNode();
        for (LayerFavorite favoritePerArea : favorites)
        {
            result.add(favoritePerArea.toJson());
        }

        // Any Throwable during serialization is printed and turned into a null return, so callers
        // must handle null.
        try
        {
            return GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.writeValueAsString (result);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
