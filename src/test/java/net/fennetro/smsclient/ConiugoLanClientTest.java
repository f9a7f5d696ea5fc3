package net.fennetro.smsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import standin.smsmodem.SmsModemStandIn;

public class ConiugoLanClientTest {

    @Test
    public void sendsListsAndDeletesSmsThroughTheModem() throws Exception {
        SmsModemStandIn modem = startModem();
        ConiugoLanClient client = clientOf(modem);
        try {
            assertTrue(client.connect());
            assertTrue(client.choosePDU(false).contains("OK"));

            StringBuilder longText = new StringBuilder("Gr\u00fc\u00dfe aus M\u00fcnchen ");
            while (longText.length() < 200)
                longText.append('x');
            assertTrue(client.sendSms("+15555550100", longText.toString()).contains("+CMGS: 1"));
            Map<Integer, String[]> sent = modem.getMessages();
            assertEquals("+15555550100", sent.get(1)[0]);
            assertEquals(160, sent.get(1)[1].length());
            assertTrue(sent.get(1)[1].startsWith("Gruesse aus Muenchen x"));

            assertTrue(client.readSms().contains("+CMGL: 1"));
            assertTrue(client.deleteSms(1).contains("OK"));
            assertTrue(client.deleteSms(1).contains("ERROR"));
            assertFalse(client.readSms().contains("+CMGL: "));
        } finally {
            client.shutdown();
            modem.close();
        }
    }

    @Test
    public void listsMessagesWhoseTextHoldsOk() throws Exception {
        SmsModemStandIn modem = startModem();
        ConiugoLanClient client = clientOf(modem);
        try {
            assertTrue(client.connect());
            assertTrue(client.choosePDU(false).contains("OK"));
            client.sendSms("+15555550100", "Looks OK to me");
            client.sendSms("+15555550100", "See you");

            assertTrue(client.readSms().contains("+CMGL: 2"));
            assertTrue(client.deleteSms(2).contains("OK"));
        } finally {
            client.shutdown();
            modem.close();
        }
    }

    private static SmsModemStandIn startModem() throws Exception {
        SmsModemStandIn modem = new SmsModemStandIn(0);
        Thread t = new Thread(modem);
        t.setDaemon(true);
        t.start();
        return modem;
    }

    private static ConiugoLanClient clientOf(SmsModemStandIn modem) {
        ConiugoLanClient client = new ConiugoLanClient();
        client.host = "127.0.0.1";
        client.port = modem.getPort();
        return client;
    }
}
