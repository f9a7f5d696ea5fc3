package net.fennetro.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the information of a single satellite as reported by an NMEA sentence.
 * <p>Handling of GNSS constellations (USA, GLONASS, BEIDOU, GALILEO).</p>
 * <p>Each satellite is described by PRN number, elevation, azimuth and SNR.</p>
 */
public final class SatelliteFrequenceInfo {
  
  private static Logger log = LoggerFactory.getLogger(SatelliteFrequenceInfo.class.getSimpleName());

  private final String sentence;
  private final String talkerId;
  private final String prnNumber;
  private final String evelationDeg;
  private final String azimuth;
  private String snr;
  private final String signalIdentifier; // optional signal identifier, "0" if not given
  
  public SatelliteFrequenceInfo(String sentence, String prnNumber, String evelationDeg, String azimuth, String snr, String signalIdentifier) {
    if (sentence == null) sentence = "";
    this.sentence = sentence;
    // The talker id is read from the sentence after a null sentence became "", so a missing
    // sentence yields "GN".
    this.talkerId = getTalkerId(getSentence());
    this.prnNumber = (prnNumber == null) ? "" : prnNumber.trim();
    this.evelationDeg = evelationDeg;
    this.azimuth = azimuth;
    this.snr = (snr == null || snr.length() == 0) ? "" : snr.trim();
    float snrf = FennetroConstants.toFloat(this.snr, 2, sentence);
    // An SNR above 99 is replaced by "0", which makes isValid() return false for this satellite.
    if (snrf > 99.001) { // Correct invalid SNR value of some Satellites of some GPS devices
      log.warn("Very high snr=" + this.snr + ", set to 0: "+ sentence);
      this.snr = "0";
    }
    // A null or empty identifier becomes "0", so getPrnNumberUnique() then ends in "-0".
    this.signalIdentifier = (signalIdentifier == null || signalIdentifier.length() == 0) ? "0" : signalIdentifier.trim();
  }
  
  public boolean isValid() {
    // A satellite counts as valid only when its SNR rounds to at least 1.
    return getSnrI() > 0;
  }
  
  public String dump() {
    StringBuilder buf = new StringBuilder(1000);
    buf.append("\nprnNumber=").append(this.prnNumber);
    buf.append("\nevelationDeg=").append(this.evelationDeg);
    buf.append("\nazimuth=").append(this.azimuth);
    buf.append("\nsnr=").append(this.snr);
    return buf.toString();
  }

  /**
   * Null or unparseable text gives 0, which cannot be told apart from a real 0.
   */
  public int getAzimuthInt() {
    try {
      return Integer.parseInt(this.azimuth, 10);
    }catch (Throwable e) {
      return 0;
    }
  }

  public int getEvelationDegInt() {
    try {
      return Integer.parseInt(this.evelationDeg, 10);
    }catch (Throwable e) {
      return 0;
    }
  }

  public int getPrnNumberInt() {
    try {
      return Integer.parseInt(this.prnNumber, 10);
    }catch (Throwable e) {
      return 0;
    }
  }
  
  /**
   * @return "talkerId-prnNumber-signalIdentifier"
   */
  public String getPrnNumberUnique() {
    return getPrnNumberUnique(getTalkerId(), getPrnNumber(), getSignalIdentifier());
  }
  
  /**
   * Creates a unique satellite key from talker id, PRN number and signal identifier.
   * @param talkerId f.e. "GN" "GP"
   * @param prnNumber f.e. "5"
   * @param signalIdentifier Optional signal identifier, can be "0"
   * @return f.e. "GN-5-0"
   */
  public static String getPrnNumberUnique(String talkerId, String prnNumber, String signalIdentifier) {
    return talkerId + "-" + prnNumber + "-" + signalIdentifier;
  }

  /**
   * @return The signal to noise ratio as string
   */
  public String getSnr() {
    return this.snr;
  }
  
  /**
   * @return The signal to noise ratio as float
   */
  public float getSnrF(int decimalPoint) {
    return FennetroConstants.toFloat(getSnr(), decimalPoint, sentence);
  }
  
  /**
   * @return SNR rounded
   */
  public int getSnrI() {
    float snrF = getSnrF(1);
    return Math.round(snrF);
  }
  
  /**
   * @return The azimuth as string
   */
  public String getAzimuth() {
    return this.azimuth;
  }

  /**
   * @return The elevation in degrees as string
   */
  public String getEvelationDeg() {
    return this.evelationDeg;
  }
  
  /**
   * @return true if the sentence uses the combined "$GN" talker
   */
  public boolean isANY() {
    return (getSentence().startsWith("$GN")) ? true : false;
  }

