/*
 * Specializes the script-facing Bluetooth device for wbox connections: it reports its type as
 * "wbox" and sends by handing each message to the connection's postFennetroMessage, reporting the
 * send as QUEUED.
 */
package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.bluetooth.BluetoothConnectionWbox;

import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsWboxBluetoothDevice extends JsBluetoothDevice
{
    private static Logger log = LoggerFactory.getLogger("JsWboxBluetoothDevice");
    private BluetoothConnectionWbox connection;

    public JsWboxBluetoothDevice(BluetoothConnectionWbox connection)
    {
        super(connection);
        this.connection = connection;
    }

    @Override
    @JavascriptInterface
    @JSFunction
    public String getType()
    {
        return "wbox";
    }

    @Override
    protected int performSendFennetro(String message, StringBuilder sb)
    {
        // The status text is always QUEUED, and the returned count is the message's character
        // length, which differs from its encoded byte count when it holds multi-byte characters.
        this.connection.postFennetroMessage(message);
        sb.append("QUEUED");
        int nbytes = message.length();
        return nbytes;
    }
}
