package net.fennetro.util;

import org.zenviVex.util.ReplaceVariable;

/** Simple enumeration for mime types supported by fennetro. */
public enum MimeTypeEnum {
  /**
   * Lookups return the first constant that matches, so declaration order decides between entries
   * that share a mime type or an extension.
   */
  PDF("application/pdf", "pdf"),
  ODT("application/vnd.oasis.opendocument.text", "odt"),
  DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
  XHTML("application/xhtml+xml", "xhtml"),
  DOC("application/msword", "doc"),
  HTML("text/html", "html"),
  CSV("text/csv", "csv"),
  XML("text/xml", "xml"),
  /**
   * Shares the extension "xml" with XML, which is declared earlier, so extension lookups never
   * yield XRECHNUNG.
   */
  XRECHNUNG("application/xrechnung+xml", "xml"),
  LUKAS_Rapport("application/lukas-rapport", "lkr"),
  LUKAS_Stammdaten("application/lukas-stammdaten", "lks"),
  KML("application/vnd.google-earth.kml+xml", "kml"),
  KMZ("application/vnd.google-earth.kmz", "kmz"),
  JSON("application/json", "json"),
  /**
   * Shares the extension "json" with JSON, so extension lookups return JSON instead.
   */
  GEOJSON("application/geo+json", "json"),
  TXT("text/plain", "txt"),
  PNG("image/png", "png"),
  JPG("image/jpeg", "jpg"),
  GIF("image/gif", "gif"),
  TIFF("image/tiff", "tif"),
  OGG("audio/ogg", "ogg"),
  WAV("audio/x-wav", "wav"),
  AMR("audio/amr", "amr"),
  MP3("audio/mpeg", "mp3"),
  WEBM("video/webm", "webm"),
  MP4("video/mp4", "mp4"),
  OGV("video/ogg", "ogv"),
  WMV("video/x-ms-wmv", "wmv"),
  GZ("application/x-gzip", "gz"),
  TGZ("application/x-compressed-tar", "tgz"),
  BZ2("application/x-bzip", "bz2"),
  TBZ2("application/x-bzip-compressed-tar", "tbz2"),
  ZIP("application/zip", "zip"),
  /**
   * Same mime type and extension as ZIP, so both kinds of lookup return ZIP; lookupRelaxed reaches
   * SHP only through the enum name "shp".
   */
  SHP("application/zip", "zip"),
  /** Invalid can be used as return value if nothing is matching */
  INVALID("------", "------");

  /** MimeType, eg audio/wav */
  private final String mimeType;
  
  /** File extension without dot, eg. "wav" */
  private final String extension;