  /**
   * @return true if from the American (US NAVSTAR) GPS system
   */
  public boolean isUSA() {
    if (hasSentence()) {
      return getSentence().startsWith("$GP");
    }
    // Without a usable sentence, the constellation is inferred from the PRN range, here 1 to 64.
    final int prn = getPrnNumberInt();
    return (prn >= 1 && prn <= 64) ? true : false;
  }

  /**
   * @return true if from the Russian GLONASS system
   */
  public boolean isGLONASS() {
    if (hasSentence()) {
      return getSentence().startsWith("$GL");
    }
    final int prn = getPrnNumberInt();
    return (prn >= 65 && prn <= 96) ? true : false;
  }

  /**
   * @return true if from the Chinese BeiDou system ($GB)
   */
  public boolean isBEIDOU() {
    if (hasSentence()) {
      return getSentence().startsWith("$GB");
    }
    final int prn = getPrnNumberInt();
    return (prn >= 201 && prn <= 235) ? true : false;
  }

  /**
   * @return true if from the European Galileo system
   */
  public boolean isGALILEO() {
    if (hasSentence()) {
      return getSentence().startsWith("$GA");
    }
    // This range has no upper bound. An unparseable PRN (0) matches no constellation.
    final int prn = getPrnNumberInt();
    return (prn >= 300) ? true : false;
  }
  
  /**
   * @return One of "USA" "RUS" "CHN" "EUR"
   */
  public String getGNSSSourceReadable() {
    // Galileo is checked first. Anything matching none of the checks, including "$GN" sentences
    // and unparseable PRNs, is reported as "USA".
    boolean isGalileo = isGALILEO();
    if (isGalileo)
      return "EUR";
    
    boolean isGlonass = isGLONASS();
    if (isGlonass)
      return "RUS";
    
    boolean isBeidou = isBEIDOU();
    if (isBeidou)
      return "CHN";
    
    return "USA";
  }
  
  /**
   * @return PRN number as string
   */
  public String getPrnNumber() {
    return this.prnNumber;
  }
  
  /**
   * @return true if an entire sentence is available
   */
  public boolean hasSentence() {
    // A sentence shorter than 6 characters counts as absent, so the is...() checks fall back to
    // PRN ranges.
    return (this.sentence == null || this.sentence.length() < 6) ? false : true;
  }

  /**
   * @return the entire sentence or ""
   */
  public String getSentence() {
    return this.sentence;
  }
  
  /**
   * @return The talker id of the sentence
   */
  public String getTalkerId() {
    return this.talkerId;
  }
  
  /**
   * @param talkerId f.e. "GN" "GP"
   * @return true if talkerId is identical to the talker id of the sentence
   */
  public boolean isTalkerId(String talkerId) {
    return getTalkerId().equals(talkerId);
  }
  
  /**
   * Evaluates talkerId
   * @param sentence The entire sentence
   * @return The 2 characters following the leading '$' or "GN" as default
   */
  public static String getTalkerId(String sentence) {
    // For "$GPGSV,..." this returns "GP". A 5-character sentence passes this check but fails
    // hasSentence(), so its talker id comes from the text while its constellation comes from the
    // PRN.
    if (sentence == null || sentence.length() <= 4)
      return "GN";
    
    return sentence.substring(1, 3);
  }
  
  /**
   * @return The trimmed signal identifier or ""
   */
  public String getSignalIdentifier() {
    return (this.signalIdentifier == null) ? "" : this.signalIdentifier.trim();
  }
  
  /**
   * @return The signal identifier as int, 1 if not parseable
   */
  public int getSignalIdentifierInt() {
    // Unlike the other int getters, the fallback here is 1, not 0. An empty identifier also falls
    // back to 1 and logs a warning.
    int ret = 1;
    try {
      ret = Integer.valueOf(getSignalIdentifier());
    }catch (NumberFormatException e) {
      ret = 1;
      log.warn("Invalid integer for signalIdentifier '" + getSignalIdentifier() + "': " + this.sentence);
    }
    return ret;
  }

  /**
   * @param signalIdentifier check value, null = "".
   * @return true if signalIdentifier is identical
   */
  public boolean isSignalIdentifier(String signalIdentifier) {
    if (signalIdentifier == null)
      signalIdentifier = "";
    // The argument is not trimmed, so " 5" does not match a stored "5".
    return (this.signalIdentifier.equals(signalIdentifier)) ? true : false;
  }

  /**
   * @see #getSentence()
   */
  public String toString() {
    return this.sentence;
  }
}
