/*
 * Represents a BLE sensor box reading as a sorted key/value map inherited from GpsDataObjectValue,
 * holding the MAC, program number, battery voltage, RSSI, source and numbered sensor states. The
 * two static parsers build one from either a fixed-layout raw message or a short advertise
 * payload, and both go through the same typed setters that write into valueMap. The getters read
 * back from that map with defaults when a key is missing. Serialization, CSV and toString all go
 * through writeValue, which adds an object type marker to a copy of the map.
 */
package net.fennetro.ble;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.FennetroConstants;

public class WboxMessage extends GpsDataObjectValue {
  public static final String SOURCE_GATT = "gatt";
  public static final String SOURCE_ADVERTISE = "advertise";
  public static final String SOURCE_RELAY = "relay";
  public static final String KEY_BAT_STATE = "batv";
  public static final String KEY_MAC = "mac";
  public static final String KEY_RSSI = "rssi";
  public static final String KEY_PGM_NUM = "pgmnum";
  public static final String KEY_SOURCE = "source";
  public static final String KEY_SENSOR = "snsSt";
  public static final String KEY_SENSOR1 = KEY_SENSOR + "1";
  public static final String KEY_SENSOR2 = KEY_SENSOR + "2";
  public static final String KEY_SENSOR3 = KEY_SENSOR + "3";
  public static final String KEY_SENSOR4 = KEY_SENSOR + "4";
  private final static int LEN_PGMNUM = 10;
  private final static int LEN_VOLTAGE = 4;

  /**
   * Lists the sensor, battery, program number, MAC and RSSI keys; the source key is not part of
   * this set.
   */
  public static final Set<String> USED_KEYS = new HashSet<String>(Arrays.asList(KEY_SENSOR1, KEY_SENSOR2,
      KEY_SENSOR3, KEY_SENSOR4, KEY_BAT_STATE, KEY_PGM_NUM, KEY_MAC, KEY_RSSI));
  
  public WboxMessage() {
    super();
  }

  public WboxMessage(final WboxMessage other) {
    super();
    // The TreeMap copy gives the new message its own map, but the value objects themselves are
    // shared with the other message.
    this.valueMap = new TreeMap<String, GpsDataAttribValue>(other.valueMap);
  }

  public WboxMessage(final GpsDataObjectValue other) {
    super();
    this.valueMap = new TreeMap<String, GpsDataAttribValue>(other.getValueMap());
  }

  /**
   * Parses program number, voltage and sensor states from fixed positions.
   * 
   * @param mac Used as BLE mac
   * @param message The raw message, at least 14 bytes
   * @param rssi The signal strength, not set if 0
   * @return The recognized message or null
   */
  public static WboxMessage parseMessage(String mac, byte[] message, int rssi) {
    // The layout is 10 bytes of program number, then 4 bytes of voltage text, then one byte per
    // sensor, so at least 14 bytes are required.
    if (message.length < LEN_PGMNUM + LEN_VOLTAGE)
      return null;
    WboxMessage wbox = new WboxMessage();
    new BleAddress(mac);
    // Because this goes through BleAddress with an empty name, the stored MAC string is just the
    // normalized MAC with no name in brackets.
    wbox.setBleAddress(mac);
    if (rssi != 0) {
      wbox.setRssi(rssi);
    }
    int idx = 0;
    StringBuilder sb = new StringBuilder();
    // The program number ends at the first zero byte or after 10 bytes, whichever comes first.
    for (; idx < LEN_PGMNUM; idx++) {
      if (message[idx] == 0)
        break;
      sb.append((char) message[idx]);
    }
    wbox.setPgmnum(sb.toString());
    sb.setLength(0);
    // Reset to 10 so the voltage is always read from bytes 10 to 13, even if the program number
    // ended early at a zero byte.
    idx = LEN_PGMNUM;
    for (int cnt = 0; cnt < LEN_VOLTAGE; idx++, cnt++) {
      if (message[idx] == 0)
        break;
      sb.append((char) message[idx]);
    }
    wbox.setVoltage(FennetroConstants.toDouble(sb.toString()));

    idx = LEN_PGMNUM + LEN_VOLTAGE;
    // Reads at most 21 sensor bytes and stops early at the end of the message. A zero byte leaves
    // that sensor unset, the character '1' sets it true, and any other non-zero byte sets it
    // false.
    for (int plowIdx = 0; plowIdx <= 20 && idx < message.length; plowIdx++, idx++) {
      byte plow = message[idx];
      if (plow != 0) {
        wbox.setSensor(plowIdx + 1, (char) plow == '1' ? true : false);
      }
    }
    return wbox;
  }

