/*
 * XStream converter for PropTO that writes the key as attribute "k" and the value as element text,
 * and reads both back into a new PropTO.
 */
package net.fennetro.xbservice;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class PropConverter implements Converter {
   public void marshal(Object object, HierarchicalStreamWriter writer,
         MarshallingContext context) {
      PropTO prop = (PropTO) object;
      writer.addAttribute("k", prop.getKey());
      String val = "";
      // With base64 encoding the raw value is written untrimmed, otherwise the value is trimmed; a
      // null value becomes an empty string either way.
      if (prop.isBase64Encoding()) {
         if (prop.getValueRaw() != null) val = prop.getValueRaw();
      }
      else {
         if (prop.getValue() != null) val = prop.getValue().trim();
      }
      writer.setValue(val);
   }
   public Object unmarshal(HierarchicalStreamReader reader,
         UnmarshallingContext context) {
      PropTO p = new PropTO();
      p.setKey(reader.getAttribute("k"));
      // The text always goes through setValue, whichever form was written.
      p.setValue(reader.getValue());
      return p;
   }
   public boolean canConvert(Class clazz) {
      return clazz.equals(PropTO.class);
   }
}
