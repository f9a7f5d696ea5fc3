// Stand-in for a GSM modem behind a serial-over-IP box (a device that can't be had here): a plain
// TCP server that answers the AT commands ConiugoLanClient sends (ATE, AT+CMGF, AT+CMGS, AT+CMGL,
// AT+CMGD) in text mode, keeping the sent messages in memory. Start: java standin.smsmodem.SmsModemStandIn [port]
package standin.smsmodem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SmsModemStandIn implements Runnable {
    private final ServerSocket serverSocket;
    private final Map<Integer, String[]> messages = new TreeMap<>();
    private int nextIndex = 1;

    public SmsModemStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** @return the stored messages as index to {recipient, text} */
    public synchronized Map<Integer, String[]> getMessages() {
        return new TreeMap<>(messages);
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket s = serverSocket.accept()) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the client went away or the server is closed
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        boolean echo = true;
        String line;
        while ((line = readUntil(in, '\r')) != null) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (echo)
                write(out, line + "\r");
            String cmd = line.toUpperCase();
            if (cmd.startsWith("ATE")) {
                echo = !cmd.equals("ATE0");
                write(out, "\r\nOK\r\n");
            } else if (cmd.startsWith("AT+CMGF=")) {
                write(out, cmd.endsWith("1") ? "\r\nOK\r\n" : "\r\nERROR\r\n");
            } else if (cmd.startsWith("AT+CMGS=")) {
                write(out, "\r\n> ");
                String text = readUntil(in, (char) 0x1A);
                int index = store(line.substring(8).replace("\"", ""), (text == null) ? "" : text);
                write(out, "\r\n+CMGS: " + index + "\r\n\r\nOK\r\n");
            } else if (cmd.startsWith("AT+CMGL")) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, String[]> e : getMessages().entrySet())
                    sb.append("\r\n+CMGL: ").append(e.getKey()).append(",\"STO SENT\",\"")
                            .append(e.getValue()[0]).append("\",,\r\n").append(e.getValue()[1]);
                write(out, sb + "\r\n\r\nOK\r\n");
            } else if (cmd.startsWith("AT+CMGD=")) {
                write(out, delete(cmd.substring(8).trim()) ? "\r\nOK\r\n" : "\r\n+CMS ERROR: 321\r\n");
            } else if (cmd.equals("AT")) {
                write(out, "\r\nOK\r\n");
            } else {
                write(out, "\r\nERROR\r\n");
            }
        }
    }

    private synchronized int store(String recipient, String text) {
        messages.put(nextIndex, new String[] { recipient, text });
        return nextIndex++;
    }

    private synchronized boolean delete(String index) {
        try {
            return messages.remove(Integer.parseInt(index)) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String readUntil(InputStream in, char end) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != end)
            buf.write(b);
        return (b < 0 && buf.size() == 0) ? null : buf.toString(StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        SmsModemStandIn modem = new SmsModemStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 10001);
        System.out.println("SMS modem stand-in listening on 127.0.0.1:" + modem.getPort());
        modem.run();
    }
}
