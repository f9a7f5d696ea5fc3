package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.util.GpsData;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server reads and changes the device's settings and fetches its log. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsCommandsTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /**
     * setSetting changes the tracking rate (kept, as it is durable) and the log level;
     * getSettings answers on the status topic with the rate and the device's state.
     */
    @Test
    public void setSettingThenGetSettings() throws Exception {
        PropertyCollection settings = new PropertyCollection();
        settings.put(new PropertyPair("trackingRate", "Vtrt=60,Vtrd=50", true));
        settings.put("logLevel", "ERROR");
        backend.command(Backend.withData(Backend.task("setSetting"), settings));
        backend.command(Backend.task("getSettings"));

        Backend.Msg answer = backend.await("device.demo.status", "getSettings", 10000);
        assertNotNull(answer);
        ServiceTO service = ServiceListTO.parse(answer.content).getServices().get(0);
        PropertyCollection state = PropertyCollection.parseXml(service.getResultString());
        assertTrue(state.getValue("trackingRate"), state.getValue("trackingRate").contains("Vtrt=60"));
        assertEquals("80", state.getValue(GpsData.KEY_BATTERY_LEVEL_PERCENT));
        assertEquals("ANDROID", state.getValue("deviceEnum"));
        assertEquals(app.service(false).findDeviceID(), state.getValue("deviceGuid"));
        assertTrue(app.sharedPreferences.getString("config_tracking_rate", "").contains("Vtrt=60"));
        assertEquals(Level.SEVERE, JavaLoggingRedirector.fennetroLogHandler.getLevel());
    }

    /** getLog answers with the lines of the app's log. */
    @Test
    public void getLogSendsTheLog() throws Exception {
        backend.command(Backend.task("getLog"));
        Backend.Msg answer = backend.await("device.demo.status", "getLog", 10000);
        assertNotNull(answer);
        String log = ServiceListTO.parse(answer.content).getServices().get(0).getResultString();
        assertTrue(log, log.contains("activated: sending JDK log messages to our own handler"));
    }
}
