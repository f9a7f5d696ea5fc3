/*
 * Gives scripts a read-only view of cached file details. Each getter passes straight through to
 * the wrapped FileDetails, which must be non-null.
 */
package net.fennetro.android.js;

import net.fennetro.client.filecache.FileDetails;

public class JsFileDetailsBean
{
    private FileDetails fileDetails;

    public JsFileDetailsBean(FileDetails fileDetails)
    {
        this.fileDetails = fileDetails;
    }

    // -- Properties ----------------------------------------

    public String getAbsoluteFileName()
    {
        return fileDetails.getAbsoluteFileName();
    }

    public byte[] getContent()
    {
        return fileDetails.getContent();
    }

    public String getContentStr()
    {
        return fileDetails.getContentStr();
    }
}
