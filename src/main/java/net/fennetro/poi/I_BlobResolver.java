/*
 * Declares a synchronous fill of a BlobInfo that reports its outcome as a boolean.
 */
package net.fennetro.poi;

import net.fennetro.util.BlobInfo;

public interface I_BlobResolver {

	public boolean fillBlobInfoSync(BlobInfo blobInfo);
}
