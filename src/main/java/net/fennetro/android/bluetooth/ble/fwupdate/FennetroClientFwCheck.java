/*
 * Connects a messaging client to the firmware server and asks it for firmware metadata and
 * firmware details through the "track" service's getLocations task, handing the results to a
 * FirmwareUpdateChecker. The constructor fills the client settings and calls init. connect then
 * logs on and registers this instance as the callback, so server replies arrive in update.
 * queryDeviceMeta looks up a device's meta entry by a serial-number attribute, and
 * queryFirmwareInfo looks up a firmware entry by its guid attribute; both build their request in
 * createServiceTOSinglePoiFiltered. update tells the two reply kinds apart by comparing each
 * result's POI id with the two ids from the FirmwareDownloadInfoBase.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import java.util.Properties;

import net.fennetro.client.FennetroClientBase;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.QueryFilter;
import net.fennetro.xbservice.PropTO;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.ZenviVexException;

/**
 * Process the firmware queries.
 */
public class FennetroClientFwCheck extends FennetroClientBase
{
   /**
    * Default host, port, login and password for the socket connection; the constructor writes them
    * into the client settings, and the login also names the QueryFilter of every query.
    */
   public static final String FIRMWARE_SERVER = "fw.vendor.example";
   public static final int FIRMWARE_SERVER_PORT = 3412;
   public static final String FIRMWARE_SERVER_LOGIN = "ota-checker";
   public static final String FIRMWARE_SERVER_PASSWORD = "PASSWORD_PLACEHOLDER";

   protected static final Logger log = LoggerFactory.getLogger("FennetroClientFwCheck");
   /**
    * Keeps the logon result returned by connect.
    */
   private ConnectReturnQos connectReturnQos;
   /**
    * Receives the parsed replies from update: meta entries, firmware details, or the report that
    * nothing was found.
    */
   private FirmwareUpdateChecker updateChecker;
   /**
    * Supplies the two POI ids and the serial-number attribute name that the queries use and that
    * update matches replies against.
    */
   private FirmwareDownloadInfoBase firmwareDownloadInfo;

