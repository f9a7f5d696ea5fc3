/*
 * Reads Mapsforge map data for a tile and, when the tile is a FilteredTile, keeps only the points
 * of interest and ways whose tags pass that tile's filter. Both reading paths run their results
 * through the same filtering step.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PoiWayBundle;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.reader.MapFile;

public class FilteredMapFile extends MapFile {
	public FilteredMapFile(File file) {
		super(file);
	}
	
	/**
	 * Any other tile gets the unchanged result. Otherwise a new result is built from one bundle
	 * holding only the matching items.
	 */
	private MapReadResult filter(Tile tile, MapReadResult rs) {
		if(!(tile instanceof FilteredTile))
			return rs;
		FilteredTile ft = (FilteredTile)tile;
		List<PointOfInterest> pois = rs.pois.stream().filter(p -> ft.matchesFilter(p.tags)).collect(Collectors.toList());
		List<Way> ways = rs.ways.stream().filter(w -> ft.matchesFilter(w.tags)).collect(Collectors.toList());
		PoiWayBundle bundle = new PoiWayBundle(pois, ways);
		MapReadResult mapReadResult = new MapReadResult();
		mapReadResult.add(bundle);
		return mapReadResult;
	}
	@Override
	public MapReadResult readNamedItems(Tile tile) {
		MapReadResult rs = super.readNamedItems(tile);
		return filter(tile, rs);
	}

	@Override
	public MapReadResult readMapData(Tile tile) {
		MapReadResult rs = super.readMapData(tile);
		return filter(tile, rs);
	}
}
