/*
 * Builds the menu label for a stored record. getFormattedLabel returns the record's guid, its UTC
 * ISO timestamp, or a configured label template. When the template contains "${", its placeholders
 * are filled by a ReplaceVariable that uses an instance of this class as the variable source.
 * getFormattedLabelNoThrow wraps that call so that any throwable or empty result becomes the
 * caller's fallback. The constructor connects the parent replacer to an Android resolver and the
 * given GpsData.
 */
package net.fennetro.android.ui.shard;

import net.fennetro.android.db.FennetroResolverAndroid;
import net.fennetro.genui.PoiConfig;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

public class TaskMenuReplaceVariable extends PoiReplaceVariable2 implements I_ReplaceVariable
{
    private static Logger log = LoggerFactory.getLogger(TaskMenuReplaceVariable.class.getName());




    /**
     * showGpsTimestamp becomes the first PoiReplaceOptions value, and the second is fixed to
     * false; getFormattedLabel passes its isEditorCreated flag here.
     */
    public TaskMenuReplaceVariable(GpsData gpsData, boolean showGpsTimestamp) {
        super(new FennetroResolverAndroid(null), gpsData,
                new PoiReplaceOptions(
                        showGpsTimestamp,
                        false
                ));



    }


    public static String getFormattedLabelNoThrow(PoiConfig poiConfig, GpsData gpsData, boolean isEditorCreated, final String defaultIfErr)
    {
        try
        {
            String out = getFormattedLabel(poiConfig, gpsData, isEditorCreated);
            // An empty label counts as a failure just like an exception, so the caller always gets
            // a usable string or its own default.
            if (out == null || out.length() == 0)
                return defaultIfErr;
            else
                return out;


        }
        catch(Throwable t)
        {
            // Catches Throwable, so Errors as well as exceptions end in the fallback after the
            // stack trace is printed.
            t.printStackTrace();
            return defaultIfErr;
        }
    }
    public static String getFormattedLabel(PoiConfig poiConfig, GpsData gpsData, boolean isEditorCreated)
    {
        // The guid is read before any check, so a null gpsData throws right here; only the NoThrow
        // wrapper turns that into the default.
        final String _defaultLabelIfNotParsalbe = gpsData.getGuid();

        if (poiConfig == null)
            return _defaultLabelIfNotParsalbe;
        // The timestamp label applies only to editor-created records whose config asks for
        // timestamp ordering, and it overrides any template.
        if (isEditorCreated && poiConfig.isMenuLabelOrderingByTimestamp(PoiConfig.defaultUiKey))
        {
            return gpsData.getTimestampUtcIsoStr();
        }

        String labelTemplate = poiConfig.getInstanceMenuLabelTemplate(PoiConfig.defaultUiKey);
        // An empty template falls through to the guid.
        if (labelTemplate.length() > 0)
        {
            // Only templates holding a "${" marker are run through replacement; for example "Stop
            // ${x}" is filled in, while "Stop" is returned unchanged.
            if (labelTemplate.contains("${")) {
                ReplaceVariable replaceVariable = new ReplaceVariable();
                replaceVariable.setAllowRecursive(true);
                replaceVariable.setThrowException(false);
                TaskMenuReplaceVariable poiReplaceVariable = new TaskMenuReplaceVariable(gpsData, isEditorCreated);
                labelTemplate = replaceVariable.replace(labelTemplate, poiReplaceVariable);
            }
            return labelTemplate;
        }

        return _defaultLabelIfNotParsalbe;
    }
}
