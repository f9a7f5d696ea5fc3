package net.fennetro.rtk.reader;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the readers of a GNSS receiver's data. With an inputStream given, a reader thread hands
 * each chunk read to {@link #onData(byte[], int)}; without one, the owner of the connection calls
 * onData itself.
 * <p />
 * Stops the thread on {@link #cancel()}.
 */
public abstract class RtkDataReader {
   private static Logger log = LoggerFactory.getLogger("RtkDataReader");

   protected I_RtkData callback;
   protected boolean logDump;
   private final InputStream inputStream;
   private volatile boolean cancelled;
   private Thread readerThread;

   public RtkDataReader(I_RtkData callback, InputStream inputStream) {
      this.callback = callback;
      this.inputStream = inputStream;
   }

   /**
    * Starts the reader thread on the inputStream given; a subclass calls it at the end of its
    * constructor, once its own fields are set.
    */
   protected void start() {
      if (inputStream != null) {
         readerThread = new Thread(this::readLoop, getClass().getSimpleName());
         readerThread.setDaemon(true);
         readerThread.start();
      }
   }

   /**
    * Called with each chunk of incoming data.
    * @return what the chunk was parsed into, or null
    */
   public abstract Object onData(byte[] byt, int nBytes) throws IOException;

   public void cancel() {
      cancelled = true;
      if (readerThread != null)
         readerThread.interrupt();
   }

   private void readLoop() {
      byte[] buf = new byte[4096];
      try {
         if (callback != null)
            callback.onDeviceConnected();
         int n;
         while (!cancelled && (n = inputStream.read(buf)) >= 0) {
            if (n > 0)
               onData(buf, n);
         }
      } catch (IOException e) {
         if (!cancelled)
            log.warn("Reading failed: " + e.toString());
      }
      if (callback != null)
         callback.onConnectionClosed();
   }
}
