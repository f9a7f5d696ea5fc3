/*
 * Holds an ordered collection of PropertyCollection objects, filled either by add() or by parsing
 * a <pcc> XML document whose <pc> elements hold <pr k='...'> pairs. Parsing runs through the SAX
 * callbacks startElement and endElement, which share the transient fields tmpPc, tmpPair, inPc and
 * inPr and the inherited character buffer: a <pc> start creates tmpPc, each <pr> start creates
 * tmpPair, the <pr> end copies the collected text into it, and the <pc> end appends tmpPc to
 * pcList. Lookups search pcList in order by class name or by key and value, and toXml writes the
 * list back as <pcc> XML.
 */
package net.fennetro.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.zenviVex.util.SaxHandlerBase;
import org.zenviVex.util.XmlBuffer;
import org.zenviVex.util.xbformat.XbfParser;

/**
 Example.
 <p>
 <pre>
  PropertyCollections pcc = new PropertyCollections();
  PropertyCollection pc = new PropertyCollection("Head");
  pc.put("aBool", true);
  pc.put("anInt", 24);
  pcc.add(pc);
  pc = new PropertyCollection("Tail");
  pc.put("zBool", false);
  pc.put("aLong", 244.0f);
  pcc.add(pc);
  System.out.println("pcc="+pcc.toXml());
 </pre>
 @see PropertyCollection
 */
public final class PropertyCollections extends SaxHandlerBase {
    /**
     * List of parsed or added collections; the constructor taking a collection stores the caller's
     * collection itself, so later adds land in it.
     */
    private Collection<PropertyCollection> pcList;
    /**
     * Counters of open <pc> and <pr> elements during parsing, used to accept <pr> only inside a
     * <pc> and to close a collection only at the outermost level.
     */
    private transient int inPc, inPr;
    private transient PropertyCollection tmpPc;
    private transient PropertyPair tmpPair;
    private transient Object userObject;
    /**
     * Passed to every PropertyCollection created while parsing; when true, each parsed pair is
     * also recorded with putU in document order.
     */
    private boolean parseUnsorted;

    /**
     * Constructs the PropertyCollections..
     */
    public PropertyCollections() {
        this.pcList = new ArrayList<PropertyCollection>();
        this.parseUnsorted = false;
    }

    /**
     * A null argument leaves the empty ArrayList from the line above in place.
     */
    public PropertyCollections(Collection<PropertyCollection> pcList) {
        this.pcList = new ArrayList<PropertyCollection>();
        parseUnsorted = false;
        if (pcList == null) {
            return;
        }
        this.pcList = pcList;
    }

    /**
     * @param listPcInPropPairOrderUnsorted if true, parsed pairs are additionally kept in their original sequence
     */
    public PropertyCollections(boolean listPcInPropPairOrderUnsorted) {
        this.pcList = new ArrayList<PropertyCollection>();
        this.parseUnsorted = listPcInPropPairOrderUnsorted;
    }
    
    public Collection<PropertyCollection> getPropertyCollections() {
    	return this.pcList;
    }
    
    public PropertyCollection[] getPropertyCollectionArr() {
    	if (this.pcList == null) {
    		return new PropertyCollection[0];
    	}
    	return this.pcList.toArray(new PropertyCollection[this.pcList.size()]);
    }
    
    /**
     * Returns the first collection whose getClazz() equals clazz, or null when clazz is null or
     * nothing matches.
     */
    public PropertyCollection getClazz(String clazz) {
    	if (clazz == null) {
    		return null;
    	}
    	for (PropertyCollection pc:this.pcList) {
    		if (clazz.equals(pc.getClazz())) {
    			return pc;
    		}
    	}
    	return null;
    }

    /**
     * Like getClazz but collects every match in list order; a null clazz gives an empty array.
     */
    public PropertyCollection[] getClazzes(String clazz) {
    	if (clazz == null) {
    		return new PropertyCollection[0];
    	}
    	List<PropertyCollection> pcsThisClazz = new ArrayList<PropertyCollection>();
    	for (PropertyCollection pc:this.pcList) {
    		if (clazz.equals(pc.getClazz())) {
    			pcsThisClazz.add(pc);
    		}
    	}
    	return pcsThisClazz.toArray(new PropertyCollection[pcsThisClazz.size()]);
    }
    
    public String getValueFromClass(String clazz, String key, String defaultValue) {
    	PropertyCollection pc = getClazz(clazz);
    	if (pc==null) {
    		return defaultValue;
    	}
    	return pc.getValue(key, defaultValue);
    }
    
    public boolean contains(String clazz) {
       return get(clazz, null) != null;
    }
    
    public PropertyCollection get(String clazz) {
       return get(clazz, null);
    }
    
