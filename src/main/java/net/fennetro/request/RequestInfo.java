package net.fennetro.request;

import java.util.ArrayList;
import java.util.Map;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.zenviVex.util.Timestamp;

/**
 * Container instance saving data during the lifetime of a request until the reponse has arrived.
 * <p>
 * Here you recognize the different metadata in the common request and response handling:<br />
 * <ul>
 * <li>bounceId - each request gets an id and the response to <b>this</b> request
 *     will have the same id, so responses can be routed to the right receiver/requestor
 * </li>
 * <li>timeout - the maximum waiting time to get the response.
 *               If no response has arrived within that time our dispatcher gets a special timeout response.
 *               Please see {@link #isTimedout()}
 * </li>
 * <li>returnObj - when processing the reponse the returnObj is delivered back to your 
 *                 {@link net.fennetro.request.I_ResponseDispatcher} instance.
 * </li>
 * </ul>
 */

public class RequestInfo implements Cloneable {
   /**
    * CommaSeparatedValue flag key for the topicId.
    * <p />
    * topicId=mytopic/foo/bar
    * @see #setCsvFlag(String)
    * @see #getCsvFlag()
    */
   public static final String CSV_TOPICID = "topicId";

   /**
    * CommaSeparatedValue flag key for the sender/creator of the originated request.
    * @see #setCsvFlag(String)
    * @see #getCsvFlag()
    */
   public static final String CSV_SENDER = "sender";

   /**
    * CommaSeparatedValue flag to control to turn on warnings about the race condition
    * caused by collecting of incremental responses.
    * <p>
    * Incremental responses delivered in different Threads can cause data loss.<br>
    * A warning is produced if the previous thread is different from the new one for the *same* request.
    * @see #setCsvFlag(String)
    * @see #getCsvFlag()
    */
   public static final String CSV_WARNABOUT_RACECONDITION = "warnAboutRaceCondition";

   /**
    * Flag key read by the dispatcher; true keeps the request registered after a response. A
    * request with an unlimited timeout counts as incremental even without it.
    */
   public static final String CSV_INCREMENTAL_RESPONSE = "incrementalResponse";
   public static final String CSV_TRACKER_RESPONSE = "trackerResponse";

   private String bounceId;
   
   /**
    * Handle returned by the timer. It is set only for limited timeouts, so it stays null for
    * unlimited requests.
    */
   private Timestamp timeoutId;
   
   /**
    * -1 or Integer.MAX_VALUE mean unlimited, and either one marks the request as incremental (see
    * isIncrementalResponse()).
    */
   private int timeoutSec;
   
   private byte[] dataReceived;

   /** Special handled java.lang.Exception data */
   private FennetroRtException exception;

   /** If set, different mime types are supported, we do not simply append the response data byte arrays */
   private String collectIncrementalResponsesMimeType = "application/fennetro.service.pc";

   /**
    * Incremental responses.
    * NULL if collecting of incremental responses is off
    * @TODO synchronize against dataReceived
    */
   private ArrayList<DataInfo> dataReceivedQueue;
   
   private I_ResponseDispatcher responseFp;
   
   private Object returnObj;
   
   /** The CSV parameters like  "topicId=mytopic/foo/bar" */
   private MapFennetro csvFlagMap;
   
   /**
    * Counts incremental responses routed to this request. It is raised under the dispatcher's map
    * lock.
    */
   private int incrementResponseCounter;

   /**
    * Id of the thread that delivered the last response. It is 0 until the first one, which
    * suppresses the thread-crossing warning.
    */
   private long responseThreadId;

   /** Set through callback, indicates if we have handled the onResponse() ourself in the receiver */
   private transient boolean handledByReceiver;

   private boolean extendTimeoutOnIncrementalResponse;

   public RequestInfo(String bounceId, int timeoutSec, Timestamp timeoutId,
         I_ResponseDispatcher responseFp, Object returnObj, boolean extendTimeoutOnIncrementalResponse) {
      this.bounceId = bounceId;
      this.timeoutSec = timeoutSec;
      this.timeoutId = timeoutId;
      this.responseFp = responseFp;
      this.returnObj = returnObj;
      this.extendTimeoutOnIncrementalResponse = extendTimeoutOnIncrementalResponse;
   }

