/*
 * Moves one geofence between its fields and a PropertyCollection tagged "Geofence".
 * parsePropertyCollection reads only collections with that tag and fills missing keys with
 * defaults. toPropertyCollection writes back only the fields that are set. accountId and loginName
 * are read but not written, so after a round trip they come back as their defaults. RuleTO uses
 * the parser to attach a geofence to the rule it follows.
 */
package net.fennetro.xbservice.rules;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.Timestamp;

import net.fennetro.gis.Coordinates;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;

/**
 * Transfer object class
 *
 */
public class GeofenceTO
{
	/**
	 * The class tag that parsePropertyCollection requires, that toPropertyCollection writes, and
	 * that RuleTO.parsePropertyCollections matches to route entries here.
	 */
	public static final String CLAZZNAME = "Geofence";
	public static final String GEOTYPE_CIRCLE = "CIRCLE";
	public static final String GEOTYPE_SQUARE = "SQUARE";

	/**
	 * Carried in property collections under the key "geofenceId", not "id".
	 */
	private Long id;
	
	@XStreamAlias("creationTs")
	private Timestamp creationTs;

	@XStreamAlias("modifiedTs")
	private Timestamp modifiedTs;

	private String name;

	private String geoType;

	/**
	 * Kept as raw text under the key Coordinates.KEY_COORDINATES. Nothing here parses it.
	 */
	private String coordinates;

	private String info;

	/**
	 * A null or empty value both count as no group for hasGroupName and toPropertyCollection.
	 */
	private String groupName;  

	private String loginName;

	private Long accountId;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Timestamp getCreationTs()
	{
		return creationTs;
	}

	public void setCreationTs(Timestamp creationTs)
	{
		this.creationTs = creationTs;
	}

	public Timestamp getModifiedTs()
	{
		return modifiedTs;
	}

	public void setModifiedTs(Timestamp modifiedTs)
	{
		this.modifiedTs = modifiedTs;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGeoType()
	{
		return geoType;
	}

	public void setGeoType(String geoType)
	{
		this.geoType = geoType;
	}

	public String getCoordinates()
	{
		return coordinates;
	}

	public void setCoordinates(String coordinates)
	{
		this.coordinates = coordinates;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public void setAccountId(Long accountId)
	{
		this.accountId = accountId;
	}

	   public static String getClazzname() {
	      return CLAZZNAME;
	   }
	   public static String getGeotypeSquare() {
	      return GEOTYPE_SQUARE;
	   }
	   public static String getGeotypeCircle() {
	      return GEOTYPE_CIRCLE;
	   }

	public String getGroupName()
	{
		return groupName;
	}
	
	public boolean hasGroupName()
	{
		return groupName!=null && groupName.length()>0;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * Returns null when the tag is not "Geofence". A null pc throws. Missing keys default to ""
	 * for name, coordinates, info and loginName, to SQUARE for geoType, and to null for id,
	 * groupName and accountId. creationTs is always read, but modifiedTs only when parseTimestamps
	 * is true.
	 */
	public static GeofenceTO parsePropertyCollection(PropertyCollection pc, boolean parseTimestamps)
	{
		   if (!GeofenceTO.CLAZZNAME.equals(pc.getClazz()))
			   return null;

		   GeofenceTO geofenceTO = new GeofenceTO();

		   geofenceTO.setId(pc.getValue("geofenceId", (Long)null));
		   geofenceTO.setCreationTs(pc.getValue("creationTs", (Timestamp)null));
		   if(parseTimestamps)
			   geofenceTO.setModifiedTs(pc.getValue("modifiedTs", (Timestamp)null));
		   geofenceTO.setName(pc.getValue("name", ""));
		   geofenceTO.setGeoType(pc.getValue("geoType", GeofenceTO.GEOTYPE_SQUARE));
		   geofenceTO.setCoordinates(pc.getValue(Coordinates.KEY_COORDINATES, ""));
		   geofenceTO.setGroupName(pc.getValue("groupName", (String)null));
		   geofenceTO.setInfo(pc.getValue("info", ""));
		   geofenceTO.setAccountId(pc.getValue("accountId", (Long)null));
		   geofenceTO.setLoginName(pc.getValue("loginName", ""));

		   return geofenceTO;
	}

    public PropertyCollection toPropertyCollection() {

        // Each key is written only when its field is non-null, and groupName only when it is also
        // non-empty. The timestamps are stored as Timestamp.toString text, not as Timestamp
        // objects.
        PropertyCollection pc = new PropertyCollection(GeofenceTO.CLAZZNAME);
        if (getId() != null)
        	pc.put(new PropertyPair("geofenceId", getId()));
        if (getCreationTs() != null)
        	pc.put(new PropertyPair("creationTs", getCreationTs().toString()));
        if (getModifiedTs() != null)
        	pc.put(new PropertyPair("modifiedTs", getModifiedTs().toString()));
        if (getName() != null)
        	pc.put(new PropertyPair("name", getName()));
        if (getGeoType() != null)
        	pc.put(new PropertyPair("geoType", getGeoType()));
        if (hasGroupName())
        	pc.put(new PropertyPair("groupName", getGroupName()));
        if (getCoordinates() != null)
        	pc.put(new PropertyPair(Coordinates.KEY_COORDINATES, getCoordinates()));
        if (getInfo() != null)
        	pc.put(new PropertyPair("info", getInfo()));
        return pc;
   }

}
