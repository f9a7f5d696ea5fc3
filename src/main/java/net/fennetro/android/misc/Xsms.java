/*
 * Message bean that turns itself into a compact XML element with toXml and is rebuilt from one
 * with parse. The sending constructor rejects empty bodies and stamps the current UTC time in ISO
 * 8601. String getters return an empty string instead of null, and toXml leaves out the id,
 * subject, body, flags and position elements when they are zero or empty. parse reads no id
 * element, so parsed messages keep id and messageId at 0 and are marked as incoming.
 */
package net.fennetro.android.misc;

import java.sql.Timestamp;

import net.fennetro.android.util.FennetroException;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.IsoDateParser;

import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.XmlBuffer;

/**
 * Java bean class for messages. 
 */
public class Xsms {
	private int id;
	private boolean out;
	private String fromLoginName;
	private String toLoginName;
	private int messageId; 
	private String subject;
	private String body;
	/** The send timestamp, ISO 8601 in UTC if created by getSendTimestampIsoUtc() */
	private String sendTimestamp;
	/**
	 * Defaults to true, so both new and parsed messages count as read until setRead(false) is
	 * called.
	 */
	private boolean read = true;
	/** The GPS positioning data, set as JSON by setGpsData() */
	private String enmea;
	/** The flags of the message */
	private String flags;
	
	public Xsms() {}
	
	public Xsms(String fromLoginName, String toLoginName, boolean out, String body) {
		// body must not be null. Only "" and a single space are rejected, so a body of two spaces
		// passes.
		if ((body.length() == 0) || (" ".equals(body))){
			throw new FennetroException("Message is too short");
		}
		this.fromLoginName=fromLoginName;
		this.toLoginName=toLoginName;
		this.out=out;
		this.body=body;

		// Stored as ISO 8601 in UTC; getSendTimestampIsoUtc
		// returns this string unchanged.
		this.sendTimestamp=IsoDateParser.getCurrentUTCTimestampT();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isOut() {
		return out;
	}

	public void setOut(boolean out) {
		this.out = out;
	}

	/** @return The send timestamp, the current UTC time in ISO 8601 if not set before */
	public String getSendTimestampIsoUtc() {
		// The timestamp is fixed at the first call, so later calls and toXml all report the same
		// time.
		if (this.sendTimestamp == null) {
			this.sendTimestamp = IsoDateParser.getCurrentUTCTimestampT();
		}
		return this.sendTimestamp;
	}
	
	public Timestamp getSendTimestamp() {
		// Parses the stored ISO string, which comes either from this object or from
		// setSendTimestamp or parse.
		return IsoDateParser.parseTimestamp(getSendTimestampIsoUtc());
	}	
	
	/** @return Localized format */
	public String getSendTimestampLocalized() {
		return IsoDateParser.parse(getSendTimestampIsoUtc()).toLocaleString();
	}
	
	
	public String getToLoginName() {
		return (this.toLoginName != null) ? this.toLoginName : "";
	}

	public void setToLoginName(String toLoginName) {
		this.toLoginName = toLoginName;
	}

	public String getFlags() {
		return (this.flags != null) ? this.flags : "";
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getSubject() {
		return (this.subject != null) ? this.subject : "";
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getEnmea() {
		return (this.enmea != null) ? this.enmea : "";
	}
	
	public void setGpsData(GpsData gpsData) {
		if (gpsData == null) {
			this.enmea = null;
		}
		else {
    		// A non-null position is stored as JSON in the JSON2023 serialization; a null position
    		// clears the field.
    		String json2023Str = gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023);
    		setEnmea(json2023Str);
		}
	}

	public void setEnmea(String enmea) {
		this.enmea = enmea;
	}
	
	public String getFromLoginName() {
		return (this.fromLoginName != null) ? this.fromLoginName : "";
	}

	public void setFromLoginName(String fromLoginName) {
		this.fromLoginName = fromLoginName;
	}

	public String getBody() {
		return (this.body != null) ? this.body : "";
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public void setSendTimestamp(String sendTimestampIsoUtc) {
		this.sendTimestamp = sendTimestampIsoUtc;
	}
	
	public String toXml() {
	  XmlBuffer xe = new XmlBuffer(1024);
	  xe.append("<x>");
	  // messageId 0, the default, leaves out the id element entirely.
	  if (getMessageId() > 0) {
		  xe.append("<id>").append(getMessageId()).append("</id>");
	  }
	  // The st element is always written; if no timestamp was set, the getter stamps the current
	  // time first.
	  xe.append("<st>").appendEscaped(getSendTimestampIsoUtc()).append("</st>");
	  xe.append("<f>").appendEscaped(getFromLoginName()).append("</f>");
	  xe.append("<to>").appendEscaped(getToLoginName()).append("</to>");
	  // An empty subject, body or flags value leaves out its element.
	  if (getSubject() != null && getSubject().length() > 0) {
		  xe.append("<sb>").appendEscaped(getSubject()).append("</sb>");
	  }
	  if (getBody() != null && getBody().length() > 0) {
		  xe.append("<b>").appendEscaped(getBody()).append("</b>");
	  }
	  if (getFlags() != null && getFlags().length() > 0) {
		  xe.append("<fl>").appendEscaped(getFlags()).append("</fl>");
	  }
	  if (getEnmea().length() > 0) {
		  xe.append("<enmea>").appendEscaped(getEnmea()).append("</enmea>");
	  }
	  xe.append("</x>");
	  return xe.toString();
	}

    /** Parse a given message XML string
     * @param xml The content
     */
    public static Xsms parse(String xml) {
    	// Each field is taken from the element with the matching tag name, in the tag names toXml
    	// writes. out is forced to false, so every parsed message is treated as incoming.
    	Xsms xsms = new Xsms();
        xsms.fromLoginName = ReplaceVariable.extract(xml, "f");
        xsms.toLoginName = ReplaceVariable.extract(xml, "to");
        xsms.flags = ReplaceVariable.extract(xml, "fl");
        xsms.out = false;
        xsms.subject = ReplaceVariable.extract(xml, "sb");
        xsms.body = ReplaceVariable.extract(xml, "b");
        xsms.sendTimestamp = ReplaceVariable.extract(xml, "st");
        xsms.enmea = ReplaceVariable.extract(xml, "enmea");

      return xsms;
    }
}
