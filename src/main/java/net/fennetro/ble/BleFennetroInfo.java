package net.fennetro.ble;

import java.util.Set;

import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * Key/value information of a $FENNETRO message.<br>
 */
public class BleFennetroInfo {

  public final static String KEY_ERR_UNKNOWN = "UNKNOWN_KEY";
  public final static String KEY_ERROR = "err";
  public final static String KEY_OK = "OK";
  /** Used for global receiving handler to identify a Fennetro message. */
  public final static String KEY_FENNETRO = "$FENNETRO";
  public final static String KEY_NAME = "name";
  public final static String KEY_ADDRESS = "address";
  public final static String KEY_MAC = "mac";
  public final static String KEY_BAT_STATE = "batv";
  public final static String KEY_PLOW_STATE = "snsSt1";
  public final static String KEY_TXPOWER = "txpwr";
  /** Antenna Internal vs. External */
  public final static String KEY_ANTENNASELECT = "ant";
  public final static String KEY_ADVERTISE = "adv";
  public final static String KEY_PING = "ping";
  public final static String KEY_FACTORYRESET = "factoryReset";
  public final static String KEY_RESET = "reset";
  public final static String KEY_DEEPSLEEP = "deepSleep";
  public final static String KEY_DFU = "DFU";
  public final static String KEY_QUEUE = "queue";
  public final static String KEY_PERIODICSELECT = "periodic";
  public final static String KEY_PERIODICINTERVAL = "periodicint";
  public final static String KEY_READY = "rdy";
  /** Enables the RTCM mode. */
  public static final String RTCM_ENABLE_KEY = "rtcm";
  public static final String RTCM_DISABLED = "0";
  public static final String RTCM_ENABLED = "1";
  public final static String KEY_ERR = "err";
  public final static String KEY_BAUDRATE = "baud";
  /** Firmware version */
  public final static String KEY_FW = "fw";
  public final static String KEY_AUTH_MODE = "authMode";
  public final static String KEY_MAC_AUTH = "macAuth";
  public final static String KEY_AUTH = "mtcAuth";
  public final static String KEY_RSAPUB = "rsaPub";
  public final static String KEY_RSAPRV = "rsaPrv";
  public final static String KEY_SCAN = "scan";
  public final static String KEY_HW = "hw";
  public final static String KEY_SER_NUM = "sn";
  /** Watchdog reset */
  public final static String KEY_WDT_RESET = "! WDT reset !";
  public final static String VALUE_ANTENNASELECT_EXTERNAL = "ext";
  public final static String VALUE_ANTENNASELECT_INTERNAL = "int";
  public final static String MSG_TERMINATION = "\r\n";
  public final static String MSG_TERMINATION_PRIMARY = "\r";
  public final static String MSG_TERMINATION_SECONDARY = "!";
  public final static String MSG_ASSIGN = "=";
  public final static String MSG_SEP = ",";
  public static final String CONTROLKEY_PREFIX = "$";
  private static Logger log = LoggerFactory.getLogger(BleFennetroInfo.class.getSimpleName());
  /**
   * Counts construction through the map constructors plus each append merged into an existing map.
   * The BleAddress-only and name/address constructors leave it at 0.
   */
  public int rcvCount; // for debugging: count how many receive-Packages we got into this instance
  private GnssInfo gnssInfo;
    private MapFennetro mapFennetro;
  
  @Deprecated
  public BleFennetroInfo(MapFennetro fennetroMap) {
    this.mapFennetro = fennetroMap;
    if (this.mapFennetro == null) this.mapFennetro = new MapFennetro(); 
    rcvCount ++;
  }

  /**
   * Creates an object.
   *
   * @param bleAddr The BLE Address used for creating.
   * @param fennetroMap A list with values.
   */
  public BleFennetroInfo(BleAddress bleAddr, MapFennetro fennetroMap) {
    this.mapFennetro = fennetroMap;
    if (this.mapFennetro == null) {
      this.mapFennetro = new MapFennetro();
    }
    this.setBleAddress(bleAddr);
    rcvCount ++;
  }

  /**
   * Creates an object.
   *
   * @param gpsData The position data to set.
   */
  @Deprecated
  public BleFennetroInfo(GpsData gpsData) {
    this(null, gpsData);
  }

