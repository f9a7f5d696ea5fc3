package net.fennetro.rtk.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.RtkLocationData;
import net.fennetro.rtk.rtcm.RtcmParser1005Test;
import net.fennetro.util.GpsData;

public class RtkReadersTest {

    static class Events implements I_RtkData {
        final List<Object> events = new ArrayList<>();
        final ByteArrayOutputStream observations = new ByteArrayOutputStream();
        final CountDownLatch closed = new CountDownLatch(1);
        public void onDeviceConnected() { }
        public synchronized void onObservation(byte[] obs) { observations.write(obs, 0, obs.length); }
        public void onSatelliteInfo(SatellitesManager satInfo) { events.add(satInfo); }
        public void onFennetro(BleFennetroInfo wi) { events.add(wi); }
        public void onConnectionClosed() { closed.countDown(); }
        public void onLocation(RtkLocationData locationData) { events.add(locationData); }
    }

    static String nmea(String s) {
        return s + "*" + GpsData.calcChecksum(s) + "\r\n";
    }

    @Test
    public void nmeaReaderReportsFixesSatellitesAndDeviceInfo() {
        Events cb = new Events();
        RtkReaderNmea reader = new RtkReaderNmea(cb, null, new BleAddress("AA:BB:CC:DD:EE:FF", "RoyalFix-1"));
        String lines = nmea("$GNGGA,123519,4807.038,N,01131.000,E,4,12,0.6,545.4,M,46.9,M,1.0,0001")
                + nmea("$GPGSV,1,1,02,14,25,080,42,15,02,320,43,1");
        Object last = reader.onData(lines.getBytes(), lines.length());
        assertEquals(2, cb.events.size());
        RtkLocationData fix = (RtkLocationData) cb.events.get(0);
        assertSame(fix, last);
        assertEquals(48.1173, fix.getLat(), 1e-9);
        assertTrue(fix.getRawNmea().startsWith("$GNGGA"));
        assertEquals(2, ((SatellitesManager) cb.events.get(1)).countSatellites());

        String info = "$FENNETRO,bat=3.9,fw=2\r\n";
        Object parsed = reader.onData(info.getBytes(), info.length());
        assertSame(parsed, reader.getBleFennetroInfo());
        assertEquals("2", reader.getBleFennetroInfo().getFirmwareVersion());
        assertEquals("AABBCCDDEEFF", reader.getBleFennetroInfo().getAddress());
    }

    @Test
    public void nmeaReaderReadsTheStreamItIsGiven() throws Exception {
        Events cb = new Events();
        String fix = nmea("$GNGGA,123519,4807.038,N,01131.000,E,4,12,0.6,545.4,M,46.9,M,1.0,0001");
        new RtkReaderNmea(cb, new ByteArrayInputStream(fix.getBytes()), null);
        assertTrue(cb.closed.await(5, TimeUnit.SECONDS));
        assertEquals(48.1173, ((RtkLocationData) cb.events.get(0)).getLat(), 1e-9);
    }

    @Test
    public void rtcmReaderHandsOnTheStreamItReads() throws Exception {
        byte[] frame = RtcmParser1005Test.frame1005(47.78, 9.16, 500);
        byte[] stream = new byte[frame.length * 3];
        for (int i = 0; i < 3; i++)
            System.arraycopy(frame, 0, stream, i * frame.length, frame.length);
        Events cb = new Events();
        RtkReaderRtcm reader = new RtkReaderRtcm(cb, new ByteArrayInputStream(stream));
        assertTrue(cb.closed.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && cb.observations.size() < stream.length; i++)
            Thread.sleep(20);
        reader.cancel();
        assertArrayEquals(stream, cb.observations.toByteArray());
    }

    @Test
    public void rtcmReaderWaitsForTheRestOfAShortFrameStart() throws Exception {
        byte[] frame = RtcmParser1005Test.frame1005(47.78, 9.16, 500);
        List<Integer> sizes = new ArrayList<>();
        Events cb = new Events() {
            public synchronized void onObservation(byte[] obs) { sizes.add(obs.length); super.onObservation(obs); }
        };
        RtkReaderRtcm reader = new RtkReaderRtcm(cb, null);
        reader.onData(frame, 10);
        // the rest comes while the collector waits for it
        for (int i = 0; i < 200 && !collectorWaits(); i++)
            Thread.sleep(5);
        reader.onData(Arrays.copyOfRange(frame, 10, frame.length), frame.length - 10);
        for (int i = 0; i < 50 && cb.observations.size() < frame.length; i++)
            Thread.sleep(20);
        reader.cancel();
        assertEquals(Arrays.asList(frame.length), sizes);
    }

    static boolean collectorWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement el : e.getValue()) {
                if (el.getClassName().equals(RtkReaderRtcm.class.getName()) && el.getMethodName().equals("run"))
                    return e.getKey().getState() == Thread.State.TIMED_WAITING;
            }
        }
        return false;
    }

    @Test
    public void rtcmReaderGoesOnAfterAFailedForward() throws Exception {
        byte[] frame = RtcmParser1005Test.frame1005(47.78, 9.16, 500);
        AtomicInteger calls = new AtomicInteger();
        Events cb = new Events() {
            public synchronized void onObservation(byte[] obs) {
                if (calls.getAndIncrement() == 0)
                    throw new IllegalStateException("send failed");
                super.onObservation(obs);
            }
        };
        RtkReaderRtcm reader = new RtkReaderRtcm(cb, null);
        reader.onData(frame, frame.length);
        for (int i = 0; i < 50 && calls.get() == 0; i++)
            Thread.sleep(20);
        reader.onData(frame, frame.length);
        for (int i = 0; i < 50 && cb.observations.size() < frame.length; i++)
            Thread.sleep(20);
        reader.cancel();
        assertArrayEquals(frame, cb.observations.toByteArray());
    }
}
