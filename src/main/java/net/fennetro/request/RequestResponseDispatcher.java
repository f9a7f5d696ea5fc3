package net.fennetro.request;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_Timeout;
import org.zenviVex.util.Timeout;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.ZenviVexException;

/**
 * Keeps track of all running asynchronous requests and notifies the I_ResponseDispatcher of the response
 * <p>
 * Our I_ResponseDispatcher is notified either by an arrived response or by a timeout.<br />
 * The correlation between request and async response is made via the bounceId of the request
 * and the bounceId of the response.
 * </p>
 */
public class RequestResponseDispatcher implements I_Timeout, Comparator<String>
{
   private static transient Logger log = LoggerFactory.getLogger(RequestResponseDispatcher.class);

   private static RequestResponseDispatcher theRequestResponseDispatcher;

   /**
    * Keyed by bounceId. The sorted order decides which key the fuzzy prefix scan meets first.
    * Registration, dispatch and clear() lock on this map itself.
    */
   private Map<String, RequestInfo> requestMap = new TreeMap<String, RequestInfo>();

   public static final String bounceIdSeperator = "/";

   /**
    * Shared by all instances and changed only under the class lock.
    */
   private static long requestIdCounter = 1L;

   /**
    * One timer thread for every dispatcher created with useSingleton=true.
    */
   private static final Timeout responseTimerSingleton = new Timeout("RequestResponseDispatcherTimerSingleton");
   
   /**
    * If a request was registered with timeout 0, we assume that the response will
    * come within these seconds. If not a timeout event will be delivered.
    */
   public static final int DEFAULT_TIMEOUT_SEC = 20;
   
   /**
    * If you specifiy this as timeout it will be treated as infinite time, the timeout will not occur
    */
   public static final int TIMEOUT_SEC_UNLIMITED = -1;

   /**
    * The timer instance which handles all requests timers
    */
   private Timeout responseTimer;

   private int counter;

   /**
    * Lazily created and synchronized on the class, so concurrent first calls get the same
    * instance.
    */
   public synchronized static RequestResponseDispatcher getInstance() {
      if (theRequestResponseDispatcher == null) {
         theRequestResponseDispatcher = new RequestResponseDispatcher();
      }
      return theRequestResponseDispatcher;
   }

   /**
    * Default uses its own timer instance
    */
   public RequestResponseDispatcher() {
      this(false);
   }

   /**
    * @param useSingleton true to share the JVM wide timer instance
    */
   public RequestResponseDispatcher(boolean useSingleton) {
      if (useSingleton) {
         this.responseTimer = responseTimerSingleton;
      }
      else {
         this.responseTimer = new Timeout("RequestResponseDispatcherTimer");
      }
   }

   /**
    * Create a new request id, guaranteed to be unique
    * in the same JVM.
    * @return A unique id within this Java Virtual Machine
    */
   public static long getRequestIdNextVal() {
      synchronized (RequestResponseDispatcher.class) {
         // Post-increment, so the first id handed out is 1.
         return requestIdCounter++;
      }
   }

   public RequestInfo onResponseOrException(String bounceId,
         String dataReceivedStr, FennetroRtException exception, boolean fuzzy, String csvFlags) {
      // A null string stays null instead of becoming empty bytes, which keeps isTimedout() true on
      // the receiving side.
      return onResponseOrException(bounceId, (dataReceivedStr == null) ? null : FennetroConstants.toUtf8Bytes(dataReceivedStr), exception, fuzzy, csvFlags);
   }

   public RequestInfo onResponseOrException(String bounceId,
         byte[] dataReceived, FennetroRtException exception, boolean fuzzy, String csvFlags) {
      // A null or empty flag string yields no map, and single-request fallback is enabled here.
      return onResponseOrException(bounceId, dataReceived, exception, fuzzy, true,
            (csvFlags == null || csvFlags.length() <= 0) ? null : MapFennetro.fromCsv(csvFlags));
   }

   public RequestInfo onResponseOrExceptionMap(String bounceId,
         byte[] dataReceived, FennetroRtException exception, boolean fuzzy, MapFennetro csvFlags) {
      return onResponseOrException(bounceId, dataReceived, exception, fuzzy, true, csvFlags);
   }

   public RequestInfo onResponseOrException(String bounceId,
         String dataReceivedStr, FennetroRtException exception, boolean fuzzy, boolean singleFallback, MapFennetro csvFlags) {
      return onResponseOrException(bounceId, FennetroConstants.toUtf8Bytes(dataReceivedStr), exception, fuzzy, singleFallback, csvFlags);
   }
   