   public boolean isException() {
      return this.exception != null;
   }

   public String getDataReceived() {
      return FennetroConstants.toUtf8String(getDataReceivedBytes());
   }

   /**
    * Can be null if getResponseStr() returns 'ERROR: ...' or 'SUCCESS'.
    * <p>
    * In case of collected incremental responses, the data bytes will be merged here:
    * <ul>
    * <li>For text/plain and text/raw the records will be separated with a newline '\n'</li>
    * <li>For application/json we create a PropertyCollection.toJsonSimpleBytes()</li>
    * <li>Otherwise we create a PropertyCollection.toXmlBytes()</li>
    * </ul>
    * @return can return null
    */
   public byte[] getDataReceivedBytes() {
      // While collecting, the queue is the data and dataReceived is ignored. For example,
      // text/plain chunks "a" and "b" merge to "a\nb\n".
      if (collectIncrementalResponses()) {
         if ("text/plain".equals(this.collectIncrementalResponsesMimeType)) {
            StringBuilder sb = new StringBuilder();
            for (DataInfo info : this.dataReceivedQueue) {
               sb.append(FennetroConstants.toUtf8String(info.data)).append("\n");
            }
            return FennetroConstants.toUtf8Bytes(sb.toString());
         }
         else if ("text/raw".equals(this.collectIncrementalResponsesMimeType)) {
            StringBuilder sb = new StringBuilder();
            for (DataInfo info : this.dataReceivedQueue) {
               sb.append(FennetroConstants.toUtf8String(info.data)).append("\n");
            }
            return FennetroConstants.toUtf8Bytes(sb.toString());
         }
         else if ("application/json".equals(this.collectIncrementalResponsesMimeType)) {
            PropertyCollection arr = new PropertyCollection();
            for (DataInfo info : this.dataReceivedQueue) {
               String dataStr2 = FennetroConstants.toUtf8String(info.data);
               // Each chunk is keyed by its UTC arrival timestamp.
               arr.put(info.timestamp, dataStr2);
            }
            return arr.toJsonSimpleBytes(false);
         }
         else {
            PropertyCollection arr = new PropertyCollection();
            for (DataInfo info : this.dataReceivedQueue) {
               String dataStr2 = FennetroConstants.toUtf8String(info.data);
               arr.put(info.timestamp, dataStr2);
            }
            return arr.toXmlBytes();
         }
      }
      else
         return this.dataReceived;
   }

   /**
    * This can be "" while dataReceived is null
    * @return
    */
   public String getDataReceivedNotNull() {
      // Test the merged bytes first so a missing result maps to "" instead of being converted.
      byte[] dataBytes = getDataReceivedBytes();
      if (dataBytes == null) {
         return "";
      }
      else {
         return getDataReceived();
      }
   }

   public FennetroRtException getFennetroRtException() {
      return this.exception;
   }

   public String getResponseStr() {
      if (isTimedout()) {
         return "ERROR: Timeout after " + getTimeoutSec() + " sec";
      } else if (this.exception != null) {
         return "ERROR: " + this.exception.getMessage();
      }
      else if (this.dataReceived != null && this.dataReceived.length > 0) {
         return "SUCCESS: " + getDataReceived();
      }
      else {
         return "SUCCESS";
      }
   }

   /**
    * @return if no exception and no data was received as expected
    */
   public boolean isTimedout() {
      // A response with neither data nor exception counts as a timeout, which is exactly what the
      // timer callback delivers. Data set to an empty array is not a timeout, nor is a collected
      // chunk; the null chunk that the timer itself adds while collecting is no data.
      if (this.exception != null || this.dataReceived != null) {
         return false;
      }
      if (this.dataReceivedQueue != null) {
         for (DataInfo info : this.dataReceivedQueue) {
            if (info.data != null) {
               return false;
            }
         }
      }
      return true;
   }

