package net.fennetro.ble;

import net.fennetro.js.JsBleAddress;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.util.FennetroConstants;

/**
 * Holds name and MAC (without spaces).
 * <p>
 * This class is also used on JavaScript CellPhone
 *
 */
public class BleAddress implements JsBleAddress, I_SerialAddress {
  private String mac = "";
  private String name = "";

  /**
   * Create an empty object.
   */
  public BleAddress() {

  }

  /**
   * Create an object from the given parameters.
   *
   * @param mac  The mac of the address, for example: "68C93621B552". Mandatory.
   * @param name The name of the address, for example: "wt-r9l454". Leading and trailing spaces are removed.
   */
  public BleAddress(String mac, String name) {
    setMac(mac);
    setName(name);
  }

  /**
   * Create an object from the given parameters.
   *
   * @param mac The byte array with the mac. Mandatory, needs at least 6 bytes.
   */
  public BleAddress(byte[] mac) {
    // With fewer than 6 bytes the mac stays empty, so isValid() returns false for this object.
    if (mac.length < 6) {
      return;
    }
    // Any spaces in the bytesToHex output are stripped, so the stored mac is one continuous hex
    // string like the one setMac keeps.
    setMac(FennetroConstants.bytesToHex(mac).replace(" ", ""));
  }

  /**
   * Create an object with empty name.
   *
   * @param mac The string with the mac, for example: "68:C9:36:21:B5:52" or "68C93621B552". Mandatory.
   */
  public BleAddress(String mac) {
    this(mac, "");
  }

  @Override
  /**
   * Checks if an object has a valid MAC, the name is not checked.
   */
  public boolean isValid() {
    // Only the mac is checked here; an empty name still counts as valid.
    return this.isValid(false);
  }

  /**
   * Whether both objects have the same mac (see details in isSame() method).
   *
   * @param mac The MAC as a byte or colon separated string, for example <b>"68:C9:36:21:B5:52"</b> or <b>"68C93621B552"</b>
   * @return The result of checking.
   */
  @Override
  public boolean isSameMac(String mac) {
    if (mac == null) mac = "";
    // An argument already in stored form matches without going through normalizeMac.
    if (this.mac.equals(mac))
      return true;
    return this.mac.equals(JsBleAddress.normalizeMac(mac));
  }

  @Override
  /**
   * Checks if an object is valid.
   *
   * @param checkName Verify that the name is not empty.
   */
  public boolean isValid(boolean checkName) {
    if (checkName && this.name.length() == 0) return false;
    // Exactly 12 characters: six bytes as two hex digits each, with no colons.
    if (this.mac.length() != 12) return false;
    for (int i = 0; i < this.mac.length(); i++) {
      final char ch = this.mac.charAt(i);
      // Only digits and uppercase 'A' to 'F' pass, so a stored mac holding lowercase hex is
      // reported invalid.
      if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')) continue;
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see I_SerialAddress#getRemoteBtName()
   */
  @Override
  public String getRemoteBtName() {
    if (this.hasName()) return this.getName();
    return "";
  }

  /* (non-Javadoc)
   * @see I_SerialAddress#getRemoteBtAddress()
   */
  @Override
  public String getRemoteBtAddress() {
    if (this.hasMac()) return this.getMac();
    return "";
  }

  @Override
  public boolean hasName() {
    return this.name != null && this.name.length() > 0;
  }

  /**
   * Gets the name of the object.
   *
   * @return The name.
   */
  @Override
  public String getName() {
    return this.name;
  }

  /**
   * Sets the name for the object.
   * Leading and trailing spaces are removed.
   *
   * @param name The name to set.
   */
  public void setName(String name) {
    if (name != null) {
      // A null name is stored as "", so the name.length() calls in the toString methods never see
      // null.
      this.name = name.trim();
    }
    else {
      this.name = "";
    }
  }

  @Override
  public boolean hasMac() {
    return this.mac != null && this.mac.length() > 0;
  }

  /**
   * Gets the MAC as a simply string.
   *
   * @return The mac, for example: <b>"68C93621B552"</b>.
   */
  @Override
  public String getMac() {
    return this.mac;
  }

  /**
   * Sets the MAC for the object.
   *
   * @param mac The mac as hex string with or without colons (":"), will be normalized to not use the colons.
   */
  public void setMac(String mac) {
    this.mac = JsBleAddress.normalizeMac(mac);
  }

  /**
   * Gets the MAC as a string with colons (":") between each two hex chars.
   *
   * @return The mac with colons, for example: <b>"68:C9:36:21:B5:52"</b>.
   */
  @Override
  public String getMacColon() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.mac.length(); i++) {
      // A colon goes before every even index except 0: "68C93621B552" becomes "68:C9:36:21:B5:52".
      // An empty mac gives "".
      if (i > 0 && (i % 2) == 0) sb.append(':');
      sb.append(this.mac.charAt(i));
    }
    return sb.toString();
  }

  /**
   * Creates a string of format: mac / name
   *
   * @return The formatted string with maximum MAC as unique key.
   */
  @Override
  public String toStringSlashed() {
    // Without a name only the mac is returned, with no trailing slash.
    if (name.length() == 0)
      return this.mac;
    return this.mac + "/" + name;
  }

  /**
   * Creates a string of format: name [ mac ]
   *
   * @return The formatted string with maximum MAC as unique key.
   */
  @Override
  public String toStringBrackets() {
    if (name.length() == 0)
      return this.mac;
    return this.name + "[" + this.mac + "]";
  }

  /**
   * Creates a string of formatted values.
   *
   * @param brackets The returned string will be formatted between brackets or slashed.
   * @return The created string.
   */
  public String toString(boolean brackets) {
    if (brackets) return this.toStringBrackets();
    return this.toStringSlashed();
  }

  /**
   * Creates a string of format: name [ mac ]
   */
  @Override
  public String toString() {
    return this.toString(true);
  }

  /**
   * Helper method to satisfy the JavaScript JsBleAddress method.
   *
   * @param other The object which is could be different.
   * @return The result of equals(other)
   */
  @Override
  public boolean isSame(JsBleAddress other) {
    return this.equals(other);
  }

  @Override
  /**
   * Compare BleAddress.
   * <p>
   * Names are not compared.
   *
   * @param obj The BleAddress object which could be different.
   * @return The result if objects have same MAC.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof BleAddress))
      return false;
    // Only the mac decides equality, so two addresses with different names are equal. Subclasses
    // pass the instanceof test as well.
    return ((BleAddress) obj).mac.equals(this.mac);
  }

  /**
   * Hash code consistent with equals: only the MAC is used.
   *
   * @return The hash code of the MAC.
   */
  @Override
  public int hashCode() {
    return this.mac == null ? 0 : this.mac.hashCode();
  }

}
