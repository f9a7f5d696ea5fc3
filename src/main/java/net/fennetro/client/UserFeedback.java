package net.fennetro.client;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.FennetroConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Feedback provided to the user by I_UserFeedback on the progress of his query. <br />
 * Example of UserFeedback in String format:
 *
 * <pre>
 * {
 *    "countMax": "0",
 *    "state": "DONE",
 *    "countPoi": "0",
 *    "wfguid": "00001555056070490K0000zc6X7gRg1s0001g5c-7JGu6Z",
 *    "stateStr": "relaxation_dist(km)=0.0,calledPerfHelper=0,countTriple=0,totalPointTestedCounter=0,totalPointMaxToTestCount=100000,totalNodeTestedCounter=0,totatNodeMaxToTestCount=20000,countRightHandle=0,queryForThreadPoiCounter=0,workerMaxCount=50"
 * }
 * </pre>
 *
 * Or in Csv format:
 *
 * <pre>
 * countMax=0,countPoi=0,state=DONE,wfguid=00001555062166800K0000zc6X7gRg1s0001zwn6RUUEvX,stateStr=relaxation_dist(m)=0.0,calledPerfHelper=4,countTriple=0,totalPointTestedCounter=0,totalPointMaxToTestCount=1000,totalNodeTestedCounter=9,totatNodeMaxToTestCount=1000000,countRightHandle=0,queryForThreadPoiCounter=0,workerMaxCount=50
 * </pre>
 */
public class UserFeedback {
    public static final String STATE_DONE = "DONE";
    public static final String STATE_OK = "OK";
    /**
     * Map key shared by the CSV simulation response and the serialized JSON simulation response.
     */
    public static final String KEY_SIMUL = "simulationResponse";

    @Deprecated
    private String sessionNameDestination;

    /**
     * Holds either a JSONObject or a JSONArray; toCsv casts to exactly one of these two types.
     */
    private Object simulationResponseJson;

    /** Map for {"size":"24138","wfguid":"00001522059034962K0000zh74ZIJRr6000113fmzel8ZF"} */
    private Map<String, String> hash = new HashMap<String, String>();

    /**
     * Used only by parseCsv, which replaces the whole map after construction.
     */
    private UserFeedback() {
    }

    /** For incremental counting */
    public UserFeedback(int counter, int countMax) {
        // Negative values leave the keys absent, so the getters then return -1.
        setCounter(counter);
        setCountMax(countMax);
    }

    /**
     * Constructor for incremental count feedback.
     *
     * @param state
     *           see STATE_XXXX constants
     * @param stateStr
     *           some user information
     * @param wfguid
     *           the workflow guid, may be null
     * @param count
     *           Same as UserFeedback(int, int). Allows incremental counts, e.g. counted downloaded number of images.
     */
    public UserFeedback(String state, String stateStr, String wfguid, int count) {
        setState(state);
        setStateStr(stateStr);
        // A null wfguid leaves the key absent, and getWfguid then returns "".
        if (wfguid != null)
            this.hash.put("wfguid", wfguid);
        setCounter(count);
    }

    public UserFeedback(String status, String statusStr) {
        // Passes count 0, so countPoi is stored as "0" rather than left absent.
        this(status, statusStr, null, 0);
    }

    /**
     * Parses a CSV encoded feedback.
     *
     * @param response
     *           e.g. in the form "countMax=0,countPoi=0,state=DONE,wfguid=00001530945859570K0000zdmTsSId-H0000oKyxN5ph,stateStr=relaxation_dist(km)=0.0,calledPerfHelper=0,countTriple=0,totalPointTestedCounter=0,totalPointMaxToTestCount=1000,totalEdgeTestedCounter=0,totatEdgeMaxToTestCount=1000000,countRightHandle=0,queryForThreadPoiCounter=0,workerMaxCount=50"
     * @return the parsed feedback
     */
    public static UserFeedback parseCsv(String response) {
        UserFeedback userFeedback = new UserFeedback();
        // Replaces the empty default map with the parsed pairs, keeping every key as given.
        userFeedback.hash = StringPairTokenizer.CSVToMap(response);
        return userFeedback;
    }

    public String getWfguid() {
        String ret = this.hash.get("wfguid");
        return ret == null ? "" : ret;
    }

    /** The 1-liner text of the whole end status */
    public void setStateStr(String stateStr) {
       // Null removes the key instead of storing null, so getStateStr falls back to "".
       if (stateStr == null) {
          this.hash.remove("stateStr");
          return;
       }
       this.put("stateStr", stateStr);
    }
    public String getStateStr() {
        String ret = this.hash.get("stateStr");
        return ret == null ? "" : ret;
    }

    /** e.g. "DONE" */
    public void setState(String state) {
       if (state == null) {
          this.hash.remove("state");
          return;
       }
       this.put("state", state);
    }
    public String getState() {
        String ret = this.hash.get("state");
        return ret == null ? "" : ret;
    }