   public String getBounceId() {
      return bounceId;
   }

   public int getTimeoutSec() {
      // -1 is reported as Integer.MAX_VALUE so callers see one value for unlimited.
      return (timeoutSec == -1) ? Integer.MAX_VALUE : timeoutSec;
   }

   void setTimeoutSec(int timeoutSec) {
      this.timeoutSec = timeoutSec;
   }

   public Timestamp getTimeoutId() {
      return timeoutId;
   }

   public I_ResponseDispatcher getResponseFp() {
      return responseFp;
   }

   public Object getReturnObj() {
      return returnObj;
   }

   public FennetroRtException getException() {
      return exception;
   }
   
   public String toString() {
      return "bounceId=" + bounceId + ",timeoutSec=" + getTimeoutSec()
         + ",returnObj=" + returnObj;
   }

   public void setDataReceived(byte[] dataReceived) {
      this.dataReceived = dataReceived;
   }

   public void setDataReceived(String dataReceived) {
      this.dataReceived = FennetroConstants.toUtf8Bytes(dataReceived);
   }

   public boolean hasDataReceived() {
      if (this.dataReceived == null) {
         // A single data array or at least one collected chunk counts as data.
         if (this.dataReceivedQueue == null || this.dataReceivedQueue.size() <= 0) {
            return false;
         }
      }
      return true;
   }

   public boolean hasException() {
      return this.exception != null;
   }

   public void setTimeoutId(Timestamp timeoutId) {
      this.timeoutId = timeoutId;
   }

   public void setException(FennetroRtException exception) {
      this.exception = exception;
   }

   /**
    * @return The exception as String, never null
    */
   public String getExceptionStringNotNull() {
      if (this.exception == null) {
         return "";
      }
      return this.exception.toString();
   }

   /**
    * Get the CommaSeparatedValues for client controlled settings, like:
    * <pre>
    *    topicId=mytopic/foo/bar
    * </pre>
    * @see #CSV_TOPICID
    * @see #CSV_SENDER
    * @see #CSV_WARNABOUT_RACECONDITION
    * @return The CSV flag or null if none defined
    */
   public String getCsvFlag() {
      if (this.csvFlagMap == null || this.csvFlagMap.size() == 0) {
         return null;
      }
      return getCsvFlagMap().toCsv();
   }

   public boolean hasCsvFlag() {
      return this.csvFlagMap != null && this.csvFlagMap.size() > 0;
   }

   /**
    * Get a name with default value
    * @see #getCsvFlag()
    * @param name
    * @param defaultValue
    * @return The value of a key or the default value if not set
    */
   public String getCsvFlag(String name, String defaultValue) {
      // getCsvFlagMap() creates an empty map on demand, so without flags the default is returned.
      return getCsvFlagMap().get(name, defaultValue);
   }

   /**
    * Get a name with default value
    * @see #getCsvFlag()
    * @param name
    * @param defaultValue
    * @return The value of a key parsed into "true" and "false"
    */
   public boolean getCsvFlag(String name, boolean defaultValue) {
      return getCsvFlagMap().get(name, defaultValue);
   }
   
   public int getCsvFlag(String name, int defaultValue) {
      return getCsvFlagMap().get(name, defaultValue);
   }

   public void setCsvFlag(String csvFlag) {
      this.csvFlagMap = MapFennetro.fromCsv(csvFlag);
   }

   public MapFennetro getCsvFlagMap() {
      if (this.csvFlagMap == null) {
         this.csvFlagMap = new MapFennetro(null, false);
      }
      return this.csvFlagMap;
   }

   public void setCsvFlagMap(Map<String, String> csvFlagMap) {
      // Copy into a new MapFennetro; null clears all flags, so getCsvFlag() then returns null.
      if (csvFlagMap != null) {
         this.csvFlagMap = new MapFennetro(csvFlagMap);
      }
      else {
         this.csvFlagMap = null;
      }
   }

   public boolean isIncrementalResponse() {
      // The timeout is the only marker the dispatcher trusts. extendTimeout() with a negative
      // value stores Integer.MAX_VALUE and so turns the request incremental.
      return this.timeoutSec == -1 || this.timeoutSec == Integer.MAX_VALUE;
   }

