package net.fennetro.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.telekom.TelekomSimClient;
import net.fennetro.telekom.TelekomSimDetails;
import net.fennetro.util.FennetroRtException;

/**
 * The Knox and Telekom REST clients against a loopback stand-in of both services: bearer tokens
 * from the files in the home directory, request paths and parameters, answers parsed.
 */
public class ManagementRestClientsTest {

    @Test
    public void knoxGroupsAndDevicesAndTelekomSims() throws Exception {
        Map<String, String> answers = Map.of(
                "GET /emm/oapi/group/selectGroups bearer knox-token", "{\"resultCode\":\"0\",\"resultMessage\":\"No Error\",\"resultValue\":{\"groups\":[{\"groupId\":\"g1\",\"groupName\":\"Fleet\",\"deviceCount\":3}]}}",
                "POST /emm/oapi/device/selectDeviceInfoByImei bearer knox-token imei=356938035643809", "{\"resultCode\":\"0\",\"resultMessage\":\"No Error\",\"resultValue\":{\"deviceId\":\"d1\",\"imei\":\"356938035643809\"}}",
                "POST /auth/token null grant_type=client_credentials", "{\"access_token\":\"telekom-token\"}",
                "GET /partner/sims/8949000000000000001 bearer telekom-token", "{\"SimDetails\":{\"iccid\":\"8949000000000000001\",\"status\":\"Active\",\"field1\":\"tracker1\"}}");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization")
                    + (body.contains("grant_type=client_credentials") && body.contains("client_secret=secret") ? " grant_type=client_credentials" : body.isEmpty() ? "" : " " + body);
            String answer = answers.get(request);
            byte[] bytes = (answer == null ? "{\"unexpected\":\"" + request + "\"}" : answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        File home = Files.createTempDirectory("home").toFile();
        Files.writeString(new File(home, "knoxToken").toPath(), "knox-token\n");
        Files.writeString(new File(home, "telekomClientSecret").toPath(), "secret\n");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        System.setProperty("KNOX_BASE_URL", base + "/emm/oapi");
        System.setProperty("TELEKOM_BEARER_URL", base + "/auth/token");
        System.setProperty("TELEKOM_BASE_URL", base + "/partner");
        try {
            KnoxGroupInfo fleet = new KnoxGroupClient().getGroups().getGroupInfoByName("Fleet");
            assertEquals("g1", fleet.getGroupId());
            assertEquals(Integer.valueOf(3), fleet.getDeviceCount());
            assertEquals("d1", new KnoxDeviceClient().getDeviceInfoByIMEI("356938035643809").getDeviceId());
            try {
                new KnoxDeviceClient().getDeviceInfoByIMEI("000");
                fail("an unknown device is an error");
            } catch (FennetroRtException expected) {
            }

            TelekomSimDetails sim = new TelekomSimClient().getSimDetails("8949000000000000001");
            assertEquals("Active", sim.getStatus());
            assertEquals("tracker1", sim.getLoginName());
        } finally {
            System.setProperty("user.home", userHome);
            http.stop(0);
        }
    }
}
