/*
 * Wraps a single string and offers chainable string operations for the replacement language. The
 * string operations modify the held value in place and return this same bean, so
 * trim().toUpperCase() changes one shared value. Conversions such as toDecimal, toIntegral,
 * toBool, toTimestamp, length, includes and split return new beans built from the current value.
 * The string operations leave a null value unchanged.
 */
package net.fennetro.poireplacevariable;

import java.util.Calendar;
import java.util.regex.Pattern;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

public class PoiReplaceStringBean extends PoiReplaceBean {
    
    private String userStr;
    private I_FennetroResolver fennetroResolver;
    private PoiReplaceOptions poiReplaceOptions;
    private PoiAttribConfig poiAttribConfig;
    
    
    public PoiReplaceStringBean(final String str)
    {
        this(str, null, null);
    }
    public PoiReplaceStringBean(final String userStr, final I_FennetroResolver fennetroResolver)
    {
        this(userStr, fennetroResolver, null);
    }
    /**
     * This constructor leaves poiAttribConfig null. Only the four-argument constructor sets it,
     * and it is passed on to the boolean and list beans created later.
     */
    public PoiReplaceStringBean(final String userStr, final I_FennetroResolver fennetroResolver, final PoiReplaceOptions poiReplaceOptions)
    {
        this.userStr = userStr;
        this.fennetroResolver = fennetroResolver;
        this.poiReplaceOptions = poiReplaceOptions;
    }
    public PoiReplaceStringBean(final String userStr, final I_FennetroResolver fennetroResolver, final PoiReplaceOptions poiReplaceOptions, final PoiAttribConfig poiAttribConfig)
    {
        this.userStr = userStr;
        this.fennetroResolver = fennetroResolver;
        this.poiReplaceOptions = poiReplaceOptions;
        this.poiAttribConfig = poiAttribConfig;
    }

    
    @Override
    public PoiReplaceNumericBean toDecimal()
    {
        // toDecimal and toIntegral differ only in the third argument passed to
        // PoiReplaceNumericBean.
        return new PoiReplaceNumericBean(this.fennetroResolver, this.asString(), -1, this.poiReplaceOptions);
    }
    public PoiReplaceBooleanBean toBool()
    {
        final boolean value = FennetroConstants.toBooleanRelaxed(this.asString(), false);
        return new PoiReplaceBooleanBean(value, this.fennetroResolver, this.poiReplaceOptions, this.poiAttribConfig);
    }
    public PoiReplaceNumericBean toIntegral()
    {
        return new PoiReplaceNumericBean(this.fennetroResolver, this.asString(), 0, this.poiReplaceOptions);
    }
    public PoiReplaceDateBean toTimestamp()
    {
        // The current value is parsed as an ISO date into a Calendar, which is then wrapped as a
        // date bean.
        final Calendar calendar = IsoDateParser.parseCalendar(this.asString());
        return new PoiReplaceDateBean(calendar, this.fennetroResolver, true, true, this.poiReplaceOptions);
    }
    
    /*
     * Native Stringfunktionen
     */
    
    public PoiReplaceStringBean toLowerCase()
    {
        if (this.userStr != null) {
            this.userStr = this.userStr.toLowerCase();
        }
        return this;
    }
    public PoiReplaceStringBean toUpperCase()
    {
        if (this.userStr != null) {
            this.userStr = this.userStr.toUpperCase();
        }
        return this;
    }
    
    /*
     * Extension
     */

    public PoiReplaceStringBean substring(int from, int to) 
    {
        if (this.userStr == null) {
            return this;
        }
        // Bounds are clamped to the string and swapped if reversed, so no index exception occurs.
        // For example, "Hello" with (-2, 10) becomes (0, 5) and gives "Hello", while (4, 1) is
        // swapped to (1, 4) and gives "ell".
        if (from < 0) from = 0; // negative start kappen
        if (to < 0) to = 0;
        if (from > this.userStr.length()) from = this.userStr.length(); // start nur bis ende
        if (to > this.userStr.length()) to = this.userStr.length();
        if (to < from) {  // tauschen falls vertauscht
            int temp = from;
            from = to;
            to = temp;
        }
        this.userStr = this.userStr.substring(from, to);
        return this;
    }
    
    public PoiReplaceStringBean substring(int from) 
    {
        if (this.userStr == null) {
            return this;
        }
        // Keeps the rest of the string using the same clamping, e.g. "Hello" with 7 gives "".
        return this.substring(from, this.userStr.length());
    }
    
    public PoiReplaceBooleanBean includes(final String needle)
    {
        boolean result;
        // An empty needle gives false, whereas String.contains would return true for "".
        if (this.userStr == null || (this.userStr.length() <= 0 || needle == null || needle.length() <= 0)) {
            result = false;
        } else {
            result = (this.userStr.indexOf(needle) >= 0);
        }
        return new PoiReplaceBooleanBean(result, this.fennetroResolver, this.poiReplaceOptions, this.poiAttribConfig);
    }
    
