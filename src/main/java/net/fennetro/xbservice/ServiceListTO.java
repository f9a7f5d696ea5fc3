package net.fennetro.xbservice;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.I_ReplaceVariable;

/**
 * List of services.
 */
@XStreamAlias("sc")
public class ServiceListTO implements Serializable
{
   private static final long serialVersionUID = -268005010649073440L;

   /**
    * Services are written as direct children of the root element, with no wrapping list element.
    */
   @XStreamImplicit
   private List<ServiceTO> serviceTOs;

   /**
    * Left out of both XML and Java serialization, so it is null after any parse.
    */
   @XStreamOmitField
   private transient Object userObject;

   public ServiceListTO()
   {}

   public ServiceListTO(ServiceTO serviceTO)
   {
      addService(serviceTO);
   }

   @Override
   public String toString()
   {
      if (serviceTOs == null || serviceTOs.size() == 0) {
         return "serviceTo.size()=0";
      }

      return "serviceTOs.size()=" + serviceTOs.size() + ": #1=" + getFirstService().toString();
   }

   /**
    * The list is created on the first add. A service added here gets no back-reference to this
    * list.
    */
   public synchronized void addService(ServiceTO service) {
      if (serviceTOs == null)
         serviceTOs = new ArrayList<ServiceTO>();
      serviceTOs.add(service);
   }

   public void addServices(ArrayList<ServiceTO> list) {
      for (ServiceTO service : list)
         addService(service);
   }

   /**
    * Returns the live list, so changes to it show in this object. When there is no list yet, a
    * fresh unattached list is returned and additions to it are lost.
    */
   public synchronized List<ServiceTO> getServices() {
      if (serviceTOs != null) {
         return serviceTOs;
      }
      else {
         return new ArrayList<ServiceTO>(); // return empty list
      }
   }

   /**
    * Returns the first service, never throws NPE
    * @return The first service, or null if no services available
    */
   public synchronized ServiceTO getFirstService() {
      if (serviceTOs == null || serviceTOs.size() < 1)
         return null;
      return serviceTOs.get(0);
   }

   /**
    * @param ii 0 is the first slot
    * @return The requested service, or null if no services available
    */
   public synchronized ServiceTO getService(int ii) {
      if (serviceTOs == null || ii >= serviceTOs.size())
         return null;
      return serviceTOs.get(ii);
   }

   /**
    * Search for services having a matching <data></data> value
    * @param value
    * @return List of services, never null
    */
   public synchronized List<ServiceTO> getServiceByData(String value) {
      List<ServiceTO> ls = new ArrayList<ServiceTO>();
      for (ServiceTO s : getServices()) {
         String data = s.getData();
         if (data != null && data.contains(value))
            ls.add(s);
      }
      return ls;
   }

   /**
    * Search for services which have a key with the matching value
    * @param key  key == null will return no match
    * @param value value "" matches
    * @return List of services, never null
    */
   public synchronized List<ServiceTO> getServiceByValue(String key, String value) {
      // A service matches only if the key exists and its value contains the given text, so ""
      // matches every present non-null value.
      List<ServiceTO> ls = new ArrayList<ServiceTO>();
      for (ServiceTO s : getServices()) {
         if (s.containsKey(key)) {
            String propValue = s.getPropValue(key);
            if (propValue != null && propValue.contains(value)) {
               ls.add(s);
            }
         }
      }
      return ls;
   }

   /**
    * @param ii 0 is the first slot
    * @return The service or null if there is nothing to remove
    */
   public synchronized ServiceTO removeService(int ii) {
      if (serviceTOs == null || ii >= serviceTOs.size())
         return null;
      return serviceTOs.remove(ii);
   }

   public synchronized boolean removeService(ServiceTO service) {
      return serviceTOs.remove(service);
   }

   public synchronized void clear() {
      if (serviceTOs == null) return;
      serviceTOs.clear();
   }

   /**
    * The given list is stored as it is, and its services get no back-reference.
    */
   public synchronized void setServices(List<ServiceTO> serviceTOs) {
      this.serviceTOs = serviceTOs;
   }

   public static ServiceListTO parse(String xml) {
      // The string becomes UTF-8 bytes, so the byte[] overload's empty-input rule applies here
      // too.
      return parse(FennetroConstants.toUtf8Bytes(xml));
   }

   public static ServiceListTO parse(byte[] xml) {
      // A null or empty array gives an empty list instead of a parse error.
      if (xml == null || xml.length == 0)
         return new ServiceListTO();
      // The shared ServiceTO XStream holds the aliases for both classes, so the root element must
      // map to this list type or the cast fails.
      ServiceListTO ser = (ServiceListTO)ServiceTO.getXStream().fromXML(new ByteArrayInputStream(xml));
      // Registrate ServiceTO.serviceListTO
      for (ServiceTO sTO : ser.getServices()) {
         // serviceListTO is transient and never read from XML, so every parse overload restores
         // the back-reference here.
         sTO.setServiceListTO(ser);
      }
      return ser;
   }

   public static ServiceListTO parse(InputStream serviceInputStream) {
      // Unlike the byte[] overload, an empty stream gets no special handling and goes straight to
      // XStream.
      ServiceListTO ser = (ServiceListTO)ServiceTO.getXStream().fromXML(serviceInputStream);
      // Registrate ServiceTO.serviceListTO
      for (ServiceTO sTO : ser.getServices()) {
         sTO.setServiceListTO(ser);
      }
      return ser;
   }

   public static ServiceListTO parse(byte[] xml, I_ReplaceVariable variableReplacer) {
      return parse(new ByteArrayInputStream(xml), variableReplacer);
   }

   public static ServiceListTO parse(InputStream serviceInputStream, I_ReplaceVariable variableReplacer) {
      // Variables are replaced only after the back-references are set; replaceVariables also drops
      // each service's data-prop cache.
      ServiceListTO ser = parse(serviceInputStream);
      for (ServiceTO sTO : ser.getServices())
         sTO.replaceVariables(variableReplacer);
      return ser;
   }

   /**
    * Writes XML to given output stream (e.g. file)
    * @param out
    */
   public void toXml(OutputStream out) {
      // Uses the shared ServiceTO XStream, so the same aliases and PropConverter apply as in
      // parse.
      ServiceTO.getXStream().marshal(this, new FennetroXstreamMinimizedWriter(new OutputStreamWriter(out, Charset.forName("UTF-8"))));
   }

   /**
    * Dump ServiceListTO as XML String
    * @return XML String
    */
   public String toXmlStr() {
      return FennetroConstants.toUtf8String(toXml());
   }

   public byte[] toXml() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      toXml(out);
      return out.toByteArray();
   }

   /**
    * Returns  null
    * or the user's object to avoid to query every time the database
    * @return can be null
    */
   public Object getUserObject() {
      return userObject;
   }

   /**
    * Store any user object, here to avoid to query every time the database
    * @param userObject can be null
    */
   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }
}
