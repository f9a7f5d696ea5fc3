/*
 * Wraps one shape as a geofence that remembers whether the last checked position was inside it, so
 * successive positions can be classified as entering, leaving or neither. Instances come from
 * createFromType or from the two parse methods, which choose the shape by its type string. The
 * rule type and the set/remove flags come from a caller-given RuleTypeEnum or from the
 * "ruleType"/"_action" values. Most getters and setters read or write named attributes on the
 * wrapped GeometryBase, so the shape must exist before they are called.
 */
package net.fennetro.gis;

import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.xbservice.rules.GeofenceTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Geofence implements I_Geometry {
	
	public static final String CLAZZNAME_DB = "Geofence";

	/**
	 * @return IS_NOT_CROSSING, IS_LEAVING or IS_ENTERING
	 */
	public int isGeofenceCrossing(double lng, double lat) {
		return isGeofenceCrossing(new Coordinate(lng, lat));
	}
	
	private static Logger log = LoggerFactory.getLogger(Geofence.class.getName());
	
	/**
	 * Matches the type name exactly and case-sensitively. Any other value, null included, is
	 * logged and parsed as a Rectangle, so a misspelled type still yields a geofence rather than
	 * null.
	 */
	public static Geofence createFromType(String geoType, String kmlStr) {
		Geofence ret = new Geofence();
		if ("CIRCLE".equals(geoType)) {
			ret.geometryBase = Circle.parseKmlStr(kmlStr);
		} else if ("SQUARE".equals(geoType)) {
			ret.geometryBase = Square.parseKmlStr(kmlStr);
		} else if ("RECTANGLE".equals(geoType)) {
			ret.geometryBase = Rectangle.parseKmlStr(kmlStr);
		} else if ("POLYGON".equals(geoType)) {
			ret.geometryBase = Polygon.parseKmlStr(kmlStr);
		} else {
			log.error("Unknown geoType '" + geoType + "', kmlStr=" + kmlStr);
			ret.geometryBase = Rectangle.parseKmlStr(kmlStr);
		}
		return ret;
	}
	
	public static final int IS_NOT_CROSSING = 0;
	public static final int IS_LEAVING = 1;
	public static final int IS_ENTERING = 2; 
	
	private RuleTypeEnum ruleType;
	// The set/remove prefix of this geofence's _action, kept here and not on the shared ruleType constant.
	private boolean setAction, removeAction;
	
	private transient Object userData;
	
	private GeometryBase geometryBase;
	
	/**
	 * True until the first isGeofenceCrossing call, which has no earlier position to compare with.
	 */
	private boolean startup = true;
	
	/**
	 * only works if isGeofenceCrossing is called for each
	 * location - changes in value are calculated as relative position to
	 * last point
	 */
	private boolean previousIsInside;
	/**
	 * Returns the rule type only when the crossing direction matches it. For example, a
	 * GEOFENCE_LEAVE fence returns GEOFENCE_LEAVE on an inside-to-outside step and null on
	 * entering or on no change. Each call advances the stored inside/outside state.
	 */
	public RuleTypeEnum hasAlarmTriggered(Coordinate coord) {
		int ret = isGeofenceCrossing(coord);
		if (ret==IS_LEAVING && RuleTypeEnum.GEOFENCE_LEAVE.equals(ruleType))
			return ruleType;
		if (ret==IS_ENTERING && RuleTypeEnum.GEOFENCE_ENTER.equals(ruleType))
			return ruleType;
		return null;
	}
	
	/**
	 * The first call reports IS_NOT_CROSSING; later calls compare with the previous position. The
	 * finally block stores the current flag on every path, the first call included. A null
	 * coordinate counts as outside, so after an inside position it reports IS_LEAVING.
	 */
	public int isGeofenceCrossing(Coordinate c) {
		boolean isInside = isInside(c);
		try {
			if (startup) {
				startup = false;
				return IS_NOT_CROSSING;
			} else {
				if (previousIsInside && !isInside)
					return IS_LEAVING;
				if (!previousIsInside && isInside)
					return IS_ENTERING;
				return IS_NOT_CROSSING;
			}
		} finally {
	    	previousIsInside = isInside;
		}
	}
	
	public String getGeometryType() {
		return getGeometryBase().getGeometryType();
	}
	
	public boolean isActive() {
		return geometryBase.getAttribute("active", true);
	}
	
	public void setActive(boolean isActive) {
		geometryBase.setAttribute("active", isActive);
	}
	
	public boolean isInside(double lng, double lat) {
		return isInside(new Coordinate(lng, lat));
	}
	
	public boolean isInside(Coordinate c) {
		if (c == null)
			return false;
		return geometryBase.isInside(c);
	}
	
	public String getGroupId() {
		return "GEOFENCE";
	}
	
	public String getGroupName() {
		return geometryBase.getGroupName();
	}
	
	public String getGroupNameCsvValue(String key, String defaultVal) {
		return geometryBase.getGroupNameCsvValue(key, defaultVal);
	}

	public boolean isCreateGeofence() {
    	// The action is set by setRuleType, setAttributesCSV or a parse method.
    	return setAction;
    }

	
	/**
	 * Compares only geofence numbers and shapes; rule type, action flags and crossing state are
	 * ignored.
	 */
	public boolean isSame(Geofence pos) {
    	if (pos == null)
    		return false;
    	boolean isSame = getGeofenceNumber()==pos.getGeofenceNumber() &&
    			getGeometryBase().isSame(pos.getGeometryBase());
    	return isSame;
    }

	public RuleTypeEnum getRuleType() {
    	return ruleType;
    }
	public boolean isRemoveGeofence() {
    	return removeAction;
    }
	public boolean isRuleTypeGeofenceEnter() {
		return RuleTypeEnum.GEOFENCE_ENTER.equals(ruleType);
	}
	public boolean isRuleTypeGeofenceLeave() {
		return RuleTypeEnum.GEOFENCE_LEAVE.equals(ruleType);
	}
	public int getGeofenceNumber() {
		return geometryBase.getAttribute("geofenceNumber", 1);
	}
	public long getGeofenceId() {
		return geometryBase.getAttribute("geofenceId", 0);
	}
	public String getRuleName() {
		return geometryBase.getAttribute("ruleName", "");
	}

    /**
     * Unknown strings fall back to INVALID. Both flags are derived from the same raw string.
     */
    public void setRuleType(String ruleTypeStr) {
    	ruleType = RuleTypeEnum.valueOf(ruleTypeStr, RuleTypeEnum.INVALID);
    	setAction = RuleTypeEnum.isSetAction(ruleTypeStr);
    	removeAction = RuleTypeEnum.isRemoveAction(ruleTypeStr);
    }
    
    /**
     * The CSV is merged into the shape's attributes first. "ruleType" takes precedence, and
     * "_action" is used only when it is absent.
     */
    public void setAttributesCSV(String csv) {
    	geometryBase.setAttributesCSV(csv);
    	String v = geometryBase.getAttribute("ruleType");
    	if (v==null) {
    		v = geometryBase.getAttribute("_action");
    	}
    	setRuleType(v);
    }

    
    /**
     * A null collection, or a class name other than "Geofence", yields null. A collection without
     * a class name is accepted.
     */
    public static Geofence parseFromGeofenceServerDbTable(PropertyCollection pc, RuleTypeEnum rTypeEnum) {
    	if (pc == null) {
    		log.error("Called parseFromGeofenceServerDbTable with null pc");
    		return null;
    	}
    	if (pc.getClazz()!=null && !CLAZZNAME_DB.equals(pc.getClazz())) {
    		log.error("Called parseFromGeofenceServerDbTable with illegal CLAZZ name: " + pc.getClazz());
    		return null;
    	}
    	Geofence ret = Geofence.createFromType(pc.getValue("geoType", "SQUARE"), 
    			pc.getValue(Coordinates.KEY_COORDINATES, ""));
    	ret.ruleType = rTypeEnum;
    	String actionName = pc.getValue("_action");
    	ret.setAction = RuleTypeEnum.isSetAction(actionName);
    	ret.removeAction = RuleTypeEnum.isRemoveAction(actionName);
    	// The caller's rule type wins; only a null or INVALID one is replaced by parsing _action.
    	if ((ret.ruleType==null || RuleTypeEnum.INVALID.equals(ret.ruleType)) && actionName!=null) {
    		ret.ruleType = RuleTypeEnum.valueOf(actionName, RuleTypeEnum.INVALID);
    	}
    	// All properties are copied as attributes first. The keys below are then moved to
    	// dedicated fields and removed from the attributes, so each value is held once.
    	ret.getGeometryBase().setAttributes(pc);
    	ret.geometryBase.setGuid(pc.getValue("guid"));
    	// Without a guid, one is built from the group id, e.g. geofenceId 42 gives "GEOFENCE:42".
    	if (ret.geometryBase.getGuid()==null) {
    		ret.geometryBase.setGuid(ret.getGroupId() + ":" + pc.getValue("geofenceId"));
    	}
    	ret.geometryBase.setCreationTs(pc.getValue("creationTs"));
    	ret.geometryBase.removeAttribute("creationTs");
    	ret.geometryBase.setGroupName(pc.getValue("groupName"));
    	ret.geometryBase.removeAttribute("groupName");
    	ret.geometryBase.setGroupId(pc.getValue("groupId"));
    	ret.geometryBase.removeAttribute("groupId");
    	ret.geometryBase.setName(pc.getValue("name"));
    	ret.geometryBase.removeAttribute("name");
    	ret.geometryBase.setKmlStr(pc.getValue(Coordinates.KEY_COORDINATES, ""));
    	ret.geometryBase.removeAttribute(Coordinates.KEY_COORDINATES);
    	ret.geometryBase.setDescription(pc.getValue("info", ""));
    	ret.geometryBase.removeAttribute("info");    	
    	// Parsed geofences start hidden.
    	ret.geometryBase.setVisible(false);
    	return ret;
    }	
    
    public static Geofence parseFromGeofenceTO(GeofenceTO geofenceTO, RuleTypeEnum rTypeEnum) {
    	if (geofenceTO == null) {
    		log.error("Called parseFromGeofenceTO with null geofenceTO");
    		return null;
    	}
    	// Goes through the same parsing path as database records.
    	return parseFromGeofenceServerDbTable(geofenceTO.toPropertyCollection(), rTypeEnum);
    }	

    public String getName() {
    	return geometryBase.getName();
    }

	public GeometryBase getGeometryBase() {
		return geometryBase;
	}
	
	@Override
	public String toString() {
		return geometryBase.toCsvSimple();
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

}
