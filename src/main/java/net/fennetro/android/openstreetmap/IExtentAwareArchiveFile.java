package net.fennetro.android.openstreetmap;

import org.osmdroid.tileprovider.modules.IArchiveFile;

/**
 * Archive file that can also report the area and zoom range it covers.
 */
public interface IExtentAwareArchiveFile extends IArchiveFile {

    /**
     *
     * @return  the extent of tiles available in this archive or NULL if unknown
     */
    Extent getExtent();
}
