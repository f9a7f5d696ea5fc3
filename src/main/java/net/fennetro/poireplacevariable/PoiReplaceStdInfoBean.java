/*
 * Gives template access to the standard fields of one record. get looks up a field by path and
 * wraps it with that field's formatter, and it also handles special keys for a map link and for
 * dates. getUserTags exposes the tag list, and asString serializes all standard fields as JSON.
 * The standard-field object is read once in the constructor, and each accessor returns null when
 * that object is missing or null.
 */
package net.fennetro.poireplacevariable;

import java.util.Calendar;

import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.StdInfo;

/**
 * Stammdaten bzw Standardfelder (stdInfo)
 */
public class PoiReplaceStdInfoBean extends PoiReplaceBean {
    
    private GpsData gpsData;
    private I_FennetroResolver resolver;
    private StdInfo stdInfo;
    private PoiReplaceOptions options;

    public PoiReplaceStdInfoBean(final GpsData gpsData, final I_FennetroResolver resolver, final PoiReplaceOptions options) {
        this.gpsData = gpsData;
        this.stdInfo = this.gpsData.getStd(false);
        this.resolver = resolver;
        this.options = options;
    }

    
    public PoiReplaceBean get(final String key) {
        if (this.stdInfo == null || this.stdInfo.isNull() ) {
            return null;
        } else
        if (key.equals("_googleLink")) {
            GpsData gpsData = this.gpsData;
            final String value = gpsData.getGoogleMapsLink(14, gpsData.getGuid(), false, false);
            return new PoiReplaceStringBean(value, this.resolver, this.options);
        } else {
            GpsDataAttribValue value = this.stdInfo.get(new PathId(key));
            // These cases apply only when no stored value exists. Keys starting with "_dateCurr"
            // give the current time, and other "_date..." keys give the record's UTC timestamp.
            // The "_dateCurr" test must come first because those keys also start with "_date".
            if (value == null && key.startsWith("_dateCurr")) {
                final Calendar calendar = IsoDateParser.getCurrentCalendar();
                return new PoiReplaceDateBean(calendar, this.resolver, true, true, this.options);
            } else
            if (value == null && key.startsWith("_date")) {  // falls notwendig: null matched auch _dateCurr
                return new PoiReplaceDateBean(this.gpsData.getTimestampUTC(), this.resolver, true, true, this.options);
            }
            // The formatter is looked up by the full key in FORMATTERS_STD. A value that is still
            // null here is passed on to toReplaceBean unchanged.
            return toReplaceBean(value, GpsDataKeys.FORMATTERS_STD.get(key), this.gpsData, this.resolver, this.options);
        }
    }
    
    
    public PoiReplaceBean getUserTags() {
        if (this.stdInfo == null || this.stdInfo.isNull() ) {
            return null;
        } else {
            // A missing userTags field defaults to the empty string, so the tags bean is not
            // created with null from here.
            final String userTags = this.stdInfo.get("userTags", "");
            return new PoiReplaceUserTagsBean(userTags, this.resolver, this.options);
        }
    }
    
    
    @Override
    public String asString() {
        if (this.stdInfo == null || this.stdInfo.isNull() ) {
            return null;
        } else {
            return this.stdInfo.toJsonStr(GpsDataSerializationOptions.JSON2023);
        }
    }

}
