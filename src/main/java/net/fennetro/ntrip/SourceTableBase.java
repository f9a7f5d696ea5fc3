/*
 * Turns one source-table line into its record by the STR, CAS or NET prefix after front-trimming.
 */
package net.fennetro.ntrip;

import net.fennetro.util.FennetroConstants;

public class SourceTableBase {

    /**
     * Returns null for null, empty or unknown lines.
     */
    public static SourceTableBase parseLine(String line) {
        if (line == null || line.length() == 0)
            return null;
        line = FennetroConstants.trimFront(line);
        if (line.startsWith("STR")) return SourceTableSTR.parse(line);
        if (line.startsWith("CAS")) return SourceTableCAS.parse(line);
        if (line.startsWith("NET")) return SourceTableNET.parse(line);
        return null;
    }
    
}