  /**
   * @param address Used as BLE mac
   * @param pgmnum Used for pgmnum (could be unknown)
   * @param advertiseData Where advertiseData[0] is used for sensor 1, should have at least 6 bytes
   * @param rssi The signal strength, not set if 0
   * @return WboxMessage or null
   */
  public static WboxMessage parseFromAdvertiseData(String address, String pgmnum, byte[] advertiseData, int rssi) {
    if (advertiseData == null || advertiseData.length < 6)
      return null;
    final WboxMessage info = new WboxMessage();
    info.setBleAddress(address);
    info.setPgmnum(pgmnum);
    if (rssi != 0) {
      info.setRssi(rssi);
    }
    // one byte per sensor state
    for (int i = 0; i < 4; i++) {
      // Java bytes are signed, so values from 0x80 upward count as negative and give false here.
      info.setSensor(i + 1, advertiseData[i] > 0);
    }
    // battery in millivolt, big endian, unsigned
    int bat = ((advertiseData[4] & 0xFF) << 8) | (advertiseData[5] & 0xFF);
    // For example, bytes 0x0C and 0xE4 give 3300 millivolts, which is stored as 3.3.
    info.setVoltage(bat / 1000.0);
    return info;
  }

  public void setBleAddress(String mac) {
    this.setBleAddress(new BleAddress(mac));
  }

  public BleAddress getBleAddress() {
    GpsDataAttribValue val = this.valueMap.get(KEY_MAC);
    if (val == null)
      return new BleAddress();
    // Parses whatever string setBleAddress stored, which is the value of BleAddress.toString().
    return new BleAddress(val.asString(""));
  }

  public String getBtAddr() {
    return this.getBleAddress().getMac();
  }

  public void setBleAddress(BleAddress addr) {
    // Stores toString(), which is just the MAC when the name is empty and "name[mac]" otherwise.
    this.valueMap.put(KEY_MAC, new GpsDataTrivialValue(addr.toString()));
  }

  public String getPgmnum() {
    GpsDataAttribValue val = this.valueMap.get(KEY_PGM_NUM);
    if (val == null)
      return "";
    return val.asString("");
  }

  public void setPgmnum(String pgmnum) {
    this.valueMap.put(KEY_PGM_NUM, new GpsDataTrivialValue(pgmnum));
  }

  public String getSource() {
    GpsDataAttribValue val = this.valueMap.get(KEY_SOURCE);
    if (val == null)
      return "";
    return val.asString("");
  }

  public void setSource(String source) {
    this.valueMap.put(KEY_SOURCE, new GpsDataTrivialValue(source));
  }

  public double getVoltage() {
    GpsDataAttribValue val = this.valueMap.get(KEY_BAT_STATE);
    if (val == null)
      return -1;
    // Returns -1 when no voltage is stored, so callers can tell a missing reading apart from 0 V.
    return val.asDouble(-1);
  }

  public void setVoltage(double v) {
    this.valueMap.put(KEY_BAT_STATE, new GpsDataTrivialValue(Double.valueOf(v)));
  }

  public int getRssi() {
    // Returns 0 when the key is missing, which matches the parsers' rule of not storing an RSSI of
    // 0.
    if (!this.valueMap.containsKey(KEY_RSSI))
      return 0;
    return this.valueMap.get(KEY_RSSI).asInt();
  }

