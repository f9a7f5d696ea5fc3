/*
 * A Mapsforge tile that carries an optional JsonPath filter expression. The filter is tested
 * against each feature's tags, gathered into a key/value map, to decide whether the feature is
 * kept.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;

public class FilteredTile extends Tile {
    /**
     * Shared by all tiles, so every tile evaluates with the same Jackson-based JSON provider.
     */
    private static Configuration cfg = Configuration.builder()
            .jsonProvider(new JacksonJsonProvider())
            .mappingProvider(new JacksonMappingProvider())
            .build();

    private JsonPath filterExpression;

    public FilteredTile(int tileX, int tileY, byte zoomLevel, int tileSize) {
        super(tileX, tileY, zoomLevel, tileSize);
    }

    /**
     * A null or empty filter leaves no expression, so every feature matches. The filter is wrapped
     * as a filter predicate: "@.highway == 'primary'" becomes "$[?(@.highway == 'primary')]". A
     * filter that cannot be compiled throws here, not during matching.
     */
    public FilteredTile(int tileX, int tileY, byte zoomLevel, int tileSize, String filter) {
        this(tileX, tileY, zoomLevel, tileSize);
        if(filter != null && filter.length() > 0) {
            filterExpression = JsonPath.compile("$[?(" + filter + ")]");
        }
    }

    /**
     * Returns true if the given tags match this tile's filter expression
     * @param tags The tags to check
     * @return true if tags match the filter
     */
    public boolean matchesFilter(List<Tag> tags) {
        if(filterExpression == null) {
            return true;
        }

        Map<String, String> x = new HashMap<>();
        // When a key appears in several tags, the last value wins.
        tags.forEach(tag -> x.put(tag.key, tag.value));

        try {
            Object o = JsonPath.parse(x, cfg).read(filterExpression);

            if(o == null) {
                return false;
            }

            @SuppressWarnings("unchecked")
            List<Object> tagList = (List<Object>)o;
            // An empty list means the filter selected nothing, which falls through to false.
            if(tagList.size() > 0) {
                return true;
            }
        } catch(Throwable t) {
            // evaluation errors count as no match
        }

        return false;
    }
}
