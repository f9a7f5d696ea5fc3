/*
 * Resolves a semicolon-separated list of GUIDs taken from a source attribute into display text.
 * The constructor splits the raw value, and chained calls to get, getKey and getLabel append path
 * segments to modifiersSub. asString then resolves each GUID in one of two ways: through list-item
 * labels, or by evaluating the joined path against the referenced record with PoiReplaceVariable2.
 * Records fetched through the resolver are memoized per GUID in gpsDataCache for the life of this
 * bean. The accumulated path is mutable state shared by all calls on one instance, so each chained
 * call builds on the previous ones.
 */
package net.fennetro.poireplacevariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

public class PoiReplaceQuellstammdatenBean extends PoiReplaceBean {
	
	private I_FennetroResolver resolver;
    private String[] guidsQuell;
    private List<String> modifiersSub = new ArrayList<String>();
    private Map<String, GpsData> gpsDataCache = new HashMap<String, GpsData>();
    private PoiReplaceOptions options;
    private PoiAttribConfig poiAttribConfig;
    private String poiValue;
    
    public PoiReplaceQuellstammdatenBean(final I_FennetroResolver resolver, final PoiAttribConfig poiAttribConfig, final String quellValueAttrib, final PoiReplaceOptions options) {
    	this.resolver = resolver;
    	final String[] guids = quellValueAttrib.split(";");
        // Empty entries are dropped. For example, "a;;b;" splits into "a", "", "b" (the trailing
        // empty string is already removed by split), and the filter leaves the two GUIDs "a" and
        // "b".
        this.guidsQuell = Arrays.stream(guids).filter(s -> !s.isEmpty()).toArray(String[]::new);
        this.options = options;
        this.poiAttribConfig = poiAttribConfig;
        // The unsplit original value is kept for getKey, getLabel and toAttribValue.
        this.poiValue = quellValueAttrib;
    }
	
    /**
     * Only records a path segment and returns this same bean, so a chain such as .a.b ends with
     * modifiersSub holding ["a","b"]. Nothing is resolved until asString runs.
     */
    public PoiReplaceBean get(String modifierSub)
    {
        modifiersSub.add(modifierSub);
        return this;
    }
    
    private GpsData resolveGpsDataCached(final String guid) {
        GpsData gpsData = null;
        // The code checks containsKey instead of testing get() for null, so a null returned by the
        // resolver is cached as well and is not requested again.
        if (this.gpsDataCache.containsKey(guid)) {
            gpsData = this.gpsDataCache.get(guid);
        } else {
        	gpsData = this.resolver.resolve(guid);
            this.gpsDataCache.put(guid, gpsData);
        }
        return gpsData;
    }
    
    private String resolveFromGpsData(final String guid) {
        final GpsData gpsData = resolveGpsDataCached(guid);
        String resolved = null;
        if (gpsData != null) {
            // The shared options object has convertToJavascript switched off for the nested
            // evaluation. The finally block restores the previous value, even when evaluation
            // throws.
            final boolean returnListKeysOnly = this.options.isConvertToJavascript();
            try {
                this.options.setConvertToJavascript(false);
                final PoiReplaceVariable2 poiReplaceVariable = new PoiReplaceVariable2(this.resolver, gpsData, this.options);
                final StringBuilder sb = new StringBuilder();
                // The segments are joined with dots, e.g. ["address","city"] becomes
                // "address.city", and that path is evaluated on the referenced record.
                for (final String modifierSub : modifiersSub) {
                    if (sb.length() > 0) {
                        sb.append(".");
                    }
                    sb.append(modifierSub);
                }
                resolved = poiReplaceVariable.get(sb.toString());
            } finally {
                this.options.setConvertToJavascript(returnListKeysOnly);
            }
        }
        return resolved;
    }
    
