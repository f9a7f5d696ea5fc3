// Stand-in for the zenviVex messaging library (not served by any registry): looks at entries read from a storage.
package org.zenviVex.util.queue;

public interface I_EntryFilter {
   /** @return the entry to keep (possibly another one), or null to drop it */
   I_Entry intercept(I_Entry entry, I_Storage storage);
}