   /**
    * Dispatch a response, exception or timeout to the registered request.
    * @param bounceId if null, null is returned and onResponse() is not called
    * @param dataReceived
    * @param exception
    * @param fuzzy If no exact bounceId match through remove, assume a Sub-bounceId and try to find the parent bounceId. If not found return without error
    * @param singleFallback If fuzzy matching and nothing found, use the only existing request if exactly one is registered
    * @param csvFlags Key/values pairs, can be null
    * @return
    */
   public RequestInfo onResponseOrException(String bounceId,
         byte[] dataReceived, FennetroRtException exception, boolean fuzzy, boolean singleFallback, MapFennetro csvFlags) {
      // The flag is only a hint. A registered request with an unlimited timeout overrides it
      // below.
      boolean incrementalResponse = (csvFlags != null) ? csvFlags.get(RequestInfo.CSV_INCREMENTAL_RESPONSE, false) : false;
      RequestInfo requestInfo = null;
      synchronized (this.requestMap) {
         // A null bounceId skips every lookup; requestInfo stays null, and null is returned
         // without a callback.
         if (bounceId != null) {
            requestInfo = this.requestMap.get(bounceId);
            // This can only switch to incremental, never back. A flag of true on a limited request
            // therefore still keeps it registered.
            if (requestInfo != null && requestInfo.isIncrementalResponse()) {
               incrementalResponse = requestInfo.isIncrementalResponse(); // trust only the timeoutSec!
            }

            if (incrementalResponse) {
               if (requestInfo != null) {
                  requestInfo.incrementResponseCounterPlusOne();
               }
            }
            else {
               // A final response removes the entry, so later responses and the timer no longer
               // find it.
               requestInfo = this.requestMap.remove(bounceId);
            }
            if (requestInfo == null && fuzzy) {
               // Example: "abc/0000042" is cut to "abc", then the first key in sorted order that
               // starts with "abc" is taken.
               int ii = bounceId.indexOf(bounceIdSeperator);
               if (ii != -1 && bounceId.length() > ii) {
                  bounceId = bounceId.substring(0, ii); // strip sub parts
               }
               Iterator<String> it = this.requestMap.keySet().iterator();
               while (it.hasNext()) {
                  String bounceId0 = it.next();
                  if (bounceId0.startsWith(bounceId)) {
                     if (incrementalResponse)
                        requestInfo = this.requestMap.get(bounceId0); // do not remove for incremental responses
                     else
                        requestInfo = this.requestMap.remove(bounceId0);
                     break;
                  }
               }
            }
            // Last resort: with exactly one registered request, route the response to it. A final
            // response then empties the map.
            if (requestInfo == null && fuzzy && singleFallback) {
               if (this.requestMap.size() == 1) {
                  requestInfo = this.requestMap.values().iterator().next();
                  if (!incrementalResponse)
                     this.requestMap.clear();
               }
            }

            if (requestInfo == null) {
               // Unknown or already finished bounceId: no callback and no timer change.
               return requestInfo; // No requestInfo found for bounceId, maybe it was already timed out
            }
         }
      }

      // Needed to track thread crossings
      if (requestInfo != null) {
         // Record the delivering thread so the next incremental response for this request can
         // detect a change of thread.
         long currentThreadId = Thread.currentThread().getId();
         if (incrementalResponse) {
            long previousThreadId = requestInfo.getResponseThreadId();
            // The warning is on by default; only an explicit false flag turns it off.
            if (previousThreadId > 0 && previousThreadId != currentThreadId &&
                  (csvFlags == null || csvFlags.get(RequestInfo.CSV_WARNABOUT_RACECONDITION, true))) {
               log.error(toString() + " Caution: incremental responses via different threads will fail sooner or later, as one instance of RequestInfo transports dataReceived. Warning can be ignored if no multithreaded calls are made (blocking zenviVex update() should be save)");
            }
         }
         requestInfo.setResponseThreadId(currentThreadId);
      }

      if (incrementalResponse) {
         if (requestInfo != null && requestInfo.isExtendTimeoutOnIncrementalResponse()) {
            // Restart the timer with the request's own timeout so a stream of partial responses
            // keeps the request alive.
            extendTimeout(requestInfo.getBounceId(), requestInfo.getTimeoutSec());
         }
      }
      else {
         // A timer callback brings neither data nor exception and its listener has already fired,
         // so only real responses cancel the timer.
         if (dataReceived != null || exception != null) {
            if (requestInfo != null)
               responseTimer.removeTimeoutListener(requestInfo.getTimeoutId());
         }
      }
      if (requestInfo != null && requestInfo.collectIncrementalResponses()) {
         // Every routed response is appended while collecting, including final ones and null data
         // from a timeout.
         requestInfo.addIncrementalResponse(dataReceived);
      }
      if (requestInfo != null && requestInfo.getResponseFp() != null) {
         // Collected incremental responses are not notified, only exceptions and final responses
         if (exception != null || !incrementalResponse || !requestInfo.collectIncrementalResponses()) {
            // Fill all data before start processing to avoid race condition
            requestInfo.setDataReceived(dataReceived);
            requestInfo.setException(exception);
            requestInfo.setCsvFlagMap(csvFlags);
            try {
               // Callback failures are printed and swallowed, so dispatch, and the timer thread
               // when it is the caller, keep running.
               requestInfo.getResponseFp().onResponse(requestInfo);
            }
            catch (Throwable e) {
               e.printStackTrace();
               // do not forward exception
            }
         }
      }
      return requestInfo;
   }
   