    /** Sets a key/value pair, returns the previous value of the key or null. */
    public String put(String key, String val) {
        return this.hash.put(key, val);
    }

    public String put(String key, boolean val) {
        return put(key, "" + val);
    }

    public void setIncrementalResponse(boolean yesNo) {
        put("incrementalResponse", yesNo);
    }

    /** Are we a response from an incremental query? If true you got a counter. */
    public boolean isIncrementalResponse() {
        // An absent key yields the default false.
        return FennetroConstants.toBooleanRelaxed(hash.get("incrementalResponse"), false);
    }

    /** -1 for NON incremental */
    public long getCounter() {
        // An absent key yields -1, the marker for a non-incremental response.
        return FennetroConstants.toLong(hash.get("countPoi"), -1L);
    }

    public void setCounter(long val) {
        // Negative values remove the key instead of being stored, so -1 stays reserved for
        // "absent".
        if (val < 0L)
            hash.remove("countPoi");
        else
            put("countPoi", "" + val);
    }

    /** This number approximates the number of expected size/counter for incremental */
    public long getCountMax() {
        return FennetroConstants.toLong(hash.get("countMax"), -1L);
    }

    public void setCountMax(long val) {
        if (val < 0L)
            hash.remove("countMax");
        else
            put("countMax", "" + val);
    }

    public long getSizeBytes() {
        // Only set through put or parsed input; -1 when absent.
        return FennetroConstants.toLong(hash.get("size"), -1L);
    }

    public boolean isOk() {
        String status = getState();
        // An unset state counts as ok; a set state is ok only when it equals DONE.
        if (status == null || status.length() == 0)
            return true;
        return STATE_DONE.equals(status);
    }


    /** STATE_DONE is ok, we expect no further updates */
    public boolean isDone() {
        // Unlike isOk(), an unset state is not done.
        return STATE_DONE.equals(getState());
    }

    @Override
    public String toString() {
       return toJsonStr(2);
    }

    /**
     * The sessionName which receives UserFeedback updates.
     *
     * @return e.g.:
     *         "/127.0.0.1/20180625070857/00001530685727640K0000vvoBUmwJO0fi0001ekxZhH9LEM/statusUpdates"
     */
    public String getSessionNameStatusUpdates() {
        return sessionNameDestination;
    }

    /** Does the current UserFeedback contain additional (push) updates to listen to. */
    public boolean hasSessionNameStatusUpdates() {
       // An empty session name counts as having no updates.
       return this.sessionNameDestination != null && this.sessionNameDestination.length() > 0;
    }

    /**
     * Sets the sessionName which receives UserFeedback updates.
     *
     * @param session
     */
    public void setSessionNameStatusUpdates(String session) {
       this.sessionNameDestination = session;
    }

    public void setSimulationResponseCsv(String simulationResponse) {
        put(KEY_SIMUL, simulationResponse);
    }

    /**
     * Add additional org.json.JSONObject or org.json.JSONArray information
     *
     * @param json
     *           The JSON string to be converted to JSONArray or JSONObject on the fly.
     */
    public void setSimulationResponseJson(String json) {
        // Null or empty input keeps any previous value, and text starting with neither "{" nor "["
        // is ignored. Leading whitespace is not skipped. Malformed JSON makes the org.json
        // constructors throw JSONException.
        if (json == null || json.length() == 0)
           return;
        else if (json.startsWith("{"))
           this.simulationResponseJson = new JSONObject(json);
        else if (json.startsWith("["))
           this.simulationResponseJson = new JSONArray(json);
    }

    /**
     * Add additional org.json.JSONObject information
     *
     * @param json
     */
    public void setSimulationResponse(JSONObject json) {
        this.simulationResponseJson = json;
    }

    /** The JSON response replaces a CSV simulation response in the map. */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        // Removes the CSV value from the map itself, not just from the output, so it stays removed
        // after this call.
        if (this.simulationResponseJson != null)
           hash.remove(KEY_SIMUL);
        for (Map.Entry<String, String> entry: this.hash.entrySet())
           ret.put(entry.getKey(), entry.getValue());
        // Added after the map loop, so the JSON value is the only entry under KEY_SIMUL.
        if (this.simulationResponseJson != null)
           ret.put(KEY_SIMUL, this.simulationResponseJson);
        return ret;
    }

    /**
     *
     * @param indent
     *           zero for no nice formatting
     * @return the JSON string
     */
    public String toJsonStr(int indent) {
        return toJsonObject().toString(indent);
    }


    public String toCsv() {
        // Writes the JSON as indented text into the map, overwriting any CSV value. The entry
        // persists after the call.
        if (this.simulationResponseJson != null) {
           if (this.simulationResponseJson instanceof JSONArray)
              hash.put(KEY_SIMUL, ((JSONArray)this.simulationResponseJson).toString(2));
           else
              hash.put(KEY_SIMUL, ((JSONObject)this.simulationResponseJson).toString(2));
        }
        return StringPairTokenizer.mapToCSV(hash);
    }
}
