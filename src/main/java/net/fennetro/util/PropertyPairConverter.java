package net.fennetro.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes a PropertyPair to and from XML with the help of XStream
 * 
 * @see PropertyPair
 */
public class PropertyPairConverter implements Converter {
   /**
    * Serializes the pair to XML.
    * 
    * @param obj The PropertyPair object
    * @param writer XML output
    * @param context The context
    */
   public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
      PropertyPair pp = (PropertyPair)obj;
      // The attributes follow PropertyPair.toXml: unset ones and durable "0" are left out. A null
      // key or value is written as "", and the value is trimmed.
      writer.addAttribute("k", (pp.getKey()==null)? "" : pp.getKey());
      if (pp.hasType()) writer.addAttribute("t", pp.getType());
      if (pp.hasMimeType()) writer.addAttribute("mt", pp.getMimeType());
      if (pp.hasDurable() && !"0".equals(pp.getDurable())) writer.addAttribute("d", pp.getDurable());
      if (pp.hasTimestamp()) writer.addAttribute("ts", pp.getTimestamp());
      if (pp.hasFlag()) writer.addAttribute("f", pp.getFlag());
      if (pp.hasInfo()) writer.addAttribute("i", pp.getInfo());
      if (pp.hasMaxLength()) writer.addAttribute("l", "" + pp.getMaxLength());
      String valu = (pp.getValue()==null)? "" : pp.getValue().trim();
      writer.setValue(valu);
   }

   /**
    * Deserializes a pair.
    * 
    * @param reader XML input
    * @param context The context
    * @return The parsed PropertyPair object
    */
   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      // Attributes absent from the XML reach the setters as null, a missing length as 0.
      PropertyPair pp = new PropertyPair(reader.getAttribute("k"), (String)null);
      pp.setType(reader.getAttribute("t"));
      pp.setMimeType(reader.getAttribute("mt"));
      pp.setDurable(reader.getAttribute("d"));
      pp.setTimestamp(reader.getAttribute("ts"));
      pp.setFlag(reader.getAttribute("f"));
      pp.setInfo(reader.getAttribute("i"));
      pp.setMaxLength(FennetroConstants.toInteger(reader.getAttribute("l"), 0));
      
      pp.setValue(reader.getValue());
      return pp;
   }

   /**
    * Checks if this converter can serialize the given object type.
    * 
    * @param type The type to check
    * @return true if conversion is possible
    */
   public boolean canConvert(Class type) {
      // Exact class match, so subclasses of PropertyPair are not handled by this converter.
      return type.equals(PropertyPair.class);
   }

}