  /**
   * Creates an object from a position data and assigns a BLE Address to it.
   *
   * @param bleAddr The BleAddress used for assignment.
   * @param gpsData The position data to set.
   */
  public BleFennetroInfo(BleAddress bleAddr, GpsData gpsData) {
    // A null gpsData ends up as an empty map, because the delegated constructor replaces null with
    // a new MapFennetro.
    this(gpsData != null ? new MapFennetro(gpsData.getInfoMapCsvified()) : null);
    this.setBleAddress(bleAddr);
  }
  
  public BleFennetroInfo(BleAddress bleAddr) {
    this.mapFennetro = new MapFennetro();
    this.setBleAddress(bleAddr);
  }
  
  /**
   * Creates an object from name and address.
   *
   * @param name The name to set.
   * @param address The address to set.
   */
  @Deprecated
  public BleFennetroInfo(String name, String address) {
    this.mapFennetro = new MapFennetro();
    this.setName(name);
    this.setAddress(address);
  }

  /**
   * Parses a $FENNETRO message (comma separated key=value).
   *
   * @param mac The MAC used for creating.
   * @param name The name to set.
   * @param message Incoming $FENNETRO message.
   * @return The created object or null if the message is too short.
   */
  public static BleFennetroInfo parseMessage(String mac, String name, byte[] message) {
    // Anything shorter than "$FENNETRO" (8 bytes) is rejected. The content is not checked for that
    // prefix.
    if (message == null || message.length < KEY_FENNETRO.length())
      return null;
    String str = FennetroConstants.toUtf8String(message);
    BleFennetroInfo info = new BleFennetroInfo(MapFennetro.fromCsv(str));
    // Set after parsing, so the given mac and name replace any address or name carried in the
    // message.
    info.setAddress(mac);
    info.setName(name);
    return info;
  }

  public GnssInfo getGnssInfo() {
    return gnssInfo;
  }

  /**
   * @return The device role for gnss, loc if no gnss info is set.
   */
  public GnssDeviceRole getGnssDeviceRole() {
    if (gnssInfo != null) {
      // loc is also passed as the fallback when gnssInfo has no role of its own.
      return gnssInfo.getGnssDeviceRole(GnssDeviceRole.loc);
    }
    return GnssDeviceRole.loc;
  }

  public void setGnssInfo(GnssInfo gnssInfo) {
    this.gnssInfo = gnssInfo;
  }

  /**
   * Appends data to the existing map.
   *
   * @param fennetroMap The data to append.
   */
  public void append(MapFennetro fennetroMap) {
    if (fennetroMap == null) return;
    if (this.mapFennetro == null) {
      // The given map is adopted as is, so later changes made through either reference are visible
      // to both.
      this.mapFennetro = fennetroMap;
      return;
    }
    // Incoming values overwrite existing values for the same key.
    this.mapFennetro.putAll(fennetroMap);
    rcvCount++;
  }

  /**
   * Appends data to the existing map.
   *
   * @param info The entry to append.
   * @see #append(MapFennetro)
   */
  public void append(GpsData info) {
    if (info == null) return;
    append(new MapFennetro(info.getInfoMapCsvified()));
  }

  /**
   * @return True if the name starts with "wt-r9l"
   */
  public boolean isBle() {
    String name = this.getName();
    return name.startsWith("wt-r9l");
  }

  /**
   * @return True if not {@link #isBle()}
   */
  public boolean isBt2() {
    return !this.isBle();
  }

  /**
   * @return All keys of the used map
   */
  public String[] getKeys() {
    Set<String> set = this.mapFennetro.keySet();
    return set.toArray(new String[set.size()]);
  }

  /**
   * Check if a given key exists.
   *
   * @param key The key to check.
   * @return The result.
   */
  public boolean containsKey(String key) {
    return this.mapFennetro.containsKey(key);
  }

  public boolean hasRtcmEnabledKey() {
    return this.mapFennetro.containsKey(BleFennetroInfo.RTCM_ENABLE_KEY);
  }

  public boolean isRtcmEnabled() {
    // A missing "rtcm" key counts as enabled.
    return this.mapFennetro.get(BleFennetroInfo.RTCM_ENABLE_KEY, true);
  }

  /**
   * Gets the name from the used map.
   *
   * @return The name or empty string if not found.
   */
  public String getName() {
    return this.mapFennetro.get(KEY_NAME, "");
  }