   public FennetroClientFwCheck(FirmwareUpdateChecker updateChecker, FirmwareDownloadInfoBase firmwareDownloadInfo) {
      this.updateChecker = updateChecker;
      this.firmwareDownloadInfo = firmwareDownloadInfo;

      java.util.Properties initialEnvs = new java.util.Properties();

      // The verbose level is set both as a JVM system property and in the settings passed to init.
      System.setProperty("property.verbose", "0");
      initialEnvs.put("property.verbose", "0");

      // Disable the usage of the org.zenviVex.util.Plugin classloader and use the default
      initialEnvs.put("useZenviVexClassloader", "false");
      initialEnvs.put("zenviVex/java.util.logging", "false");
      initialEnvs.put("zenviVex/jmx/support", "false");

      // General - begin

      // Instead of a persistent store just for plain message queuing, use the RAM variant.
      initialEnvs.put("QueuePlugin[RAM][1.0]", "org.zenviVex.util.queue.ram.RamQueuePlugin");

      // General - end

      // Client protocol - begin

      // Plain socket connection instead of NIO.
      initialEnvs.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection");

      initialEnvs.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl");

      // The port is stored as a String because Properties.getProperty returns null for values that
      // are not Strings.
      if (!initialEnvs.containsKey("dispatch/connection/plugin/socket/hostname"))
         initialEnvs.put("dispatch/connection/plugin/socket/hostname", FIRMWARE_SERVER);

      if (!initialEnvs.containsKey("dispatch/connection/plugin/socket/port"))
         initialEnvs.put("dispatch/connection/plugin/socket/port", "" + FIRMWARE_SERVER_PORT);

      if (!initialEnvs.containsKey("session.name"))
         initialEnvs.put("session.name", FIRMWARE_SERVER_LOGIN);

      if (!initialEnvs.containsKey("passwd"))
         initialEnvs.put("passwd", FIRMWARE_SERVER_PASSWORD);
      
      if (!initialEnvs.containsKey("dispatch/connection/pingInterval"))
         initialEnvs.put("dispatch/connection/pingInterval", "0");
      
      if (!initialEnvs.containsKey("plugin/socket/compress/type"))
         initialEnvs.put("plugin/socket/compress/type", "zlib:stream");
   
      if (!initialEnvs.containsKey("ClientProtocolPlugin[SOCKET][1.0]"))
         initialEnvs.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection,compress/type=zlib:stream");
   
      if (!initialEnvs.containsKey("ClientCbServerProtocolPlugin[SOCKET][1.0]"))
         initialEnvs.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl,compress/type=zlib:stream");

      // Client authentication uses the plugin registered under the name fennetro, version 1.0,
      // which is the htpasswd client plugin set just below.
      if (!initialEnvs.containsKey("Security.Client.DefaultPlugin"))
              initialEnvs.put("Security.Client.DefaultPlugin", "fennetro,1.0");

      if (!initialEnvs.containsKey("Security.Client.Plugin[fennetro][1.0]"))
              initialEnvs.put("Security.Client.Plugin[fennetro][1.0]", "org.zenviVex.authentication.plugins.htpasswd.ClientPlugin");
      
      // Client protocol - end

      // No callback retries
      if (!initialEnvs.containsKey("dispatch/callback/retries"))
         initialEnvs.put("dispatch/callback/retries", "0");

      // Session timeout (milliseconds)
      if (!initialEnvs.containsKey("session.timeout"))
         initialEnvs.put("session.timeout", "0");
      
      if (!initialEnvs.containsKey("session.maxSessions"))
         initialEnvs.put("session.maxSessions", "10000");
  
      if (!initialEnvs.containsKey("QueuePlugin[CACHE][1.0]"))
         initialEnvs.put("QueuePlugin[CACHE][1.0]", "org.zenviVex.util.queue.cache.CacheQueueInterceptorPlugin,persistentQueue=JDBC,transientQueue=RAM");

      if (!initialEnvs.containsKey("queue/connection/defaultPlugin"))
         initialEnvs.put("queue/connection/defaultPlugin", "RAM,1.0");

      // Must come last, so that init sees every setting put above.
      init(initialEnvs);
   }

   public boolean connect() {
      try {
         // Requests point-to-point messages and synchronous try mode, and attaches the library
         // version as a client property.
         ConnectQos connectQos = new ConnectQos(glob);
         connectQos.setPtpAllowed(true);
         connectQos.getData().addClientProperty("zenviVex.version", xbAccess.getGlobal().getVersion());
         connectQos.setTrySyncMode(true);
         // Passing this as the callback is what routes later server replies into update.
         connectReturnQos = xbAccess.connect(connectQos, this); // Logon
      } catch (org.zenviVex.util.ZenviVexException e) {
         // Any library exception during logon is printed and reported as false; no retry is made.
         e.printStackTrace();
         return false;
      }

      // ota queries are executed through queryDeviceMeta
      return true;
   }

   /**
    * Builds a getLocations request on the track service, limited to one POI id and one attribute
    * equal to a value. The filter is given twice: as data: props on the request and again as props
    * from a QueryFilter named after the login. Example: attribName guid and attribValue abc give
    * the prop data:filterAttrib/guid=abc and the filter entry filterAttrib/guid=abc. Results are
    * requested as a JSON array of GPS data, which update parses.
    */
   private ServiceTO createServiceTOSinglePoiFiltered(String poiUniqueId, String attribName, String attribValue) {
      QueryFilter queryFilter = new QueryFilter(FIRMWARE_SERVER_LOGIN);
      queryFilter.add("filterAttrib/" + attribName, attribValue);
      queryFilter.add("poiUniqueId", poiUniqueId);

      ServiceTO queryTO = new ServiceTO();
      queryTO.setServiceName("track");
      queryTO.setTaskType("named");
      queryTO.setTask("getLocations");
      // Widens the account filters so that all friends, inactive accounts and expired accounts are
      // included.
      queryTO.addProp("data:filter/allFriendOf", true);
      queryTO.addProp("data:filter/activeAccountOnly", false);
      queryTO.addProp("data:filter/notExpiredAccountOnly", false);
      queryTO.addProp("data:filter/poiUniqueId", poiUniqueId);
      queryTO.addProp("data:filterAttrib/" + attribName, attribValue);
      queryTO.addProp("resultMime", "application/fennetro.service.gpsdata-arr+json");

      for (PropTO prop : queryFilter.toPropTOs())
         queryTO.addProp(prop);

      return queryTO;
   }

