/*
 * Holds a semicolon-separated tag string and answers tag membership. get returns a boolean bean
 * that is true only when the requested tag equals one of the entries. A null tag string gives
 * false for every tag.
 */
package net.fennetro.poireplacevariable;

import java.util.Arrays;
import java.util.List;

public class PoiReplaceUserTagsBean extends PoiReplaceBean {
    
    private String userStr;
    private I_FennetroResolver fennetroResolver;
    private PoiReplaceOptions poiReplaceOptions;

    
    public PoiReplaceUserTagsBean(final String str)
    {
        this(str, null, null);
    }

    public PoiReplaceUserTagsBean(final String userStr, final I_FennetroResolver fennetroResolver)
    {
        this(userStr, fennetroResolver, null);
    }
    
    public PoiReplaceUserTagsBean(final String userStr, final I_FennetroResolver fennetroResolver, final PoiReplaceOptions poiReplaceOptions)
    {
        this.userStr = userStr;
        this.fennetroResolver = fennetroResolver;
        this.poiReplaceOptions = poiReplaceOptions;
    }
    
    
    public PoiReplaceBooleanBean get(final String tag)
    {
        if (this.userStr == null) {
            return new PoiReplaceBooleanBean(false, this.fennetroResolver, this.poiReplaceOptions, null);
        } else {
            // Matching is exact and case-sensitive, and entries are not trimmed. For example,
            // "a;bc" matches "bc" but not "b", and "a; b" does not match "b".
            final List<String> tags = Arrays.asList(this.userStr.split(";")); 
            return new PoiReplaceBooleanBean(tags.contains(tag), this.fennetroResolver, this.poiReplaceOptions, null);
        }
    }
    
    @Override
    public String asString() {
        return userStr;
    }
    
    @Override
    public String toString() {
        return asString();
    }

    @Override
    public PoiReplaceBean decayBean() { // nothing further to decay into
        return null;
    }
    
}