   public boolean isExtendTimeoutOnIncrementalResponse() {
      return extendTimeoutOnIncrementalResponse;
   }

   public void setExtendTimeoutOnIncrementalResponse(
         boolean extendTimeoutOnIncrementalResponse) {
      this.extendTimeoutOnIncrementalResponse = extendTimeoutOnIncrementalResponse;
   }

   /**
    * Switch collecting of all incremental responses into this request on or off.
    * @param val
    */
   public void collectIncrementalResponses(boolean val) {
      // Switching on starts an empty queue and switching off drops the queue, so chunks collected
      // so far are lost either way.
      if (val)
         this.dataReceivedQueue = new ArrayList<DataInfo>();
      else
         this.dataReceivedQueue = null;
   }

   public boolean collectIncrementalResponses() {
      return this.dataReceivedQueue != null;
   }

   public void addIncrementalResponse(byte[] dataReceived) {
      if (this.dataReceivedQueue == null) {
         // Precondition: collectIncrementalResponses(true) must have been called first.
         throw new IllegalArgumentException("collectIncrementalResponses is false, data not added");
      }
      DataInfo info = new DataInfo();
      info.timestamp = IsoDateParser.getCurrentUTCTimestampT();
      info.data = dataReceived;
      this.dataReceivedQueue.add(info);
   }
   
   /**
    * Used to collect incremental responses (mime type 'application/fennetro.service.pc' is the default)
    * @return
    */
   public String getCollectIncrementalResponsesMimeType() {
      return collectIncrementalResponsesMimeType;
   }

   /**
    * Used to collect incremental responses
    * @param collectIncrementalResponsesMimeType 'text/plain', 'text/raw', 'application/fennetro.service.pc' or 'application/json'
    */
   public void setCollectIncrementalResponsesMimeType(
         String collectIncrementalResponsesMimeType) {
      this.collectIncrementalResponsesMimeType = collectIncrementalResponsesMimeType;
   }

   public int getIncrementResponseCounter() {
      return incrementResponseCounter;
   }

   public int incrementResponseCounterPlusOne() {
      // Pre-increment, so the first call returns 1.
      return ++incrementResponseCounter;
   }

   public long getResponseThreadId() {
      return responseThreadId;
   }

   void setResponseThreadId(long threadId) {
      this.responseThreadId = threadId;
   }

   public boolean isHandledByReceiver() {
      return handledByReceiver;
   }

   /**
    * You should set this in your I_ResponseDispatcher#onResponse callback if you handle the response in a special way
    * @param handledByReceiver
    */
   public void setHandledByReceiver(boolean handledByReceiver) {
      this.handledByReceiver = handledByReceiver;
   }

   /**
    * The clone is safe to hand over the threads
    * @return
    */
   public RequestInfo getClone() {
      try {
         // Both this class and DataInfo implement Cloneable, so this branch is reached only if a
         // clone method throws.
         return (RequestInfo)this.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, toString() + " Clone failed", e);
      }
   }

   /**
    * @return A clone where all byte[] array are cloned as well
    * @throws CloneNotSupportedException
    */
   protected Object clone() throws CloneNotSupportedException {
      // super.clone() copies fields shallowly, so csvFlagMap, exception, returnObj and responseFp
      // are shared with the clone.
      RequestInfo clone = (RequestInfo)super.clone();
      // An empty array has no contents to change and is left shared.
      if (this.dataReceived != null && this.dataReceived.length > 0) {
         clone.dataReceived = this.dataReceived.clone();
      }
      // Copy the list and every DataInfo so adding to or changing one instance's chunks never
      // affects the other.
      if (this.dataReceivedQueue != null) {
         clone.dataReceivedQueue = new ArrayList<DataInfo>(this.dataReceivedQueue.size());
         for (DataInfo info : this.dataReceivedQueue) {
            clone.dataReceivedQueue.add((DataInfo)info.clone());
         }
      }
      return clone;
   }
}
