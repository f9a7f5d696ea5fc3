/*
 * Builds tile URLs by appending x, y and z query parameters to the base URL; styles are not
 * supported. For example, tile x=3, y=5, z=4 gives the base URL followed by "&x=3&y=5&z=4", so the
 * base URL must already carry a query string.
 */
package net.fennetro.android.openstreetmap;

import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class GoogleMapsTileSource extends OnlineTileSourceBase implements IStyledTileSource<Integer> {

    public GoogleMapsTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        int x = MapTileIndex.getX(pMapTileIndex);
        int y = MapTileIndex.getY(pMapTileIndex);
        int z = MapTileIndex.getZoom(pMapTileIndex);
        // getBaseUrl picks from the base URLs passed to the constructor, and the parameters are
        // appended in the order x, y, z.
        return getBaseUrl() + "&x=" + x + "&y=" + y + "&z=" + z;
    }

    @Override
    public Integer getStyle() {
        // No styles: getStyle always returns null, and both setters ignore their argument.
        return null;
    }

    @Override
    public void setStyle(Integer pStyle) {

    }

    @Override
    public void setStyle(String pStyle) {

    }
}
