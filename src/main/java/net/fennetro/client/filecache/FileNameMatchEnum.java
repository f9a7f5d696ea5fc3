/*
 * Modes for comparing a name fragment with file names in lookups.
 */
package net.fennetro.client.filecache;

public enum FileNameMatchEnum {
    EXACT,
    STARTSWITH,
    ENDSWITH,
    CONTAINS
}