  /**
   * Sets the name for the used map.
   *
   * @param name The name to set.
   */
  public void setName(String name) {
    if (name == null) name = "";
    this.mapFennetro.put(KEY_NAME, name);
  }

  /**
   * Reads name and MAC from an address object and adds it to the used map.
   *
   * @param addr The BLE Address with mandatory MAC. You don't need to create separate values
   *        instead.
   * @see #getBleAddress()
   * @see #setName(String)
   * @see #setAddress(String)
   */
  public void setBleAddress(BleAddress addr) {
    if (addr == null) return;
    this.setName(addr.getName());
    // The address is stored in colon form, e.g. "68:C9:36:21:B5:52"; getBleAddress turns it back
    // into the plain form.
    this.setAddress(addr.getMacColon());
  }

  /**
   * Converts both values for name and address from the used object into a BLE address.
   *
   * @return The BLE Address with all valid attributes.
   * @see #getName()
   * @see #getAddress()
   */
  public BleAddress getBleAddress() {
    // The BleAddress constructor normalizes the stored colon form back to 12 hex chars.
    return new BleAddress(this.getAddress(), this.getName());
  }

  /**
   * Gets the address as easy handling simple string from the used map.
   *
   * @return The address or empty string if not found.
   */
  public String getAddress() {
    return this.mapFennetro.get(KEY_ADDRESS, "");
  }

  /**
   * Sets the address to the used map.
   *
   * @param address The address to set.
   */
  public void setAddress(String address) {
    this.mapFennetro.put(KEY_ADDRESS, address);
  }

  /**
   * Check if the object has an address on the used map.
   *
   * @return The result.
   */
  public boolean hasAddress() {
    return this.mapFennetro.containsKey(KEY_ADDRESS);
  }

  /**
   * Gets the battery voltage as a float variable from the used map.
   *
   * @return The battery voltage as float.
   */
  public float getBatteryVoltageF() {
    return FennetroConstants.toFloat(this.getBatteryVoltage(), 2);
  }

  /**
   * @return True if the battery voltage is present
   */
  public boolean hasBatteryVoltage() {
    return this.mapFennetro.containsKey(KEY_BAT_STATE);
  }

  /**
   * @return The battery voltage as String
   */
  public String getBatteryVoltage() {
    return this.mapFennetro.get(KEY_BAT_STATE, "");
  }

  /**
   * @return The battery voltage with "V" appended or empty string. Empty if battery voltage is not above 0.1V.
   */
  public String getBatteryVoltageNice() {
    if (!this.hasBatteryVoltage()) return "";
    float batv = this.getBatteryVoltageF();
    // Readings at or below 0.1 V are treated as no reading and give "".
    if (batv <= 0.1) return "";
    return batv + "V";
  }

  /**
   * @return -1 if battery voltage is less than 1V, 0-100 otherwise
   */
  public int getBatteryPercent() {
    float batVoltage = this.getBatteryVoltageF();
    if (batVoltage < 1)
      return -1;
    // One volt maps to 100 percent above 3.0 V: 3.0 V gives 0, 3.7 V gives 70, 4.2 V gives 120 and
    // is clamped to 100. Any value from 1 V up to 3 V is clamped to 0.
    int ret = (int) (100.0F * (batVoltage - 3.0F));
    if (ret > 100)
      ret = 100;
    if (ret < 0)
      ret = 0;
    return ret;
  }

  public boolean hasFirmwareVersion() {
    return this.mapFennetro.containsKey(KEY_FW);
  }

  public String getFirmwareVersion() {
    return this.mapFennetro.get(KEY_FW, "");
  }

  /**
   * @return The firmware version number or empty if not set
   */
  public String getFirmwareVersionNice() {
    return this.getFirmwareVersion();
  }

  public String getHardwareVersion() {
    return this.mapFennetro.get(KEY_HW, "");
  }

  public String getHardwareVersionNice() {
    String hw = this.getHardwareVersion();
    // XENON is tested before DONGLE, so at most one of the two replacements is applied.
    if (hw.contains("nRF52840-XENON")) return ReplaceVariable.replaceAll(hw, "nRF52840-XENON", "BLE5-XEN");
    else if (hw.contains("nRF52840-DONGLE")) return ReplaceVariable.replaceAll(hw, "nRF52840-DONGLE", "BLE5-DON");
    return hw;
  }

  public String setValue(String key, String value) {
    return this.mapFennetro.put(key, value);
  }

