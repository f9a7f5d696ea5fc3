package net.fennetro.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;

import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;

/** The regatta participants list, from the organiser's CSV file or from the messaging topic. */
public class RegattaTeilnehmerInfosTest {

  private static final String CSV = "2011-07-21 21:20:14.032;20 14.2473 N 71 10.6987 W;40;0\n"
      + "idnr;zulnr;schiffname;name;vorname;mobil;email;segelnr\n"
      + "12;bo 7;Sea Wind;Muster;Max;0171 1234567;Max.Muster@Mail.Example;sui 123\n"
      + "0;;;Doe;Jane;;;\n"
      + "13;kn 1\n";

  @Test
  public void participantsFromFileAndTopic() throws Exception {
    File file = File.createTempFile("TrackPub", ".csv");
    Files.write(file.toPath(), CSV.getBytes(Charset.forName("ISO-8859-15")));
    RegattaTeilnehmerInfos infos = new RegattaTeilnehmerInfos(new Global(new String[0]), null, "RUND UM");
    infos.loadTeilnehmerListeFromFile(file.getAbsolutePath());
    // found by boat name, registration or id, ignoring case and blanks
    PropertyCollection seaWind = infos.getTeilnehmer("seawind");
    assertEquals("Muster", seaWind.getValue("lastName"));
    assertEquals("Max", seaWind.getValue("firstName"));
    assertEquals("max.muster@mail.example", seaWind.getValue("email"));
    assertEquals("SUI123", seaWind.getValue("segelnr"));
    assertEquals("2011-07-21 19:20:14.032Z", seaWind.getValue("ts"));
    assertTrue(seaWind == infos.getTeilnehmerOrNull("BO7") && seaWind == infos.getTeilnehmerOrNull("12"));
    // the short line is skipped; an unknown boat gets the default entry
    assertNull(infos.getTeilnehmerOrNull("13"));
    assertEquals("-1", infos.getTeilnehmer("Nobody").getValue("idnr"));
    // by one field: "sui 123" matches, a column the file lacks matches no one
    assertTrue(seaWind == infos.getTeilnehmerOrNull("segelnr", "sui 123"));
    assertNull(infos.getTeilnehmerOrNull("club", "SVK"));

    File passwd = File.createTempFile("passwd", ".txt");
    Files.write(passwd.toPath(), "organiser:secret\nregatta:pw\n".getBytes("UTF-8"));
    StandInServer server = new StandInServer(0, "127.0.0.1", passwd.getAbsolutePath()).start();
    try {
      Properties props = new Properties();
      props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
      props.put("dispatch/connection/plugin/socket/port", "" + server.getPort());
      Global glob = new Global(props);
      ZenviVexAccess con = new ZenviVexAccess(glob);
      con.connect(new ConnectQos(glob, "organiser", "secret"), (cbSessionId, key, content, qos) -> "");
      PropertyCollections list = RegattaTeilnehmerInfos.readRundumTeilnehmerFile(CSV.replace("Sea Wind", "Blue Moon"), null);
      con.publish(new MsgUnit(new PublishKey(glob, "skipper.regatta.rundum.teilnehmer", "text/xml"), list.toXml().toString().getBytes("UTF-8"), new PublishQos(glob)));
      RegattaTeilnehmerInfos fromTopic = new RegattaTeilnehmerInfos(glob, con, "RUND UM");
      fromTopic.loadTeilnehmerListeFromTopic();
      assertEquals("Muster", fromTopic.getTeilnehmer("Blue Moon").getValue("lastName"));
      // without a connection it logs in itself, with the login of the settings
      props.put("loginName", "regatta");
      props.put("passwd", "pw");
      RegattaTeilnehmerInfos ownLogin = new RegattaTeilnehmerInfos(new Global(props), null, "RUND UM");
      ownLogin.loadTeilnehmerListeFromTopic();
      assertEquals("Muster", ownLogin.getTeilnehmer("Blue Moon").getValue("lastName"));
      ownLogin.shutdown();
      con.disconnect(null);
    } finally {
      server.shutdown();
    }
  }
}
