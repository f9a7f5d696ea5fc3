package net.fennetro.rtk.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A separate reader thread which listens on the inputStream given.
 * <p />
 * Stops the thread on {@link #cancel()}.
 */
public class RtkReaderRtcm extends RtkDataReader implements Runnable {

   /**
    * Delay and period are declared before msgScheduler so that they already hold their values when
    * the field initializer below schedules the task.
    */
   private int initDelayMillisec = 0;
   private int periodMilliSec = 100;
   private int collectDelayMilliSec = 100/2;
   
   private ByteArrayOutputStream out = new ByteArrayOutputStream();
   
   /**
    * A scheduled service which collects all RTCM messages and sends to NTRIP server.
    * <b>Important:</b> One single thread is used, so {@link I_RtkData#onObservation(byte[])} 
    * is called serialized.
    */
   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   /**
    * Scheduling starts while the instance is being created, with the period read once here, so
    * setPeriodMilliSec afterwards does not change the running rate.
    */
   private final ScheduledFuture<?> msgScheduler = scheduler.scheduleAtFixedRate(this, initDelayMillisec, periodMilliSec, TimeUnit.MILLISECONDS);
   
   private static Logger log = LoggerFactory.getLogger("RtkReaderRtcm");

   /**
    * Preamble byte that opens every RTCM 3 frame.
    */
   public static final int RTCM_START_CHAR = 0xD3;
   
   public RtkReaderRtcm(I_RtkData callback, InputStream inputStream) {
      super(callback, inputStream);
      start();
   }
   
   /**
    * Called from parent reader thread on incoming data.
    */
   @Override
   public Object onData(byte[] byt, int nBytes) throws IOException {

      // Collect data and let it processed by served
      out.write(byt, 0, nBytes);

      // Nothing is parsed here; the scheduled run() forwards whatever has been buffered.
      return null;
   }
   
   @Override
   public void cancel() {
      super.cancel();
      // Interrupts a collection that is sleeping, which the catch in run() absorbs; shutdown then
      // ends the single scheduler thread.
      msgScheduler.cancel(true);
      scheduler.shutdown();
   }

   /**
    * Collects the bytes and calls RtkDataListener onObservation() to send to NTRIP server
    */
   @Override
   public void run() {
      
      byte [] data = null;
      synchronized(out) {
         
         int nBytes = out.size();
         if (nBytes == 0) {
            return;
         }
         
         // Check if we got an RTCM message starting char:
         // This is done by sniffing the first byte
         if (nBytes < 20 && (out.toByteArray()[0] & 0xFF) == RTCM_START_CHAR) {
            try {
               out.wait(collectDelayMilliSec);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         
         // With no callback the bytes stay buffered and keep accumulating until one is set.
         if (callback != null) {
            if (logDump) log.info("Serial RTCM data collected " + out.size() + " bytes");
            data = out.toByteArray();
            out.reset();
         }
      }
      
      // The callback runs after the lock on out is released, so a slow receiver does not hold the
      // buffer monitor.
      if (data != null) {
         try {
            callback.onObservation(data);
         } catch (RuntimeException e) {
            log.error("Forwarding RTCM data failed", e);
         }
      }
      Thread.yield();
   }

   /**
    * See {@link #setPeriodMilliSec(int)}.
    */
   public int getPeriodMilliSec() {
      return periodMilliSec;
   }

   /**
    * The timer repeat rate in milli seconds when collecting all observations to send to NTRIP server. 
    */
   public void setPeriodMilliSec(int periodMilliSec) {
      this.periodMilliSec = periodMilliSec;
   }

}