    public PoiReplaceStringBean extractBefore(final String needle)
    {
        // Only the first occurrence counts, e.g. "a=b=c" gives "a". Blank values, and values
        // without the needle, are left unchanged.
        if (this.userStr != null && this.userStr.trim().length() != 0) {
            if (needle != null && needle.length() != 0) {
                int pos = this.userStr.indexOf(needle);
                if (pos >= 0) {
                    this.userStr = this.userStr.substring(0, pos);
                } 
            }
        }
        return this;
    }
    
    public PoiReplaceStringBean extractAfter(final String needle)
    {
        if (this.userStr != null && this.userStr.trim().length() != 0) {
            if (needle != null && needle.length() != 0) {
                int pos = this.userStr.indexOf(needle);
                if (pos >= 0) {
                    // Cuts after the first occurrence of the needle, e.g. "a=b=c" gives "b=c".
                    this.userStr = this.userStr.substring(pos + needle.length());
                }
            }
        }
        return this;
    }
    
    public PoiReplaceStringBean replaceEmpty(final String replacement)
    {
        // A value containing only whitespace counts as empty here. replaceIfFilled applies the
        // opposite test.
        if (this.userStr == null || this.userStr.trim().length() == 0) {
            this.userStr = replacement;
        }
        return this;
    }
    
    public PoiReplaceStringBean replaceIfFilled(final String replacement)
    {
        if (this.userStr != null && this.userStr.trim().length() != 0) {
            this.userStr = replacement;
        }
        return this;
    }
    
    public PoiReplaceNumericBean length()
    {
        int value = this.userStr == null ? 0 : this.userStr.length();
        return new PoiReplaceNumericBean(this.fennetroResolver, value, 0, this.poiReplaceOptions);
    }
    
    public PoiReplaceStringBean replaceFirst(final String regex, final String replacement)
    {
        return this.replaceFirst(regex, replacement, false);
    }
    public PoiReplaceStringBean replaceFirst(final String regex, final String replacement, final boolean dontForceRegex)
    {
        // The pattern is a Java regular expression only when dontForceRegex is set, otherwise it is
        // taken literally. In the replacement, "$" and
        // "\" follow Matcher rules.
        if (this.userStr != null) {
            if (regex != null) {
                if (dontForceRegex) {
                    this.userStr = this.userStr.replaceFirst(regex, replacement);
                } else {
                    // The pattern is quoted, so "a.b" with replaceFirst(".", "-") gives "a-b" and
                    // not "-.b".
                    this.userStr = this.userStr.replaceFirst(Pattern.quote(regex), replacement);  // regex wird hier escaped
                }
            }
        }
        return this;
    }
    public PoiReplaceStringBean replaceAll(final String regex, final String replacement)
    {
        return this.replaceAll(regex, replacement, false);
    }
    public PoiReplaceStringBean replaceAll(final String regex, final String replacement, final boolean dontForceRegex)
    {
        if (this.userStr == null) {
            return this;
        }
        // A null pattern leaves the value unchanged.
        if (regex != null) {
            if (dontForceRegex) {
                this.userStr = this.userStr.replaceAll(regex, replacement);
            } else {
                this.userStr = this.userStr.replaceAll(Pattern.quote(regex), replacement);  // regex wird hier escaped
            }
        }
        return this;
    }
    public PoiReplaceListBean split(String separator)
    {
        // A null or empty separator defaults to ";".
        if (separator == null || separator.length() == 0) {
            separator = ";";
        }
        if (this.userStr == null || this.userStr.length() == 0) {
            return new PoiReplaceListBean(this.fennetroResolver, this.poiAttribConfig, this.userStr, this.poiReplaceOptions); 
        } else {
            // For a non-empty value, a fresh options object carrying only the separator replaces
            // this bean's options. Other option settings are therefore not carried into the list
            // bean.
            final PoiReplaceOptions poiReplaceOptionsNew = new PoiReplaceOptions();
            poiReplaceOptionsNew.setSeparator(separator);
            return new PoiReplaceListBean(this.fennetroResolver, this.poiAttribConfig, this.userStr, poiReplaceOptionsNew); 
        }
    }
    public PoiReplaceStringBean trim()
    {
        if (this.userStr != null) {
            this.userStr = this.userStr.trim();
        }
        return this;
    }
    
    
    @Override
    public String asString() {
        return userStr;
    }
    
    @Override
    public String toString() {
        return asString();
    }
    
    /**
     * Returns this same bean without any change.
     */
    public PoiReplaceStringBean raw() {
        return this;
    }
    
    @Override
    public GpsDataAttribValue toAttribValue() {
    	return new GpsDataTrivialValue(this.userStr);
    }

    @Override
    public PoiReplaceBean decayBean() { // nothing further to decay into
        return null;
    }
    
}
