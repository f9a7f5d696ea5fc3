/*
 * Keeps an in-memory index of regatta participants, each a PropertyCollection, keyed by normalized
 * identifier values. The list comes either from a semicolon-separated file parsed by
 * readRundumTeilnehmerFile, or from a messaging topic through a subscription plus a one-off get of
 * the last message. Both paths end in initTeilnehmerListe, which rebuilds the map. Lookups
 * upper-case the name and strip blanks so they match the stored keys, and every map access
 * synchronizes on the map so that a rebuild from a subscription callback does not interleave with
 * a lookup.
 */
package net.fennetro.group;

import java.util.Map;
import java.util.TreeMap;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_Callback;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.GetKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.GetQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.AccessFilterQos;

/**
 * Parse information about registered teilnehmer.
 * 
 */
public class RegattaTeilnehmerInfos {
	 private static Logger log = LoggerFactory.getLogger(RegattaTeilnehmerInfos.class.getName());

	/** Participants map: key=identifier value (upper case, no blanks) value=PropertyCollection */
	private Map<String, PropertyCollection> teilnehmerMap = new TreeMap<String, PropertyCollection> ();

	/**
	 * When publish, here we take the UI
	 */
	private DeviceEnum deviceEnum;

	private Global glob;
	private String listeFileName; // /srv/ftp/rundumTeilnehmer/TrackPub.csv
	private I_ZenviVexAccess con;
	/**
	 * Set only by loadTeilnehmerListeFromTopic, to true when a connection was passed to the
	 * constructor; until that method runs it stays false, so shutdown disconnects whatever
	 * connection is held.
	 */
	private boolean givenConnection;

	private String groupId;

	/**
	 * The hwType, groupId and listeFileName properties from glob override the defaults, and an
	 * unknown hwType keeps IPHONE through the lookup default. If reading a property throws, the
	 * fields not yet read keep their defaults and groupId may stay null.
	 */
	public RegattaTeilnehmerInfos(Global glob, I_ZenviVexAccess con, String defaultGroupId) {
		this.deviceEnum = DeviceEnum.IPHONE;
		this.listeFileName = "/srv/ftp/rundumTeilnehmer/TrackPub.csv";
		this.glob = glob;
		this.con = con;
		try {
			deviceEnum = DeviceEnum.lookup(glob.get("hwType", deviceEnum.toString(), null, null), deviceEnum);
			groupId = this.glob.get("groupId", defaultGroupId, null, null);
			listeFileName = this.glob.get("listeFileName", listeFileName, null, null);
		} catch (ZenviVexException e) {
			e.printStackTrace();
		}
		// Trimming means a groupId of only blanks becomes empty, and hasGroupId then reports
		// false.
		if (groupId != null)
			groupId = groupId.trim();
	}
	


	public void shutdown() {
		if (!givenConnection && con != null) {
			con.disconnect(null);
			con = null;
		}
	}