    private String resolveFromListsync(final String guid, final boolean forceLabel) {
        String resolved = null;
        // When options return list keys by default and no label is forced, both lookups are
        // skipped and the GUID itself is returned.
        if (!this.options.isReturnListKeysByDefault() || forceLabel) {
        	final String companyToken = this.resolver.getAccountLogin() != null ? this.resolver.getAccountLogin().getCompanyToken() : null;
            if (this.poiAttribConfig != null) {
                final PoiListItemManager poiListItemManager = this.poiAttribConfig.getPoiListItemManagerCached(companyToken);
                if (poiListItemManager != null) {
                    final String listname = null;
                    resolved = poiListItemManager.getLabelDisplayed(guid, listname, this.poiAttribConfig.getListDisplayMode(),
                    		this.poiAttribConfig.isListMultiSelect());
                }
            }
            // If the list manager gives no label, or only an empty one, the record's configured
            // menu label template is used instead, evaluated for "ui.android".
            if (resolved == null || resolved.isEmpty()) {
                final GpsData gpsData = resolveGpsDataCached(guid);
                if (gpsData != null) {
                    final PoiConfig poiConfig = this.resolver.getPoiConfigManager().getPoiConfig(gpsData.getPoiUniqueId());
                    if (poiConfig != null) {
                        resolved = poiConfig.getInstanceMenuLabelTemplate2(gpsData, this.resolver, "ui.android");
                    }
                }
            }
        }
        // A GUID that cannot be resolved falls back to its raw value, so the key is still shown.
        if (resolved == null) {
            resolved = guid;
        }
        return resolved;
    }
    
    @Override
    public String asString() {
        boolean first = true;
        final StringBuilder sb = new StringBuilder();
        for (String guidQuell : this.guidsQuell) {
            // An entry is resolved unless options return keys by default and no path has been
            // accumulated. In that case the raw GUID is emitted as it is.
            if ((guidQuell != null && !guidQuell.isEmpty())
                && (!this.options.isReturnListKeysByDefault() || (modifiersSub.size() != 0))
            ) {
                String resolved = null;
                // Without a path, the list label is tried first. With a path, evaluating it on the
                // referenced record comes first, and the list label is the fallback.
                if (modifiersSub.size() == 0) {
                    resolved = resolveFromListsync(guidQuell, false);
                    if (resolved == null) {
                        resolved = resolveFromGpsData(guidQuell);
                    }
                } else {
                    resolved = resolveFromGpsData(guidQuell);
                    if (resolved == null) {
                        resolved = resolveFromListsync(guidQuell, false);
                    }
                }
                if (resolved != null) {
                    guidQuell = resolved;
                }
            }
            // Results are rejoined with ";" and empty results are skipped, so no doubled
            // separators appear. For example, GUIDs resolving to "X" and "" give "X".
            if (guidQuell != null && guidQuell.length() > 0) {
                if (first) {
                    first = false;
                } else {
                    sb.append(";");
                }
                sb.append(guidQuell);
            }
        }
        return sb.toString();
    }
    
    public PoiReplaceBean getKey()  { //Wichtig: gibt Bean zurück, nicht String
        // With an accumulated path, "key" becomes one more segment. Otherwise a plain string bean
        // holding the unsplit raw value is returned.
        if (modifiersSub.size() > 0) {
            modifiersSub.add("key");
            return this;
        } else {
            return new PoiReplaceStringBean(this.poiValue, this.resolver, options);
        }
    }
    
    public PoiReplaceBean getLabel() {  //Wichtig: gibt Bean zurück, nicht String
        // Without a path, the whole unsplit value is looked up in a single call, with the label
        // lookup forced even when options return keys by default.
        if (modifiersSub.size() > 0) {
            modifiersSub.add("label");
            return this;
        } else {
        	final String resolved = resolveFromListsync(this.poiValue, true);
        	return new PoiReplaceStringBean(resolved, this.resolver, options);
        }
    }
    
    @Override
    public GpsDataAttribValue toAttribValue() {
    	return new GpsDataTrivialValue(this.poiValue);
    }

}