   /**
    * Query the firmware meta to fetch the GUID.
    */
   public void queryDeviceMeta(final String inputIdValue) {
      String poiId = firmwareDownloadInfo.getPoiUniqueIdMeta();
      String inputId = firmwareDownloadInfo.getInputIdSerialNumber();
      // The attribute name comes from the download info and the caller supplies its value. The
      // reply arrives later in update, which passes it to onMetaReceived.
      ServiceTO queryTO = createServiceTOSinglePoiFiltered(poiId, inputId, inputIdValue);
      log.warn("OTA BLE query " + updateChecker.getName() + " " + poiId + " and " + inputId);
      super.sendServiceTO(queryTO);
   }

   /**
    * Query the firmware info (GUID within an attribute).
    */
   public void queryFirmwareInfo(final String guid) {
      String poiId = firmwareDownloadInfo.getPoiUniqueIdFw();
      QueryFilter queryFilter = new QueryFilter(FIRMWARE_SERVER_LOGIN);
      String attrib = "guid";
      // Matches the firmware POI whose guid attribute equals the given guid; update passes the
      // reply to onFwDetailReceived.
      ServiceTO queryTO = createServiceTOSinglePoiFiltered(poiId, attrib, guid);
      log.warn("OTA BLE query " + updateChecker.getName() + " " + poiId + " and " + queryFilter);
      super.sendServiceTO(queryTO);
   }

   /**
    * Called when a subscription/get matched.
    */
   @Override
   public String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos) throws ZenviVexException {
      // A failed update is dropped, returning null before any parsing.
      if (!updateQos.isOk())
         return null;
      String poiIdFwMeta = firmwareDownloadInfo.getPoiUniqueIdMeta();
      String poiIdFwInfo = firmwareDownloadInfo.getPoiUniqueIdFw();
      ServiceListTO serviceListTO = ServiceListTO.parse(content);
      // One message may hold several services; only getLocations results are used and any others
      // are ignored.
      for (ServiceTO serviceTO : serviceListTO.getServices()) {
         if ("getLocations".equals(serviceTO.getTask())) {
            GpsDatas gpsDatas = GpsDatas.parseFromJsonArray(serviceTO.getResultString());
            for (GpsData gpsData : gpsDatas.getGpsDataList()) {
               // Both query kinds come back along this same path, so each entry is routed by its
               // POI id without the input id: the meta id goes to onMetaReceived, the firmware id
               // to onFwDetailReceived, and any other id is skipped.
               if (poiIdFwMeta.equals(gpsData.getPoiUniqueIdWithoutInputId())) {
                  updateChecker.onMetaReceived(gpsData);
               }
               else if (poiIdFwInfo.equals(gpsData.getPoiUniqueIdWithoutInputId())) {
                  updateChecker.onFwDetailReceived(gpsData);
               }
            }
            // An empty result array is reported as no firmware detail, whether it answered the
            // meta query or the firmware query.
            if (gpsDatas.size() == 0) {
               log.warn("OTA BLE no firmware info POI for " + poiIdFwMeta + " and attrib " + poiIdFwInfo + " found");
               updateChecker.onNoFwDetailAvailable();
            }
         }
      }
      // An empty string is returned for every OK update; null is returned only for a non-OK one.
      return "";
   }
}