    /**
     * The clazz argument is used as a property key here. With keyEquals null the first collection
     * containing that key is returned; otherwise the first one whose value for that key equals
     * keyEquals, e.g. get("FI", "Fichte") finds a collection holding FI=Fichte.
     */
    public PropertyCollection get(String clazz, String keyEquals) {
    	if (clazz == null) {
    		return null;
    	}
    	for (PropertyCollection pc:this.pcList) {
    		if (keyEquals == null) {
    		   if (pc.contains(clazz))
    		      return pc;
    			continue;
    		}
			String val = pc.getValue(clazz, (String)null);
			if (keyEquals.equals(val)) {
				return pc;
			}
    	}
    	return null;
    }
    
    public PropertyCollection[] getAll() {
       return this.pcList.toArray(new PropertyCollection[pcList.size()]);	
    }
    
    public int size() {
        return this.pcList.size();
     }
    
    public boolean add(PropertyCollection pc) {
    	return this.pcList.add(pc);
    }
    
    /**
     * Always returns true; a null list throws NullPointerException from the loop.
     */
    public boolean add(List<PropertyCollection> pcs) {
    	for (PropertyCollection pc:pcs) {
    		this.pcList.add(pc);
    	}
    	return true;
    }

    /**
     * Dumps the collection to XML.
     * @return The XML representation of the collection
     */
    public byte[] toXmlBytes() {
        return PropertyCollections.toXmlBytes(pcList);
    }
     public String toXml() {
        return PropertyCollections.toXml(pcList);
    } 
 
    /**
     * Parses the given XML %lt;pcc> element into this object. e.g.
     * <p>
     * %lt;pcc>%lt;pc>
     * <p>
     * %lt;pr k='equimentType number'>902601%lt;/pr>
     * <p>
     * %lt;pr k='equimentType label'>Rohrkolben%lt;/pr>
     * %lt;/pc>%lt;/pcc>
     * 
     * @param xml The XML to parse
     * @exception IllegalArgumentException
     *                If the parsing failed
     */
    void parse_(byte[] xml) {
        // The SAX callbacks below fill pcList during super.init; any failure is rethrown as
        // IllegalArgumentException carrying a literal of the input bytes.
        ByteArrayInputStream in = new ByteArrayInputStream(xml);
        try {
           super.init(new InputSource(in));
        } catch (Exception e) {
         	e.printStackTrace();
            throw new IllegalArgumentException(e.toString() + ": "
                                               + XbfParser.createLiteral(xml));
        }
    }

    public static PropertyCollections parseXml(String xml) {
       return parseXml(FennetroConstants.toUtf8Bytes(xml));
    }    
    
    public static PropertyCollections parseXml2List(String xml) {
        return parseXml2List(FennetroConstants.toUtf8Bytes(xml));
     }    
    
    /**
     * Null or empty input yields an empty instance without parsing.
     */
    public static PropertyCollections parseXml(byte[] xml) {
    	PropertyCollections pcs = new PropertyCollections();
        if (xml == null || xml.length == 0) {
        	return new PropertyCollections();
        }
        pcs.parse_(xml); // done by SAX: puts the PropertyPair into tmpPc
        return pcs;
    }

    public static PropertyCollections parseXml2List(byte[] xml) {
    	PropertyCollections pcs = new PropertyCollections(true);
        // For empty input the returned instance is a default one, without the original-order flag.
        if (xml == null || xml.length == 0) {
        	return new PropertyCollections();
        }
        pcs.parse_(xml); // done by SAX: puts the PropertyPair into tmpPc
        return pcs;
    }
    
