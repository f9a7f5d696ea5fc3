package net.fennetro.xbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

public class ServiceTOTest {

    @Test
    public void serviceTravelsAsXmlAndAnExceptionAnswerKeepsItsCode() {
        ServiceTO service = new ServiceTO();
        service.addProp("task", "getPoiList");
        service.addProp("maxCount", 10);
        service.addProp(PropTO.fillBase64("data", new byte[] { 0, 1, 2, (byte) 255 }));
        ServiceTO back = ServiceTO.parse(service.toXmlStr().getBytes(StandardCharsets.UTF_8));
        assertEquals("getPoiList", back.getPropValue("task", ""));
        assertEquals("10", back.getPropValue("maxCount", ""));
        assertFalse(back.isException());
        ServiceTO parsedEmpty = ServiceTO.parse(new ServiceTO().toXmlStr().getBytes(StandardCharsets.UTF_8));
        parsedEmpty.setTask("getPoiList");
        assertEquals("getPoiList", parsedEmpty.getPropValue("task", ""));

        ServiceTO error = new ServiceTO();
        error.addProp("resultMime", "application/fennetro.service.exception");
        error.addProp("errorCode", ErrorCode.USER_NO_DATA_FOUND.getErrorCode());
        error.addProp("result", "nothing there");
        ServiceTO errorBack = ServiceTO.parse(error.toXmlStr().getBytes(StandardCharsets.UTF_8));
        assertTrue(errorBack.isException());
        FennetroRtException ex = errorBack.getFennetroRtException();
        assertEquals(ErrorCode.USER_NO_DATA_FOUND, ex.getErrorCode());
        assertEquals("nothing there", ex.getMessage());
    }

    @Test
    public void topicIdsOfADeviceAreRecognised() {
        KeyOidParser nmea = new KeyOidParser(KeyOidParser.getNmeaTopicId("joe"));
        assertTrue(nmea.isDevice());
        assertTrue(nmea.isNmea());
        assertEquals("joe", nmea.getLoginName());
        assertFalse(new KeyOidParser(KeyOidParser.getCfgTopicId("joe")).isNmea());
    }
}
