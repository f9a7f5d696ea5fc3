/*
 * Presents a contact blob to scripts by building a ContactInfo from the BlobInfo at construction
 * and reading named fields from it. The fixed getters map to field keys such as "given" and "tel",
 * while the generic getters read any key and turn the stored text into numbers or booleans. Where
 * a field is missing, the caller's default is returned, or is passed along in text form to the
 * conversion.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.util.BlobInfo;
import net.fennetro.util.ContactInfo;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;

public class JsVcardInfo extends JsBlobInfo
{
    private ContactInfo contactInfo;

    public JsVcardInfo(BlobInfo blobInfo)
    {
        super(blobInfo);
        // The parent keeps the blob as well; this object reads every field through its own
        // ContactInfo.
        contactInfo = new ContactInfo(blobInfo);
    }

    public ContactInfo.Gender getGender()
    {
        return contactInfo.getGender();
    }

    @JavascriptInterface
    @JSFunction
    public String getFirstName(String def) // PREDEFINED
    {
        // First and last name come from the "given" and "family" fields of the contact.
        return contactInfo.get("given", def);
    }

    @JavascriptInterface
    @JSFunction
    public String getLastName(String def) // PREDEFINED
    {
        return contactInfo.get("family", def);
    }

    @JavascriptInterface
    @JSFunction
    public String getEmail(String def) // PREDEFINED
    {
        return contactInfo.get("email", def);
    }

    @JavascriptInterface
    @JSFunction
    public String getPhoneNumber(String def) // PREDEFINED
    {
        return contactInfo.get("tel", def);
    }

    @JavascriptInterface
    @JSFunction
    public Object getValue(String key, Object def)
    {
        if (contactInfo == null)
            return null;

        // Looks up with a null default so that a missing field can be detected and replaced by
        // def, which here may be any object, unlike in getString.
        String res = contactInfo.get(key, null);
        if (res == null)
            return def;
        return res;
    }

    @JavascriptInterface
    @JSFunction
    public String getString(String key, String def)
    {
        if (contactInfo == null)
            return def;
        return contactInfo.get(key, def);
    }

    @JavascriptInterface
    @JSFunction
    public double getNumber(String key, double def, int fractionalDigits)
    {
        if (contactInfo == null)
            return def;
        // The default is turned into text, e.g. 2.5 becomes "2.5", so a missing field converts
        // back to def; fractionalDigits is handed on to the conversion.
        String numString = getString(key, "" + def);
        return FennetroConstants.toDouble(numString, def, fractionalDigits);
    }

    @JavascriptInterface
    @JSFunction
    public double getNumber(String key, double def)
    {
        if (contactInfo == null)
            return def;
        String numString = getString(key, "" + def);
        return FennetroConstants.toDouble(numString, def);
    }

    @JavascriptInterface
    @JSFunction
    public boolean getBoolean(String key, boolean def)
    {
        if (contactInfo == null)
            return def;
        // Same pattern for booleans: a missing field yields "true" or "false" and parses back to
        // def.
        String boolString = getString(key, "" + def);
        return FennetroConstants.toBooleanRelaxed(boolString, def);
    }

    @JavascriptInterface
    @JSFunction
    public String getHumanReadableLabel(String ignoreMe)
    {
        if (contactInfo == null)
            return "";
        return contactInfo.getHumanReadable();
    }

    @Override
    public String toString()
    {
        if (contactInfo == null)
            return "";
        return contactInfo.toString();
    }
}