    /**
     * Recorded the actual parsed-through values.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
    	// The root <pcc> element carries nothing and is skipped, as it is in endElement.
    	if ("pcc".equals(qName)) {
    		return; // ignore
    	}
        // Each <pc> start replaces tmpPc with a fresh collection that inherits the parse mode.
        if ("pc".equals(qName)) {
           this.tmpPc = new PropertyCollection(this.parseUnsorted);
           this.inPc++;
           return;
        }
        // A <pr> outside any <pc> is ignored; the buffer is cleared so text before the pair does
        // not leak into its value.
        if (this.inPc > 0 && "pr".equals(qName)) {
            this.inPr++;
            this.character.setLength(0); // reset buffer
            this.tmpPair = this.tmpPc.startElementPair(qName, attributes);
            if (this.parseUnsorted) {
               tmpPc.putU(this.tmpPair); // add PropertyPair 
            }
            // The pair is stored now with an empty value; endElement sets the value once the
            // element text is complete.
            this.tmpPc.getProperties().put(this.tmpPair.getKey(), this.tmpPair); // value is filled in endElement()
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) {
    	if ("pcc".equals(qName)) {
    		return; // ignore
    	}
        // Marker keys are checked before the finished collection is added, and only when the
        // outermost <pc> closes.
        if (this.inPc == 1 && "pc".equals(qName)) {
            this.tmpPc.checkMarkerKeys();
            this.pcList.add(tmpPc);
            this.inPc--;
            return;
        }
        if (this.inPr > 0 && "pr".equals(qName)) {
            this.inPr--;
            // The pair object is already stored in tmpPc, so setting its value here updates the
            // stored entry.
            this.tmpPair.setValue(this.character.toString()); // character is a buffer of the SAX base class
            this.character.setLength(0); // reset buffer
        }
    }

    /**
     * Encodes as UTF-8 and falls back to the platform default charset if that encoding throws.
     */
    public static byte[] toXmlBytes(Collection<PropertyCollection> pcList, int initCapacity) {
        String xml = PropertyCollections.toXml(pcList, initCapacity);
        try {
            return xml.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
		return xml.getBytes();
    }
    
    
     public static byte[] toXmlBytes(Collection<PropertyCollection> pcList) {
         String xml = PropertyCollections.toXml(pcList);
         try {
             return xml.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
         	e.printStackTrace();
         }
 		return xml.getBytes();
     }

    /**
     * Dump the XML. Calls pc.toXml()
     * @return <nobr>&lt;pcc></nobr><br/>&nbsp; <nobr>&lt;pc></nobr>...<nobr>&lt;/pc></nobr><br/>&nbsp; <nobr>&lt;pc></nobr>...<nobr>&lt;/pc></nobr><br/><nobr>&lt;/pcc></nobr>
     */
    public static String toXml(Collection<PropertyCollection> pcList) {
    	if (pcList == null) {
    		return "<pcc/>";
    	}
    	// Buffer estimate of 512 characters per collection plus one, e.g. 3 collections give
    	// (3+1)*512 = 2048.
    	return toXml(pcList, (pcList.size()+1)*512);
    }

    public static String toXml(Collection<PropertyCollection> pcList, int initCapacity) {
    	if (pcList == null) {
    		return "<pcc/>";
    	}
        // Guards against zero or negative capacities passed by callers.
        if (initCapacity < 16) initCapacity = 16;
        XmlBuffer sb = new XmlBuffer(initCapacity);
        sb.append("<pcc>");
        // Each collection appends its own <pc> element to the shared buffer.
        for (PropertyCollection pc:pcList) {
        	pc.toXml(sb);
        }
        sb.append("</pcc>");
        return sb.toString();
    }

    /**
     * Gives the same XML as toXml(), so printing the object shows its full content.
     */
    public String toString() {
        return toXml();
    }
    
    /**
     * Test/example.
     */
    public static void main(String []args) {
    	// Builds two collections, prints their XML, then lists the pairs of the "Tail" collection
    	// in both orders.
    	PropertyCollections pcs = new PropertyCollections();
        PropertyCollection pc = new PropertyCollection("Head");
        pc.put("aBool", true);
        pc.put("anInt", 24);
        pcs.add(pc);
        pc = new PropertyCollection("Tail");
        pc.put("zBool", false);
        pc.put("aLong", 244.0f);
        pcs.add(pc);
        System.out.println("pcc="+pcs.toXml());
        pc = pcs.getClazz("Tail");
        PropertyPair[] pairs = pc.getAll();
        for (PropertyPair pair:pairs) {
        	System.out.println(pair.getKey() + " " + pair.getValue());
        }
        pairs = pc.getAllOriginalSorted();
        for (PropertyPair pair:pairs) {
        	System.out.println(pair.getKey() + " " + pair.getValue());
        }
        System.out.println("-------output sorted---------");
        // Parsed with the default mode, so no original sequence is kept for the pairs.
        pcs = parseXml("<pcc><pc><pr k='__class'>Holzart</pr><pr k='FI'>Fichte</pr><pr k='KI'>Gemeine Kiefer</pr><pr k='DGL'>Douglasie</pr><pr k='LA'>Lärche</pr></pc></pcc>");
        pc = pcs.getClazz("Holzart");
        pairs = pc.getAllOriginalSorted();
        for (PropertyPair pair:pairs) {
        	System.out.println(pair.getKey() + " " + pair.getValue());
        }
        System.out.println("-------now also in original sequence---------");
        // Parsed with the original-order flag set, so getAllOriginalSorted can follow the document
        // sequence.
        pcs = PropertyCollections.parseXml2List("<pcc><pc><pr k='__class'>Holzart</pr><pr k='FI'>Fichte</pr><pr k='KI'>Gemeine Kiefer</pr><pr k='DGL'>Douglasie</pr><pr k='LA'>Lärche</pr></pc></pcc>");
        pc = pcs.getClazz("Holzart");
        pairs = pc.getAllOriginalSorted();
        for (PropertyPair pair:pairs) {
        	System.out.println(pair.getKey() + " " + pair.getValue());
        }
        System.out.println("--- end ---");
    }

    /**
     * Arbitrary object attached by callers; it is not written to XML and is not set by parsing.
     */
    public Object getTransientUserObject() {
       return userObject;
    }
    
    public void setTransientUserObject(Object usedObject) {
       this.userObject = usedObject;
    }
}
