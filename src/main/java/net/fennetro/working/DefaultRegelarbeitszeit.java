/*
 * Supplies a placeholder Regelarbeitszeit for a department, working time model and on-call duty
 * value that no configured entry matched. The three keys are stored as given beside a fixed
 * comment, and every hour, pause and duration field is set to "0.00". isDefault reports true, so
 * callers can tell the placeholder apart.
 */
package net.fennetro.working;

import java.util.HashMap;
import java.util.Map;

public class DefaultRegelarbeitszeit extends Regelarbeitszeit {

    public DefaultRegelarbeitszeit(String listsync_department, String workingTimeModel,
            String listsync_onCallDuty) {
        super(getDefaultMap(listsync_department, workingTimeModel, listsync_onCallDuty), null);
    }

    /**
     * This is static because the map must exist before the super constructor call, which has to be
     * the first statement.
     */
    private static final Map<String,String> getDefaultMap(String listsync_department, String workingTimeModel,
            String listsync_onCallDuty) {
        HashMap<String,String> mymap = new HashMap<String,String>();
        mymap.put("listsync_department", listsync_department);
        mymap.put("workingTimeModel", workingTimeModel);
        mymap.put("listsync_onCallDuty", listsync_onCallDuty);
        mymap.put("comment", "Empty placeholder");
        mymap.put("fromH1", "0.00");
        mymap.put("toH1", "0.00");
        mymap.put("pausevH1", "0.00");
        mymap.put("pausemFromH1", "0.00");
        mymap.put("pausemH1", "0.00");
        mymap.put("durationH1", "0.00");
        mymap.put("fromH2", "0.00");
        mymap.put("toH2", "0.00");
        mymap.put("pauseH2", "0.00");
        mymap.put("durationH2", "0.00");
        return mymap;
    }

    /**
     * True when it is a placeholder
     */
    @Override
    public boolean isDefault() {
        return true;
    }

}
