/*
 * Writes Bluetooth traffic as CSV lines into a file in the app cache directory while a recording
 * is open. startRecording opens the stream, recordRx and recordTx append one line per data block
 * and do nothing while no stream is open, and stopRecording closes the stream and hands back the
 * file. All public methods are synchronized on the instance, so lines written from different
 * threads are never interleaved.
 */
package net.fennetro.android.bluetooth;

import java.io.File;
import java.io.FileOutputStream;

import net.fennetro.android.FennetroApplication;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

public class BleRecorder {

    private File logFile;
    private FileOutputStream bleLog;
    
    private byte[] formatLog(BluetoothDeviceFennetro btDevice, byte[] data, String dir) {
        // One line per block, in the order timestamp, device address, device name, direction ("RX"
        // or "TX") and the data as hex; a null name is written as "null" by string concatenation.
        String line = IsoDateParser.getCurrentUTCTimestampT() +
                "," + btDevice.getAddress() +
                "," + btDevice.getName() +
                "," + dir +
                "," + FennetroConstants.byteArrayToHex(data) +
                "\n";
        // Encoded with the platform default charset.
        return line.getBytes();
    }

    public synchronized void recordRx(BluetoothDeviceFennetro btDevice, byte[] data) {
        if (bleLog == null)
            return;
        try {
            bleLog.write(formatLog(btDevice, data, "RX"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized void recordTx(BluetoothDeviceFennetro btDevice, byte[] data) {
        if (bleLog == null)
            return;
        try {
            bleLog.write(formatLog(btDevice, data, "TX"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized void startRecording() {
        // A second start while recording keeps the current file instead of opening a new one.
        if (bleLog != null)
            return;
        try {
            logFile = new File(FennetroApplication.instance().getCacheDir(), "BLE_LOG-" + IsoDateParser.getCurrentUTCTimestampT() + ".csv");
            // If the file cannot be opened, the exception is only printed and bleLog stays null,
            // so isRecording stays false and record calls are ignored.
            bleLog = new FileOutputStream(logFile);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized boolean isRecording() {
        return bleLog != null;
    }

    public synchronized File stopRecording() {
        try {
            // With no open recording, close throws a NullPointerException that is caught here, so
            // null is returned.
            bleLog.close();
            bleLog = null;
            File tmpFile = logFile;
            logFile = null;
            // Fields are cleared before returning, so the next startRecording creates a fresh
            // file.
            return tmpFile;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

}
