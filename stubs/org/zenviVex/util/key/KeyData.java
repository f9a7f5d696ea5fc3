// Stand-in for the zenviVex messaging library (not served by any registry): the key of a message or query, and its XML.
package org.zenviVex.util.key;

import org.w3c.dom.Element;
import org.zenviVex.util.XmlBuffer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.QosData;

/**
 * A topic key: oid, content mime types and domain, or for queries a query of type EXACT (the oid)
 * or XPATH (run against "&lt;zenviVex&gt;&lt;key oid='...' .../&gt;&lt;/zenviVex&gt;").
 * XML: &lt;key oid='a.b' contentMime='text/xml' contentMimeExtended='1.0' domain='d' queryType='XPATH'&gt;query&lt;/key&gt;
 */
public class KeyData implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   public static final String QUERYTYPE_EXACT = "EXACT";
   public static final String QUERYTYPE_XPATH = "XPATH";
   private String oid;
   private String contentMime;
   private String contentMimeExtended;
   private String domain;
   private String queryType = QUERYTYPE_EXACT;
   private String queryString;

   public KeyData(String oid) {
      this.oid = oid;
   }

   /** Fills the fields from &lt;key .../&gt;; an empty or null text leaves them as they are. */
   protected void parse(String xml) throws ZenviVexException {
      if (xml == null || xml.trim().length() == 0) return;
      Element root = QosData.parseXml(xml, "key");
      this.oid = attr(root, "oid", this.oid);
      this.contentMime = attr(root, "contentMime", this.contentMime);
      this.contentMimeExtended = attr(root, "contentMimeExtended", this.contentMimeExtended);
      this.domain = attr(root, "domain", this.domain);
      this.queryType = attr(root, "queryType", this.queryType);
      String text = root.getTextContent().trim();
      if (text.length() > 0) this.queryString = text;
   }

   private static String attr(Element e, String name, String def) {
      return e.hasAttribute(name) ? e.getAttribute(name) : def;
   }

   public String getOid() { return this.oid; }
   public void setOid(String oid) { this.oid = oid; }
   public String getContentMime() { return this.contentMime; }
   public void setContentMime(String contentMime) { this.contentMime = contentMime; }
   public String getContentMimeExtended() { return this.contentMimeExtended; }
   public void setContentMimeExtended(String contentMimeExtended) { this.contentMimeExtended = contentMimeExtended; }
   public void setDomain(String domain) { this.domain = domain; }
   public String getQueryType() { return this.queryType; }
   public void setQueryType(String queryType) { this.queryType = queryType == null ? QUERYTYPE_EXACT : queryType.toUpperCase(); }
   /** The XPath of an XPATH query, else null. */
   public String getQueryString() { return this.queryString; }
   public void setQueryString(String queryString) { this.queryString = queryString; }
   public boolean isXPathQuery() { return QUERYTYPE_XPATH.equals(this.queryType); }

   public String toXml() {
      XmlBuffer sb = new XmlBuffer(128).append("<key");
      if (this.oid != null) sb.append(" oid='").appendAttributeEscaped(this.oid).append("'");
      if (this.contentMime != null) sb.append(" contentMime='").appendAttributeEscaped(this.contentMime).append("'");
      if (this.contentMimeExtended != null) sb.append(" contentMimeExtended='").appendAttributeEscaped(this.contentMimeExtended).append("'");
      if (this.domain != null) sb.append(" domain='").appendAttributeEscaped(this.domain).append("'");
      if (!QUERYTYPE_EXACT.equals(this.queryType)) sb.append(" queryType='").appendAttributeEscaped(this.queryType).append("'");
      if (this.queryString == null) return sb.append("/>").toString();
      return sb.append(">").appendEscaped(this.queryString).append("</key>").toString();
   }

   @Override
   public String toString() { return toXml(); }
}
