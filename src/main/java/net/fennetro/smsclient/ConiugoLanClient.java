/*
 * Drives a GSM modem reached through a serial-over-IP box by writing AT commands on one TCP socket
 * and reading the modem's text replies line by line. connect must succeed first, since it sets the
 * socket and both streams that every command method uses. Each command method writes its command
 * ending in CR and then blocks in readResponse until the reply ends. test shows the intended
 * order: select text mode, send an SMS, list messages, delete one and list again, after which
 * shutdown closes the socket.
 */
package net.fennetro.smsclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fennetro.util.IsoDateParser;

public class ConiugoLanClient {

    /**
     * Null until connect succeeds; every command method and shutdown dereference it or its
     * streams, so they all need a successful connect first.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream os;

    public final char CR = (char) 0x0D;

    public final char LF = (char) 0x0A;

    public final char CTRL_Z = (char) 0x1A;

    /**
     * Byte limit applied in sendSms after umlauts are spelled out, so the expansion itself can
     * push a text past it.
     */
    public final int MAX_US_ASCII_SMS_LEN = 160;

    public void log(String s) {
        System.out.println(s);
    }

    /** The serial-over-IP box of the modem; the program's arguments, by default 192.168.1.100 10001 */
    String host = "192.168.1.100";
    int port = 10001;

    public boolean connect() {
        // Up to ten attempts with a one second pause after each failure, including the last, so an
        // unreachable host costs about ten seconds before false is returned.
        for (int i = 0; i < 10; ++i) {
            try {
                log("Connecting " + host + ":" + port + " ...");

                socket = new Socket(host, port); // Server via Serial over IP
                os = socket.getOutputStream();
                in = socket.getInputStream();

                log("Opened " + host + ":" + port + " local=" + socket.getLocalPort());
                return true;
            } catch (Throwable e) {
                log("Failed #" + i + " connecting " + host + ":" + port + ", trying again in 1sec ...: " + e.toString());

                try {
                    // An interrupt here is only printed and the loop keeps retrying.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        log("NO SERVER AVAILABLE " + host + ":" + port);

        return false;
    }

    public String choosePDU(boolean isPdu) throws IOException {
        // Mode 0 selects PDU mode and 1 text mode; sendSms writes plain text after a quoted
        // number, so it relies on mode 1 being set first, as test does.
        String cmd = "AT+CMGF=" + (isPdu ? '0' : '1');
        os.write(cmd.getBytes());
        os.write('\r');
        os.flush();
        log("Sent " + cmd + "\r");

        return readResponse(null);
    }

    public String sendSms(String recipient, String content) throws IOException {
        String contentNoUmlaut = content;
        // Umlauts and sharp s are spelled out before encoding, e.g. "Hällo Wörld" becomes "Haello
        // Woerld"; any other non-ASCII character becomes '?' when encoded as US-ASCII.
        contentNoUmlaut = contentNoUmlaut.replace("\u00e4", "ae");
        contentNoUmlaut = contentNoUmlaut.replace("\u00c4", "Ae");
        contentNoUmlaut = contentNoUmlaut.replace("\u00f6", "oe");
        contentNoUmlaut = contentNoUmlaut.replace("\u00d6", "Oe");
        contentNoUmlaut = contentNoUmlaut.replace("\u00fc", "ue");
        contentNoUmlaut = contentNoUmlaut.replace("\u00dc", "Ue");
        contentNoUmlaut = contentNoUmlaut.replace("\u00df", "ss");

        byte[] contentBytes = contentNoUmlaut.getBytes(StandardCharsets.US_ASCII);
        String ascii = Arrays.toString(contentBytes);
        // Longer text is cut to its first 160 bytes, so a 170-character message loses its last 10.
        if (contentBytes.length > MAX_US_ASCII_SMS_LEN) {
            byte[] tmp = new byte[MAX_US_ASCII_SMS_LEN];
            System.arraycopy(contentBytes, 0, tmp, 0, MAX_US_ASCII_SMS_LEN);
            contentBytes = tmp;
        }

        String cmd = "AT+CMGS=\"" + recipient + "\"";
        os.write(cmd.getBytes());
        os.write('\r');
        // Waits for the modem's answer to the number before the body is written; the wait ends on
        // text containing CMGS, a line reading OK, or any ERROR.
        readResponse("CMGS");
        os.write(contentBytes);
        // Ctrl-Z ends the message body and tells the modem to send it.
        os.write(0x1A); //vbCtrlZ
        os.flush();
        log("Sent SMS " + cmd + "\r" + contentNoUmlaut + CTRL_Z);

        return readResponse(null);
    }

    public String readSms() throws IOException {
        String cmd = "AT+CMGL=\"" + "ALL" + "\"";
        os.write(cmd.getBytes());
        os.write('\r');
        os.flush();
        log("Read SMS " + cmd + "\r");

        return readResponse(null);
    }

    public String deleteSms(int nr) throws IOException {
        String cmd = "AT+CMGD=" + nr;
        os.write(cmd.getBytes());
        os.write('\r');
        os.flush();
        log("Delete SMS " + cmd + "\r");

        return readResponse(null);
    }

    public void shutdown() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readResponse(String promptGt) {
        try {
            log("Reading response ...");

            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
                // "OK" must be a line of its own; the other markers are searched in all accumulated
                // text. readLine blocks until one of these appears or the stream ends.
                if (line.trim().equals("OK") || sb.toString().contains("ERROR") || (promptGt != null && promptGt.length() > 0 && sb.toString().contains(promptGt))) {
                    break;
                }
            }

            String s = sb.toString();
            log(s);
            return s;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A read failure is printed and turned into an empty string rather than thrown to the
        // caller.
        return "";
    }

    public String read() throws IOException {
        byte[] bytes = new byte[1024];
        int length = in.read(bytes);
        return new String(bytes, 0, length, "UTF-8");
    }

    public void test() {
        try {
            choosePDU(false);

            sendSms(MOB_NUMBER_TEST, "H\u00e4llo W\u00f6rld #" + IsoDateParser.getCurrentUTCTimestamp());

            readSms();

            //Delete SMS number 3
            deleteSms(3);
            readSms();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final static String MOB_NUMBER_TEST = "+15555550100";

    public static void main(String[] args) {
        ConiugoLanClient client = new ConiugoLanClient();
        // Host and port are taken only when both are given; a single argument leaves both
        // defaults, and a non-numeric port throws NumberFormatException.
        if (args.length > 1) {
            client.host = args[0];
            client.port = Integer.parseInt(args[1]);
        }
        if (!client.connect()) {
            System.exit(1);
        }

        client.test();
        client.shutdown();

        try {
            // Keeps the process alive about 100 seconds after the socket is closed, then exits
            // with status 0.
            Thread.sleep(100000);
            client.log("Bye !");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        System.exit(0);
    }
}
