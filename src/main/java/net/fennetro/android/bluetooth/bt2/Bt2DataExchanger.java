/*
 * Runs a Bluetooth BT2 serial link. It takes the socket streams from a BluetoothDeviceFennetro,
 * reads incoming bytes on a daemon worker thread and hands them to the base class through
 * invokeOnData, while writes go straight to the output stream on the caller's thread. The expected
 * order is the constructor, then initialize to fetch the streams, then
 * startAndWaitForThreadToBeReady, which starts the worker and waits for it to begin. The worker
 * calls invokeOnConnect, reads until end of stream or an error, closes the BT2 socket and then
 * calls invokeOnDisconnect. shutdown marks the link as stopped and closes the socket from outside.
 */
package net.fennetro.android.bluetooth.bt2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.bluetooth.AbstractDataExchanger;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialInfo;
import net.fennetro.serial.ProtocolType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bt2DataExchanger extends AbstractDataExchanger implements I_SerialComm, I_SerialInfo {
   private static Logger log = LoggerFactory.getLogger("Bt2DataExchanger");
   private InputStream inStream; // Used for data input
   private OutputStream outStream; // Used for data output
   /**
    * Volatile because shutdown and isRunning clear or read it from other threads while the worker
    * sets it.
    */
   private volatile boolean running; // reader thread is active
   private boolean threadHasStarted;

   /**
    * A Thread can be started only once, so each instance supports one read session; any Throwable
    * escaping run goes to the crash reporter.
    */
   private Thread workerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try{
            Bt2DataExchanger. this.run();
        } catch (Throwable e) {
           CrashReportSenderFennetro.instance().onExceptionMainThread(Bt2DataExchanger. this, "", e);
        }
      }
   });

   public Bt2DataExchanger(BluetoothDeviceFennetro bluetoothDevice) throws IOException {
      super(bluetoothDevice);
      workerThread.setName("Bt2DataExchanger-Thread");
      workerThread.setDaemon(true);
      log.info("Created instance");
   }

   @Override
   public boolean initialize() {
      try {
         // Without a device no streams are fetched, so write keeps returning -1 because outStream
         // stays null.
         if (bluetoothDevice == null) {
            log.info("Exit BT2 thread, found no device which accepts connection");
            return false;
         }
         outStream = bluetoothDevice.getBluetoothSocketBt2().getOutputStream();
         inStream = bluetoothDevice.getBluetoothSocketBt2().getInputStream();
         log.info("I/O streams are ready");
         return true;
      }
      catch (Throwable e) {
         log.warn("Failed to connect RTK BT2 '" + toString() + ": " + e.toString());
         return false;
      }
   }

   @Override
   public void startAndWaitForThreadToBeReady() {
      // Start the thread
      log.info("Startup thread ...");
      workerThread.start();
      // Polls every 10 ms for up to 100 rounds, about one second. If the worker has not set
      // threadHasStarted by the last round, only a warning is logged, and the method returns
      // either way; an interrupt is printed and polling continues.
      for (int i = 0; i < 100; i++) {
         if (threadHasStarted())
            break;
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         if (i == 99) {
            log.warn("Thread has delay: BTDevice " + toString());
         }
      }
   }

   public void run() {
      // A second call while the worker is already reading returns at once.
      if(running ) return;
      try {
         log.info("BT2 startup thread " + bluetoothDevice.toString());
         running = true;
         // Set before invokeOnConnect, so the waiting caller can return while connect listeners
         // still run.
         threadHasStarted = true;

         invokeOnConnect();

         try {
            // read as long as bluetooth connection is ok
            readForever();
            log.info("Exit BT2 thread '" + toString() + "', inputStream loop ended");
         }
         catch (Throwable e) {
            log.warn("Failed to retrieve RTK data from '" + toString() + "': " + e.toString());
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
         }
         finally{
            // The socket is closed whether reading ended normally or threw. The outer finally then
            // clears running and reports the disconnect even if closing fails.
            bluetoothDevice.closeBt2();
         }
      }
      finally{
         running=false;
         invokeOnDisconnect();
      }
   }

   private void readForever() {
      log.info("BT2 read forever incoming data " + toString());
      // The same 4096-byte array is reused for every read, so bytes passed to invokeOnData are
      // overwritten by the next read; only the first len bytes are valid.
      byte[] buffer = new byte[4096]; // buffer store for the stream
      int len; // bytes returned from read()

      // Keep listening to the InputStream until end of stream or an exception occurs
      try {
         // Read from the InputStream.
         while ((len = inStream.read(buffer)) > -1) {
            // Pass the obtained bytes on
            synchronized (this) {
               invokeOnData(buffer, len);
            }
         }
         // Reached when read returns -1 at end of stream. IOExceptions end the loop with a log
         // line, and other Throwables also go to the crash reporter. Neither case rethrows, so run
         // still closes the socket.
         log.warn("Bluetooth " + toString() + " readForever terminated, len=" +len);
      } catch (IOException e) {
         log.warn("Bluetooth " + toString() + " readForever terminated with exception:" + e.toString());
      } catch (Throwable e) {
          CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
          log.warn("Bluetooth " + toString() + " readForever terminated with exception:" + e.toString());
      }
   }

   @Override
   public boolean isRunning() {
      return running;
   }

   /**
    * Write to the connected OutStream.
    * 
    * @param buffer
    *            The bytes to write
    */
   @Override
   public int writeAndFlush(ProtocolType protocol, byte[] buffer) {
      // The flush happens for any non-negative result, including 0 for an empty buffer; only -1
      // skips it.
      int status = write(protocol, buffer);
      if (status >= 0) {
         flush();
      }
      return status;
   }

   /**
    * Write without flush to the connected OutStream.
    * 
    * @param buffer
    *            The bytes to write
    */
   @Override
   public int write(ProtocolType protocol, byte[] buffer) {
      // Returns -1 before initialize has set the stream or on a write error, 0 for a null or empty
      // buffer, and otherwise the full buffer length, since OutputStream.write writes every byte
      // or throws.
      if (outStream == null)
         return -1;

      if (buffer == null || buffer.length == 0) {
         return 0;
      }

      try {
         outStream.write(buffer);
         return buffer.length;
      } catch (IOException e) {
        e.printStackTrace();
         return -1;
      }
   }

   @Override
   public void flush() {
      if (outStream != null) {
         try {
            outStream.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }


   @Override
   public boolean isConnected() {
      if (bluetoothDevice == null) 
         return false;

      return bluetoothDevice.isBluetoothSocketBt2Connected();
   }


   @Override
   public boolean threadHasStarted() {
      return threadHasStarted;
   }

   /**
    * Call from outside to end this thread.
    */
   @Override
   public void shutdown() {
      // Clearing running does not stop readForever, whose loop checks only the read result; the
      // worker ends once the stream ends or throws. The socket is closed only while connected,
      // after a 2 ms pause, and any failure is logged.
      running = false;
      if (hasBluetoothDevice())
         log.warn("Cancel of BT " + toString());
      try {
         if (isConnected()) {
            Thread.sleep(2);
            bluetoothDevice.closeBt2();
         }
      } catch (Throwable e) {
         log.warn(toString() + " cancel btSocket.close() throws: " + e.getMessage());
      }
   }

   @Override
   public String toString() {
      return super.toString();
   }

   @Override
   public int getRssi() {
      return bluetoothDevice.getRssi();
   }

   @Override
   public int getMtu() {
      return 0;
   }
}
