// Stand-in for the zenviVex messaging library (not served by any registry): the common part of all QoS (quality of service) data, and its XML.
package org.zenviVex.util.qos;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.zenviVex.util.Global;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.XmlBuffer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.qos.address.Destination;

/**
 * QoS settings as XML elements below &lt;qos&gt;: simple settings are elements with attributes and
 * text (e.g. &lt;expiration lifeTime='20000' forceDestroy='true'/&gt;, &lt;persistent&gt;true&lt;/persistent&gt;,
 * an empty element meaning true), plus the lists clientProperty, destination, filter and querySpec.
 * The subclasses give the settings their typed names.
 */
public class QosData implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   public static final String STATE_OK = "OK";
   public static final String STATE_INFO_QUEUED = "QUEUED";
   /** Element name to its attributes; the element's text is kept under the attribute name "". */
   private final Map<String, Map<String, String>> settings = new LinkedHashMap<String, Map<String, String>>();
   private final Map<String, ClientProperty> clientProperties = new LinkedHashMap<String, ClientProperty>();
   protected final List<Destination> destinations = new ArrayList<Destination>();
   protected final List<QuerySpecQos> querySpecs = new ArrayList<QuerySpecQos>();
   protected final List<AccessFilterQos> filters = new ArrayList<AccessFilterQos>();

   // ---- generic settings
   protected synchronized String getSetting(String element, String attribute) {
      Map<String, String> attrs = this.settings.get(element);
      return attrs == null ? null : attrs.get(attribute);
   }

   /** A null value removes the attribute (and the element once it is empty). */
   protected synchronized void setSetting(String element, String attribute, Object value) {
      Map<String, String> attrs = this.settings.get(element);
      if (value == null) {
         if (attrs != null) {
            attrs.remove(attribute);
            if (attrs.isEmpty()) this.settings.remove(element);
         }
         return;
      }
      if (attrs == null) this.settings.put(element, attrs = new LinkedHashMap<String, String>());
      attrs.put(attribute, value.toString());
   }

   protected synchronized boolean hasSetting(String element) {
      return this.settings.containsKey(element);
   }

   /** The element's text as boolean; a present, empty element is true. */
   protected boolean getBool(String element, boolean def) {
      if (!hasSetting(element)) return def;
      String text = getSetting(element, "");
      return text == null || text.trim().length() == 0 || Boolean.parseBoolean(text.trim());
   }

   protected long getLong(String element, String attribute, long def) {
      String val = getSetting(element, attribute);
      try { return val == null ? def : Long.parseLong(val.trim()); }
      catch (NumberFormatException e) { return def; }
   }

   // ---- common settings
   public boolean isPersistent() { return getBool("persistent", false); }
   public void setPersistent(boolean persistent) { setSetting("persistent", "", persistent); }

   /** "OK" unless the server reported otherwise. */
   public String getState() { String s = getSetting("state", "id"); return s == null ? STATE_OK : s; }
   public void setState(String state) { setSetting("state", "id", state); }
   public String getStateInfo() { return getSetting("state", "info"); }
   public void setStateInfo(String info) { setSetting("state", "info", info); }
   public boolean isOk() { return STATE_OK.equals(getState()); }

   public String getSubscriptionId() { return getSetting("subscribe", "id"); }
   public void setSubscriptionId(String subscriptionId) { setSetting("subscribe", "id", subscriptionId); }

   /** The topic an answer is about, e.g. the erased one. */
   public String getKeyOid() { return getSetting("key", "oid"); }
   public void setKeyOid(String oid) { setSetting("key", "oid", oid); }

   public SessionName getSender() {
      String s = getSetting("sender", "");
      return s == null ? null : new SessionName(null, s);
   }
   public void setSender(SessionName sender) { setSetting("sender", "", sender == null ? null : sender.getAbsoluteName()); }

   public Timestamp getRcvTimestamp() {
      long nanos = getLong("rcvTimestamp", "nanos", -1L);
      return nanos < 0L ? null : new Timestamp(nanos);
   }
   public void setRcvTimestamp(Timestamp ts) { setSetting("rcvTimestamp", "nanos", ts == null ? null : ts.getTimestamp()); }

   /** The receive time stamp; set to now if there is none yet. */
   public synchronized Timestamp getRcvTimestampNotNull() {
      Timestamp ts = getRcvTimestamp();
      if (ts == null) setRcvTimestamp(ts = new Timestamp());
      return ts;
   }

   // ---- client properties
   public void addClientProperty(String name, Object value) {
      if (name == null) return;
      synchronized (this.clientProperties) {
         this.clientProperties.put(name, ClientProperty.of(name, value));
      }
   }
   public void addClientProperty(String name, String value) { addClientProperty(name, (Object)value); }
   public void addClientProperty(String name, int value) { addClientProperty(name, (Object)value); }
   public void addClientProperty(String name, long value) { addClientProperty(name, (Object)value); }
   public void addClientProperty(String name, double value) { addClientProperty(name, (Object)value); }
   public void addClientProperty(String name, boolean value) { addClientProperty(name, (Object)value); }

   public ClientProperty getClientProperty(String name) {
      synchronized (this.clientProperties) {
         return this.clientProperties.get(name);
      }
   }

   public String getClientProperty(String name, String def) {
      ClientProperty p = getClientProperty(name);
      return p == null || p.getStringValue() == null ? def : p.getStringValue();
   }
   public int getClientProperty(String name, int def) { ClientProperty p = getClientProperty(name); return p == null ? def : p.getIntValue(); }
   public long getClientProperty(String name, long def) { ClientProperty p = getClientProperty(name); return p == null ? def : p.getLongValue(); }
   public double getClientProperty(String name, double def) { ClientProperty p = getClientProperty(name); return p == null ? def : p.getDoubleValue(); }
   public boolean getClientProperty(String name, boolean def) { ClientProperty p = getClientProperty(name); return p == null ? def : p.getBooleanValue(); }

   /** The live map of client properties. */
   public Map<String, ClientProperty> getClientProperties() {
      return this.clientProperties;
   }

   // ---- XML
   public String toXml() {
      XmlBuffer sb = new XmlBuffer(256).append("<qos>");
      synchronized (this) {
         for (Map.Entry<String, Map<String, String>> e : this.settings.entrySet()) {
            sb.append("<").append(e.getKey());
            String text = null;
            for (Map.Entry<String, String> a : e.getValue().entrySet()) {
               if (a.getKey().length() == 0) text = a.getValue();
               else sb.append(" ").append(a.getKey()).append("='").appendAttributeEscaped(a.getValue()).append("'");
            }
            if (text == null) sb.append("/>");
            else sb.append(">").appendEscaped(text).append("</").append(e.getKey()).append(">");
         }
      }
      for (Destination d : this.destinations) sb.append(d.toXml());
      for (QuerySpecQos q : this.querySpecs) sb.append(q.toXml());
      for (AccessFilterQos f : this.filters) sb.append(f.toXml());
      synchronized (this.clientProperties) {
         for (ClientProperty p : this.clientProperties.values()) sb.append(p.toXml());
      }
      return sb.append("</qos>").toString();
   }

   @Override
   public String toString() { return toXml(); }

   /** Adds the settings of a &lt;qos&gt; XML text to this; null or empty adds nothing. */
   public void parse(String xml) throws ZenviVexException {
      if (xml == null || xml.trim().length() == 0) return;
      Element root = parseXml(xml, "qos");
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (!(n instanceof Element)) continue;
         Element e = (Element)n;
         String tag = e.getTagName();
         String text = e.getTextContent();
         if (tag.equals("clientProperty")) {
            ClientProperty p = new ClientProperty(e.getAttribute("name"), e.getAttribute("type"),
                  e.hasAttribute("encoding") ? e.getAttribute("encoding") : null, text);
            this.clientProperties.put(p.getName(), p);
         }
         else if (tag.equals("destination")) {
            Destination d = new Destination(text.trim(), e.getAttribute("queryType"));
            d.forceQueuing(Boolean.parseBoolean(e.getAttribute("forceQueuing")));
            this.destinations.add(d);
         }
         else if (tag.equals("filter")) this.filters.add(new AccessFilterQos(null, e.getAttribute("type"), e.getAttribute("version"), text));
         else if (tag.equals("querySpec")) this.querySpecs.add(new QuerySpecQos(null, e.getAttribute("type"), e.getAttribute("version"), text));
         else {
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
               Node a = e.getAttributes().item(i);
               setSetting(tag, a.getNodeName(), a.getNodeValue());
            }
            if (e.getAttributes().getLength() == 0 || text.trim().length() > 0) setSetting(tag, "", text.trim());
         }
      }
   }

   /** Parses an XML text whose root element must be rootTag. */
   public static Element parseXml(String xml, String rootTag) throws ZenviVexException {
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setExpandEntityReferences(false);
         Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
         if (!rootTag.equals(root.getTagName())) throw new IllegalArgumentException("root element is not <" + rootTag + ">");
         return root;
      }
      catch (Exception e) {
         throw new ZenviVexException((Global)null, ErrorCode.USER_ILLEGALARGUMENT, "QosData", "Can't parse '" + xml + "'", e);
      }
   }
}