	/**
	 * A null or empty fileName uses the configured listeFileName, and the bytes are decoded as
	 * ISO8859-15. Any failure is only printed and the map keeps its old content; for example, an
	 * empty file makes the parser return null, initTeilnehmerListe then throws, and the throw is
	 * caught here.
	 */
	public void loadTeilnehmerListeFromFile(String fileName) {
		try {
			if (fileName == null || fileName.length() == 0)
				fileName = listeFileName;
			byte[] content = FileLocator.readFile(fileName);
			String listeStr = new String(content, "ISO8859-15");
			StringBuffer timestampStr = new StringBuffer();
			PropertyCollections teilnehmerList = RegattaTeilnehmerInfos.readRundumTeilnehmerFile(listeStr, timestampStr);
			initTeilnehmerListe(teilnehmerList);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void loadTeilnehmerListeFromTopic() {
		try {
			// The login name and password come from glob, with built-in defaults when they are not
			// configured.
			ConnectQos connectQos = new ConnectQos(glob, glob.get("loginName", "simulator", null, null), glob.get("passwd", "secret", null, null));
			givenConnection = con != null;
			if (!givenConnection) {
				con = new ZenviVexAccess(glob);
				con.connect(connectQos, new I_Callback() { // Login to zenviVex
					public String update(String cbSessionId,UpdateKey updateKey, byte[] content, UpdateQos updateQos) {
						log.error("Ignoring mreceived message " + updateKey.toXml());
						return null;
					}
				});
			}
			
			// The subscription asks for no initial update, so the current list is fetched
			// separately by the get below and later updates arrive through the callback.
			SubscribeKey sk = new SubscribeKey(glob, "skipper.regatta.rundum.teilnehmer");

			SubscribeQos sq = new SubscribeQos(glob);
			sq.setPersistent(false);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(false);
			sq.setWantLocal(false);
			sq.addAccessFilter(new AccessFilterQos(glob, "DropOnPolling", "1.0", ""));

			con.subscribe(sk, sq, new I_Callback() {
				public String update(String cbSessionId, UpdateKey updateKey,
						byte[] content, UpdateQos updateQos) throws ZenviVexException {
					// Updates whose QoS is not ok are dropped and leave the map unchanged.
					if (updateQos.isOk()) {
						PropertyCollections teilnehmerList = PropertyCollections.parseXml(content);
						initTeilnehmerListe(teilnehmerList);
					}
					return null;
				}
			});
			
			// Now check for the last message
			GetKey gk = new GetKey(glob, "skipper.regatta.rundum.teilnehmer");
			GetQos gq = new GetQos(glob);
			// Only the first returned message is parsed; with no message the map keeps its
			// previous content and only a warning is logged.
			MsgUnit[] msgs = con.get(gk, gq);
			if (msgs.length > 0) {
				PropertyCollections teilnehmerList = PropertyCollections.parseXml(msgs[0].getContent());
				initTeilnehmerListe(teilnehmerList);
			} else {
				log.warn("No teilnehmer found in topic " + "skipper.regatta.rundum.teilnehmer");
			}
		} catch (ZenviVexException e) {
			log.warn("No TeilnehmerListe: " + e.getMessage());
		}
	}

	/**
	 * The map is cleared and rebuilt under one lock, so readers see either the old or the new
	 * list. Each record is stored once per field named in its identifierFields, which defaults to
	 * aliasName. With identifierFields "idnr;zulnr;schiffname" and schiffname "Blue Bird", one key
	 * is "BLUEBIRD". Empty values are skipped, and on a duplicate key the later record wins.
	 */
	public void initTeilnehmerListe(PropertyCollections teilnehmerList) {
		PropertyCollection[] sm = teilnehmerList.getAll();
		synchronized (teilnehmerMap) {
			teilnehmerMap.clear();
			for (PropertyCollection phone : sm) {
				String[] identifierFields = StringPairTokenizer.toArray(phone.getValue("identifierFields", "aliasName"),";");
				for (String identifier : identifierFields) {
					String value = phone.getValue(identifier, "").toUpperCase().trim();
					value = ReplaceVariable.replaceAll(value, " ", "");
					if (value.length() != 0)
						teilnehmerMap.put(value, phone);
				}
			}
		}
		// The logged count is records, while countTeilnehmers returns keys, which can be larger
		// when a record has several identifiers.
		log.info("Loaded " + sm.length + " participants for groupId=" + groupId);
	}

	/**
	 * Builds a placeholder record with idnr "-1" and isDefault true, so callers always get a
	 * non-null record; a null alias becomes "" in both aliasName and groupSubId.
	 */
	public static PropertyCollection getDefaultTeilnehmer(String aliasNameStr) {
		if (aliasNameStr == null) {
			aliasNameStr = "";
		}
		PropertyCollection tmpValues = new PropertyCollection();
		tmpValues.add(new PropertyPair("idnr", "-1"));
		tmpValues.add(new PropertyPair("klassen_folge", ""));
		tmpValues.add(new PropertyPair("klasse", ""));
		tmpValues.add(new PropertyPair("bootstyp", ""));
		tmpValues.add(new PropertyPair("yardfaktor", ""));
		tmpValues.add(new PropertyPair("schiffname", ""));
		tmpValues.add(new PropertyPair("zulnr", ""));
		tmpValues.add(new PropertyPair("segelnr", ""));
		tmpValues.add(new PropertyPair("lastName", ""));
		tmpValues.add(new PropertyPair("firstName", ""));
		tmpValues.add(new PropertyPair("email", ""));
		tmpValues.add(new PropertyPair("phoneNumber", ""));
		tmpValues.add(new PropertyPair("club", ""));
		tmpValues.add(new PropertyPair("groupSubId", aliasNameStr));
		tmpValues.add(new PropertyPair("aliasName", aliasNameStr));
		tmpValues.add(new PropertyPair("isDefault", Boolean.TRUE)); // This is not found in file
		return tmpValues;
	}

	/**
	 * Access the entry with the given schifname (like find by name)
	 * @param name
	 * @return Hash with the found data of this participant with guaranteed non null value for schiffname
	 */
	public PropertyCollection getTeilnehmer(String name) {
		if (name == null || name.length() == 0) {
			return getDefaultTeilnehmer(name);
		}
		// Normalized the same way initTeilnehmerListe built its keys, upper case with spaces
		// removed, so "blue bird" finds "BLUEBIRD".
		PropertyCollection teilnehmer = getTeilnehmerOrNull_(ReplaceVariable.replaceAll(name.toUpperCase(), " ", ""));
		if (teilnehmer == null) {
			return getDefaultTeilnehmer(name);
		}
		return teilnehmer;
	}

	/**
	 * Find the participant matching the attribute with it's value
	 * @param attributeName like schiffname
	 * @param attributeValue The value to compare, e.g. "Doof"
	 * @return
	 */
	public PropertyCollection getTeilnehmerOrNull(String attributeName, String attributeValue) {
		// Scans every map value instead of using a key, so any attribute can be matched. A record
		// indexed under several keys is visited more than once, and the first match in the map's
		// sorted key order is returned.
		if (attributeName == null || attributeName.length() == 0 || attributeValue == null || attributeValue.length() == 0) {
			return null;
		}
		final String REPLACE_CHARS[] = { " " };
		// Both sides are upper-cased with spaces removed before comparing, so "Blue Bird" equals
		// "BLUEBIRD".
		attributeValue = ReplaceVariable.replaceAll(attributeValue.toUpperCase(), REPLACE_CHARS[0], "");
		synchronized (teilnehmerMap) {
		for (PropertyCollection teilnehmer : this.teilnehmerMap.values()) {
			String tmpValue = teilnehmer.getValue(attributeName, "").toUpperCase();
			tmpValue = ReplaceVariable.replaceAll(tmpValue, REPLACE_CHARS[0], "");
			if (tmpValue.equals(attributeValue)) {
				return teilnehmer;
			}
		}
		}
		return null;
	}

	/**
	 * Access the entry with the given schifname (like find by name)
	 * @param schiffname
	 * @return Null if nothing found
	 */
	public PropertyCollection getTeilnehmerOrNull(String schiffname) {
		if (schiffname == null || schiffname.length() == 0) {
			return null;
		}
		PropertyCollection teilnehmer = getTeilnehmerOrNull_(ReplaceVariable.replaceAll(schiffname.toUpperCase(), " ", ""));
		if (teilnehmer == null) {
			return null;
		}
		return teilnehmer;
	}

	private PropertyCollection getTeilnehmerOrNull_(String name) {
		if (teilnehmerMap == null || name == null) {
			return null;
		}
		synchronized (teilnehmerMap) {
			return teilnehmerMap.get(name);
		}
	}

	/**
	 * The array has one entry per key, so a record indexed under idnr, zulnr and schiffname can
	 * appear up to three times.
	 */
	public PropertyCollection[] getTeilnehmers() {
		synchronized (teilnehmerMap) {
			return teilnehmerMap.values().toArray(new PropertyCollection[teilnehmerMap.size()]);
		}
	}

	public int countTeilnehmers() {
		synchronized (teilnehmerMap) {
			return teilnehmerMap.size();
		}
	}

	public DeviceEnum getDeviceEnum() {
		return deviceEnum;
	}



	public boolean hasGroupId() {
		return groupId != null && groupId.length() > 0;
	}



	public String getGroupId() {
		return groupId;
	}



	public void setDeviceEnum(DeviceEnum deviceEnum) {
		this.deviceEnum = deviceEnum;
	}

	/**
	 * Read the CSV file and create a properties where idnr is the main key.
	 * <p>
	 * The first line holds the timestamp, the second line the column names,
	 * all following lines one participant each, separated by ';'.
	 * </p>
	 * 

	 * @param rundumFile
	 * @param timestamp The returned attribute "timestamp" is the contents of the first line in the csv file
	 * @return null if the file has no lines
	 */
	public static PropertyCollections readRundumTeilnehmerFile(String rundumFile, StringBuffer timestamp) {
		// Line one holds the timestamp, line two the column names, and every later line one
		// participant. The timestamp text up to the first ';' is parsed in the CET zone, converted
		// to a UTC timestamp, and stored in each record's ts field.
		PropertyCollections phones = new PropertyCollections();

		String[] lines = StringPairTokenizer.parseLine(rundumFile, '\n');
		String phoneCols[] = null;
		// Null is returned only when there are no lines; a file with just the timestamp and header
		// yields an empty collection.
		if (lines.length == 0) return null;
		String timestampStr = null;
		for (int i=0; i < lines.length; i++) {
			if (i==0) {
				String line = lines[i].trim();
				// 20110715190116 or 2011-07-21 21:20:14.032;20 14.2473 N 71 10.6987 W;40;0
				if (line.indexOf(";") != -1) {
					line = line.substring(0, line.indexOf(";"));
				}
				timestampStr = IsoDateParser.getUTCTimestamp(IsoDateParser.getCalendar(line, "CET"));
				if (timestamp != null)
					timestamp.append(timestampStr);
				continue;
			}
			String line = lines[i].trim();
			String[] phoneCols0 = StringPairTokenizer.parseLine(new String[] { line }, ';', '"', false, false);
			// The header names name, vorname and mobil are renamed to lastName, firstName and
			// phoneNumber, so records use these keys for those columns.
			if (i==1) { // the first line is a title, with column descriptions, set them
				phoneCols = phoneCols0; 
				for (int j=0; j < phoneCols.length; j++) {
					if (phoneCols[j].equals("name"))
						phoneCols[j] = "lastName"; 
					else if (phoneCols[j].equals("vorname"))
						phoneCols[j] = "firstName"; 
					else if (phoneCols[j].equals("mobil"))
						phoneCols[j] = "phoneNumber";
				}
				continue;
			}

			// Here we process the participant lines
			PropertyCollection phone = new PropertyCollection();
			// Rows with fewer columns than the header are skipped, and extra columns beyond the
			// header are ignored.
			if (phoneCols0.length  < phoneCols.length) {
				System.err.println("RundumTeilnehmerFileParser: Ignoring illegal line, missing cols: " + line);
				continue;
			}
			// Every record gets the same constant groupId, whatever the configured groupId is.
			phone.put("groupId", "RUND UM");
			phone.put("ts", timestampStr);
			for (int j=0; j < phoneCols.length; j++)
				phone.put(phoneCols[j], phoneCols0[j]);

			// Cleanup data ...
			phone.put("identifierFields", "idnr;zulnr;schiffname");
			// An idnr of "0" is blanked so initTeilnehmerListe skips it as a key instead of
			// indexing all such rows under "0".
			if (phone.getValue("idnr", "").trim().equals("0"))
				phone.put("idnr", "");
			String schiffname = phone.getValue("schiffname", "").trim();
			phone.put("schiffname", schiffname);
			String phoneNumber = phone.getValue("phoneNumber", "");
			phone.put("phoneNumber", FennetroConstants.fixPhoneNumber(phoneNumber));

			// The stored zulnr and segelnr are upper case without blanks so they match normalized
			// lookups, while the local zulnr keeps its trimmed original form for the aliasName
			// fallback.
			String zulnr = phone.getValue("zulnr", "").trim();
			phone.put("zulnr", ReplaceVariable.replaceAll(zulnr.toUpperCase(), " ", "") );
			String segelnr = phone.getValue("segelnr", "").trim();
			phone.put("segelnr", ReplaceVariable.replaceAll(segelnr.toUpperCase(), " ", "") );

			// Email is lower-cased with blanks removed, and a default address is used when the
			// column is absent.
			String email = phone.getValue("email", "info@regatta.example").trim();
			phone.put("email", ReplaceVariable.replaceAll(email.toLowerCase(), " ", ""));
			if (phone.getValue("email", "").equals("jane.doeqmail.example")) {
				phone.put("email", "jane.doe@mail.example");
			}

			// Set 'aliasName', falling back to zulnr and then to name
			phone.put("aliasName", schiffname);
			// An empty schiffname makes aliasName fall back to zulnr, and if that is also empty,
			// to the value of the name column.
			if (schiffname.length() == 0) {
				phone.put("aliasName", zulnr);  // TODO zulnr is not unique, both will have same group
				if (zulnr.length() == 0) {
					phone.put("aliasName", phone.getValue("name", ""));  
				}
			}
			phones.add(phone);
		}

		return phones;
	}
}