  MimeTypeEnum(String mimeType, String extension) {
    this.mimeType = mimeType;
    this.extension = extension;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getExtension() {
    return extension;
  }
  
  /**
   * Returns the extension includes the dot.
   * Exotic case for XHTML, we return ".html"
   * @return Like ".wav" or ".html"
   */
  public String getDotExtension() {
    // Only the dot form is rewritten; getExtension() still returns "xhtml".
    if (this.isXhtml())
      return ".html";
    return "."+extension;
  }

  /**
   * Look for matching mime type
   * @param lookupMimeType The mime type eg. audio/x-wav
   * @param invalid What to return in case not found
   * @return The enum or "invalid"
   */
  public static MimeTypeEnum lookup(String lookupMimeType, MimeTypeEnum invalid) {
    if (lookupMimeType == null || lookupMimeType.length() == 0) return invalid;
    for (MimeTypeEnum mimeTypeEnum : MimeTypeEnum.values()) {
      // Exact, case-sensitive comparison, unlike lookupRelaxed.
      if (mimeTypeEnum.mimeType.equals(lookupMimeType)) {
        return mimeTypeEnum;
      }
    }
    return invalid;
  }

  /**
   * First look for mimeType, then for extension.<br />
   * If a dot is found, it is discarded: ".jpeg" -> "jpeg" and for extension and enum.
   * @param lookupMimeTypeOrExtension eg. audio/wav or wav
   * @param defaultEnum What to return as default
   * @return The matching enum
   */
  public static MimeTypeEnum lookupRelaxed(String lookupMimeTypeOrExtension, MimeTypeEnum defaultEnum) {
    if (lookupMimeTypeOrExtension == null || lookupMimeTypeOrExtension.length() == 0) return defaultEnum;
    // First look for mimeType, eg. audio/wav
    for (MimeTypeEnum mimeTypeEnum : MimeTypeEnum.values()) {
      // Case-insensitive, so "IMAGE/PNG" matches PNG.
      if (mimeTypeEnum.mimeType.equalsIgnoreCase(lookupMimeTypeOrExtension)) {
        return mimeTypeEnum;
      }
    }
    // Now we look for extension, eg. wav
    if (lookupMimeTypeOrExtension.startsWith("."))
      lookupMimeTypeOrExtension = lookupMimeTypeOrExtension.substring(1);
    for (MimeTypeEnum mimeTypeEnum : MimeTypeEnum.values()) {
      if (mimeTypeEnum.extension.equalsIgnoreCase(lookupMimeTypeOrExtension)) {
        return mimeTypeEnum;
      }
    }
    // Maybe "a.b.wav"
    if (lookupMimeTypeOrExtension.contains("."))
      lookupMimeTypeOrExtension = lookupMimeTypeOrExtension.substring(lookupMimeTypeOrExtension.lastIndexOf('.') + 1);
    for (MimeTypeEnum mimeTypeEnum : MimeTypeEnum.values()) {
      if (mimeTypeEnum.extension.equalsIgnoreCase(lookupMimeTypeOrExtension)) {
        return mimeTypeEnum;
      }
    }
    // Still nothing found, maybe enum "wav"
    for (MimeTypeEnum mimeTypeEnum : MimeTypeEnum.values()) {
      // Catches names that differ from the extension, e.g. "tiff" gives TIFF, whose extension is
      // "tif".
      if (mimeTypeEnum.name().equalsIgnoreCase(lookupMimeTypeOrExtension)) {
        return mimeTypeEnum;
      }
    }
    return defaultEnum;
  }

  /** Returns true for PNG, JPG, GIF or TIFF */
  public boolean isImageType() {
    return PNG.toString().equals(this.toString()) || JPG.toString().equals(this.toString())
            || GIF.toString().equals(this.toString()) || TIFF.toString().equals(this.toString());
  }

  public boolean isPdf() {
    return PDF.toString().equals(this.toString());
  }
  
  public boolean isOdt() {
    return ODT.toString().equals(this.toString());
  }
  
  public boolean isDocx() {
    return DOCX.toString().equals(this.toString());
  }
  
  public boolean isDoc() {
    return DOC.toString().equals(this.toString());
  }

  public boolean isXhtml() {
    return XHTML.toString().equals(this.toString());
  }
  
  public boolean isLukasRapport() {
    return LUKAS_Rapport.toString().equals(this.toString());
  }
  
  public boolean isLukasStammdaten() {
    return LUKAS_Stammdaten.toString().equals(this.toString());
  }
  
  public boolean isXRechnung() {
    return XRECHNUNG.toString().equals(this.toString());
  }

  /**
   * Convert mime type like "application/vnd.oasis.opendocument.text" to "mime_application_vnd_oasis_opendocument_text.png"
   * @param mimeType The mime type string like "application/pdf"
   * @return Something like "mime_application_pdf.png"
   */
  public static String getIconName(String mimeType) {
    if (mimeType == null || mimeType.length() == 0)
      return "";
    // Each of '/', '+', '.' and '-' becomes '_', e.g. "application/xhtml+xml" gives
    // "mime_application_xhtml_xml.png".
    String tmp = ReplaceVariable.replaceAll(mimeType, "/", "_");   
    tmp = ReplaceVariable.replaceAll(tmp, "+", "_");
    tmp = ReplaceVariable.replaceAll(tmp, ".", "_");
    tmp = ReplaceVariable.replaceAll(tmp, "-", "_");   
    tmp += ".png";
    return "mime_" + tmp;
  }
  
  /**
   * NOT POSSIBLE to unambiguously reverse the transformation, only the first '_' is turned back into a '/'.
   * @param iconName The icon name like "mime_application_pdf.png"
   * @return Something like "application/pdf"
   */
  public static String getMimeFromIconName_NOT_POSSIBLE(String iconName) {
    if (iconName == null || !iconName.startsWith("mime_"))
      return "";
    String tmp = iconName.substring("mime_".length());
    tmp = (tmp.endsWith(".png")) ? tmp.substring(0, tmp.length() - ".png".length()) : tmp;
    // Only the first '_' is restored, so "mime_application_vnd_oasis_opendocument_text.png" gives
    // "application/vnd_oasis_opendocument_text".
    return ReplaceVariable.replaceFirst(tmp, "_", "/");
  }
  
  public String getIconName() {
    return getIconName(this.getMimeType());
  }

  public static void main(String[] args) {
    System.out.println(XHTML.toString());
    System.out.println(XHTML.isXhtml());
    MimeTypeEnum mimeType = lookupRelaxed("image/jpeg", MimeTypeEnum.JPG);
    System.out.println("Extension is " + mimeType.getDotExtension());
  }
}