   /**
    * This is the timer listener
    * @param timeoutUserData the bounceId
    */
   public void timeout(Object timeoutUserData) {
      // The timer hands back the bounceId given at registration. Null data and exception make
      // isTimedout() true for the receiver.
      onResponseOrException((String)timeoutUserData, (byte[])null, null, true, "timeout=true");
   }
   
   /**
    * Register the request waiting for a response
    * @param bounceId your unique messageId, can be null
    * @param timeoutSec 20 sec e.g., if you expect the response asap, if 0 the default is set 
    * @param responseFp if null, we do not wait
    * @param responseObj is returned unmodified when the onResponse() is called
    */
   public RequestInfo registerRequest(String bounceId, int timeoutSec,
                                      I_ResponseDispatcher responseFp,
                                      Object responseObj) {
      return registerRequest(bounceId, timeoutSec, responseFp, responseObj, false);
   }

   /**
    * Register the request waiting for a response
    * @param bounceId your unique messageId, can be null
    * @param timeoutSec DEFAULT_TIMEOUT_SEC e.g., if you expect the response of the fennetro asap, if 0 the default is set 
    * @param responseFp if null, we do not wait
    * @param responseObj is returned unmodified when the onResponse() is called
    * @param extendTimeoutOnIncrementalResponse If true every incremental response extends the timeout
    */
   public RequestInfo registerRequest(String bounceId, int timeoutSec,
                                      I_ResponseDispatcher responseFp,
                                      Object responseObj, boolean extendTimeoutOnIncrementalResponse) {
      if (bounceId == null) {
         // "" instead of null, because a TreeMap with natural ordering rejects null keys.
         bounceId = "";
      }
      if (timeoutSec == 0) {
         // 0 selects DEFAULT_TIMEOUT_SEC, which is 20 seconds.
         timeoutSec = DEFAULT_TIMEOUT_SEC;
      }
      if (responseFp == null) {
         // Without a callback nothing is registered, no timer is started, and null is returned.
         return null;
      }
      // Multiply as long; for example, 3,000,000 sec * 1000 would exceed the int range.
      long millis = (long)timeoutSec * 1000L;
      RequestInfo requestInfo = new RequestInfo(bounceId, timeoutSec, null, responseFp, responseObj, extendTimeoutOnIncrementalResponse);

      synchronized (this.requestMap) {
         // Put the entry before arming the timer so an early timeout can still find it.
         this.requestMap.put(bounceId, requestInfo);
      }

      // Unlimited requests get no timer, so their timeoutId stays null.
      if (timeoutSec != -1 && timeoutSec != Integer.MAX_VALUE) {
         Timestamp timerId = this.responseTimer.addTimeoutListener(this, millis, bounceId);
         requestInfo.setTimeoutId(timerId);
      }
      return requestInfo;
   }
   
   /**
    * Extends the timeout and restarts the timeout timer of a registered request.
    * @param bounceId The bounceId of the actual request
    * @param timeoutSec in seconds, 0 selects DEFAULT_TIMEOUT_SEC, negative values are unlimited
    * @return null if the bounceId is not known or the timer failed, otherwise the RequestInfo
    */
   public RequestInfo extendTimeout(String bounceId, int timeoutSec) {
      RequestInfo requestInfo = this.requestMap.get(bounceId);
      if (requestInfo != null) {
         if (timeoutSec == 0) {
            timeoutSec = DEFAULT_TIMEOUT_SEC;
         }
         else if (timeoutSec == -1 || timeoutSec < 0) { // infinite
            // Integer.MAX_VALUE sec is 2147483647000 ms, about 68 years.
            timeoutSec = Integer.MAX_VALUE;
         }
         long millis = (long)timeoutSec * 1000L;
         try {
            // Refreshes the existing timer if the handle is known, otherwise adds one. The
            // returned handle replaces the old one.
            Timestamp timerId = this.responseTimer.addOrRefreshTimeoutListener(this, millis, bounceId, requestInfo.getTimeoutId());
            requestInfo.setTimeoutId(timerId);
            // A stored Integer.MAX_VALUE makes isIncrementalResponse() true from now on.
            requestInfo.setTimeoutSec(timeoutSec);
         } catch (ZenviVexException e) {
            e.printStackTrace();
            return null;
         }
      }

      return requestInfo;
   }