  public String getValue(String key, String defaultValue) {
    return this.mapFennetro.get(key, defaultValue);
  }

  /**
   * @return True if the baudrate was sent
   * @see #getBaudrateUblox()
   */
  public boolean hasBaudrateUblox() {
    // A missing or zero "baud" value both count as not sent.
    return this.mapFennetro.get(BleFennetroInfo.KEY_BAUDRATE, 0) > 0;
  }

  /**
   * @return The baudrate of the U-Blox, use {@link #hasBaudrateUblox()} to check how this is set
   * @see #hasBaudrateUblox()
   */
  public int getBaudrateUblox() {
    return this.mapFennetro.get(BleFennetroInfo.KEY_BAUDRATE, 0);
  }

  /** @return The number of received BLE packages */
  public int getRcvCount() {
    return this.rcvCount;
  }

  /**
   * Create a comma separated key=value list.
   *
   * @return The formatted string.
   * @see MapFennetro#toCsv()
   */
  @Override
  public String toString() {
    return this.mapFennetro.toCsv();
  }

  public static String createCommand(String key, String val) {
    checkKeyThrow(key);
    val = checkValue(val);
    StringBuilder sb = new StringBuilder(56);
    // For example, createCommand("ant", "ext") gives "$FENNETRO,ant=ext\r\n".
    sb.append(KEY_FENNETRO).append(",").append(key).append(MSG_ASSIGN).append(val).append(MSG_TERMINATION);
    return sb.toString();
  }

  public static String appendCommand(String message, String key, String val) {
    checkKeyThrow(key);
    val = checkValue(val);
    StringBuilder sb = new StringBuilder(56);
    if (message == null)
      message = "";
    // Trimming also drops the "\r\n" of an earlier command so commands can be chained: appending
    // "adv"/"1" to "$FENNETRO,ant=ext\r\n" gives "$FENNETRO,ant=ext,adv=1\r\n".
    message = message.trim();
    if (message.length() == 0)
      sb.append(KEY_FENNETRO).append(MSG_SEP);
    else {
      sb.append(message);
      if (!message.endsWith(MSG_SEP))
        sb.append(MSG_SEP);
    }
    sb.append(key).append(MSG_ASSIGN).append(val);
    sb.append(MSG_TERMINATION);
    return sb.toString();
  }

  public static String createQueryCommand(String key) {
    checkKeyThrow(key);
    StringBuilder sb = new StringBuilder(56);
    // For example, key "fw" gives "$FENNETRO,fw=?\r\n".
    sb.append(KEY_FENNETRO).append(",").append(key).append(MSG_ASSIGN).append("?").append(MSG_TERMINATION);
    return sb.toString();
  }

  /**
   * Can't be null or have zero length or start with "$" or contain ","
   *
   * @param key The key to check
   * @throws FennetroRtException if the key is invalid
   */
  private static void checkKeyThrow(String key) {
    // A comma would split the key into two fields, and keys starting with "$" are kept for control
    // keys such as "$FENNETRO".
    if (key == null || key.length() == 0 || key.startsWith(CONTROLKEY_PREFIX) || key.contains(MSG_SEP)) {
      throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "Invalid " + KEY_FENNETRO + " key=" + key);
    }
  }

  private static String checkValue(String val) {
    if (val == null) {
      return "";
    } else if (val.contains(MSG_SEP)) {
      // Commas are escaped so the value stays one field: "a,b" is sent as "a&comma;b".
      return ReplaceVariable.replaceAll(val, MSG_SEP, "&comma;");
    }
    return val;
  }

  /**
   * Create a comma separated key=value list without the "guid" entry.
   * @return "BleFennetroInfo=INVALID" if MapFennetro not present
   */
  public String toCsv() {
    if (this.mapFennetro == null) {
      log.warn("Invalid state, mapFennetro is null");
      return "BleFennetroInfo=INVALID";
    }
    // "guid" is removed only for the csv call and then put back. The map is changed in between, so
    // it must not be used concurrently.
    String guid = this.mapFennetro.remove("guid");
    String ret = this.mapFennetro.toCsv();
    if (guid != null) {
      this.mapFennetro.put("guid", guid);
    }
    return ret;
  }

  /**
   * Get the internally used map in JSON format, always indented by 2
   */
  public String toJson(int indentFactor) {
    return this.mapFennetro.toJson(2);
  }

}