  public void setRssi(int rssi) {
    this.valueMap.put(KEY_RSSI, new GpsDataTrivialValue(Integer.valueOf(rssi)));
  }

  public void setSensor(int num, boolean b) {
    this.valueMap.put(KEY_SENSOR + num, new GpsDataTrivialValue(Boolean.valueOf(b)));
  }

  public boolean getSensor(int num) {
    GpsDataAttribValue val = this.valueMap.get(KEY_SENSOR + num);
    if (val == null)
      return false;
    return val.asBoolean(false);
  }

  public ArrayList<Boolean> getSensors() {
    ArrayList<Boolean> ret = new ArrayList<Boolean>();
    int idx = 1;
    for (;;) {
      // Stops at the first missing index, so sensors stored after a gap (for example snsSt3 when
      // snsSt2 is unset) are not returned.
      GpsDataAttribValue val = this.valueMap.get(KEY_SENSOR + idx);
      if (val == null)
        break;
      ret.add(val.asBoolean());
      idx++;
    }
    return ret;
  }

  /**
   * Conversion to a meaningful key,value pair map in Json style. Keys of map are unique due to the
   * bluetooth address decoration.
   * 
   * @return Map<String, String>
   */
  @Deprecated
  public Map<String, String> toMap() {
    TreeMap<String, String> map = new TreeMap<String, String>();
    // For example, this gives keys such as "batv[68C93621B552]", so maps from different boxes can
    // be merged without their keys colliding.
    String suffix = "[" + this.getBtAddr() + "]";
    for (Map.Entry<String, GpsDataAttribValue> entry : this.valueMap.entrySet()) {
      String val = entry.getValue().asString();
      if (val != null)
        map.put(entry.getKey() + suffix, val);
    }
    return map;
  }

  public boolean hasSameSensorStates(WboxMessage other) {
    int idx = 1;
    for (;;) {
      GpsDataAttribValue val1 = this.valueMap.get(KEY_SENSOR + idx);
      GpsDataAttribValue val2 = other.valueMap.get(KEY_SENSOR + idx);
      // Both maps ran out of sensors at the same index, so every earlier sensor pair matched.
      if (val1 == null && val2 == null)
        return true;
      // One message has more sensors than the other.
      if (val1 == null || val2 == null)
        return false;
      if (!val1.equals(val2))
        return false;
      idx++;
    }
  }

  // --------------- methods for GpsDataObjectValue methods ---------------
  
  @Override
  public String toString() {
    return toJsonStr(GpsDataSerializationOptions.JSON2023);
  }

  @Override
  public void writeValue(JsonGenerator generator, GpsDataSerializationOptions serOpt) throws IOException {
    generator.writeStartObject();
    // "objectType" is written from a copy of the map, so the message itself stays unchanged.
    TreeMap<String, GpsDataAttribValue> map = new TreeMap<String, GpsDataAttribValue>(this.valueMap);
    // This marker is added only to the serialized output and never shows up in valueMap.
    map.put("objectType", new GpsDataTrivialValue("WboxInfo"));
    // serialization
    GpsDataAttribFactory.getInstance().writeMap(generator, map, serOpt, GpsDataKeysTelematic.FORMATTERS_TELEMATIC);
    generator.writeEndObject();
  }

  @Override
  public Object toObjectRaw() {
    return this;
  }

  @Override
  public String toCsvValue() {
    return toJsonStr(GpsDataSerializationOptions.JSON2023);
  }

  @Override
  protected GpsDataAttribValue getDirect(String key) {
    return this.valueMap.get(key);
  }

  @Override
  public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
    return this.valueMap.put(key, value);
  }

  @Override
  protected GpsDataAttribValue removeDirect(String key) {
    return this.valueMap.remove(key);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof WboxMessage) {
      WboxMessage other = (WboxMessage) obj;
      // Compares every stored entry, including RSSI and source, and not just the sensor states.
      return this.valueMap.equals(other.valueMap);
    }
    return false;
  }


  @Override
  public GpsDataAttribValue clone() {
    return new WboxMessage(this);
  }

}
