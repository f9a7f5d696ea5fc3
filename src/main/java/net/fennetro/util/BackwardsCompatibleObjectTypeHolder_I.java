/*
 * Implemented by holders that can rename an existing object type key.
 */
package net.fennetro.util;

public interface BackwardsCompatibleObjectTypeHolder_I
{
    public void renameObjectTypeKey(String oldObjectTypeKey, String newObjectTypeKey);
}
