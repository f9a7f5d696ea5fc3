// Stand-in for the zenviVex messaging library (not served by any registry): the lookup callback of ReplaceVariable.
package org.zenviVex.util;

/**
 * Looks up the value of a ${...} token; gets the whole text between "${" and "}".
 * Returns null to leave the token unchanged.
 */
@FunctionalInterface
public interface I_ReplaceVariable {
   String get(String key);
}
