// Stand-in for the zenviVex messaging library (not served by any registry): turns entries into bytes for a database and back.
package org.zenviVex.util.queue;

import java.io.InputStream;

import org.zenviVex.util.ZenviVexException;

public interface I_EntryFactory {
   byte[] toBlob(I_Entry entry) throws ZenviVexException;
   I_Entry createEntry(int priority, long uniqueId, String type, boolean persistent, long sizeInBytes, InputStream blob, StorageId storageId) throws ZenviVexException;
}