   public String getKeysStr() {
      StringBuffer buf = new StringBuffer();
      for (String bounceId : requestMap.keySet()) {
         if (buf.length() > 0) buf.append(",");
         buf.append(bounceId);
      }
      return buf.toString();
   }

   public String convertToSequence(String bounceId) {
      if (bounceId == null) bounceId = "";

      int currCounter;
      synchronized(this) {
         currCounter = this.counter;
         this.counter++;
      }
      StringBuilder sb = new StringBuilder();
      // Example: "abc" with counter 42 gives "abc/0000042"; the "/" lets fuzzy matching map the id
      // back to "abc".
      sb.append(bounceId).append(RequestResponseDispatcher.bounceIdSeperator).append(String.format("%07d", currCounter));
      return sb.toString();
   }

   /**
    * Get next counter value with 5 number digits e.g. "00001"
    * @return
    */
   public String convertToSequenceMax5() {
      String retVal;
      synchronized(this) {
         retVal = String.format("%05d", this.counter);
         // Wraps after "99999" to "00000", so the value always fits five digits.
         if ((++this.counter) > 99999) {
            this.counter = 0;
         }
      }
      return retVal;
   }

   /**
    * Get next counter value
    * @return
    */
   public int getNextCounter() {
      synchronized(this) {
         int retVal = this.counter;
         this.counter++;
         // Resetting at Integer.MAX_VALUE keeps the counter from overflowing into negative values.
         // The largest value returned is Integer.MAX_VALUE - 1.
         if (this.counter >= Integer.MAX_VALUE) {
            this.counter = 0;
         }
         return retVal;
      }
   }
   
   /**
    * Get the counter value returned by the last call to getNextCounter().
    * @return
    */
   public int getCurrentCounter() {
      synchronized(this) {
         // Returns -1 right after resetCounter() or before any call.
         return this.counter-1;
      }
   }

   public int resetCounter() {
      synchronized(this) {
         this.counter = 0;
         return this.counter;
      }
   }

   public String convertToSequenceMax5CurrentValue() {
      synchronized(this) {
         // Right after a reset this yields "-0001", since the sign takes one of the five places.
         return String.format("%05d", this.counter-1);
      }
   }

   /**
    * for Comparator
    */
   public int compare(String o1, String o2) {
      return o1.compareTo(o2);
   }

   /**
    * Stop all timers and forget all registered requests
    */
   public void clear() {
      synchronized (this.requestMap) {
         for (RequestInfo requestInfo : this.requestMap.values()) {
            this.responseTimer.removeTimeoutListener(requestInfo.getTimeoutId());
         }
         this.requestMap.clear();
      }
      this.responseTimer.removeAll(); // to be safe
   }

   public void testExact() {
     int ii = 1000;
     while (true) {
        final String bounceIdResponse = "" + ii++;
        // Each loop registers a request with a 5 sec timeout and prints either the data or
        // "Timeout!".
        this.registerRequest(bounceIdResponse, 5, new I_ResponseDispatcher() {
           public void onResponse(RequestInfo requestInfo) {
              if (requestInfo.isTimedout()) 
                 System.out.println(requestInfo.getBounceId() + " Timeout!");
              else 
                 System.out.println(requestInfo.getBounceId() + ": dataReceived=" + requestInfo.getDataReceived());
           }
           }, "");


        String str = "Send response for " + bounceIdResponse + ", 'q' to quit";
        int ch = FennetroConstants.waitOnKeyboardHit(str);
        if (ch == 'q') {
           System.out.println("Hit a key to finish");
           try {
              System.in.read();
           } catch (IOException e) {
              e.printStackTrace();
           }
           return;
        }
        else if (ch == 't') {
           this.onResponseOrException(bounceIdResponse, "" + ch, null, true, "test=true");
        }
        else {
           this.onResponseOrException(bounceIdResponse, "Some long response data", null, true, "test=true");
        }
     }

   }

   public static void main(String[] args) {
      getInstance().testExact();
   }
}
