/*
 * Wraps one group entry, decoded as a string-keyed map, and offers read-only typed getters over
 * it. A key that is missing or holds the wrong type yields null rather than an exception.
 */
package net.fennetro.knox;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used as a helper class when directly accessing Samsung Knox Server. 
 */
public class KnoxGroupInfo {
	
	private Map<String, Object> knoxGroupInfo = new HashMap<String, Object>();
	
	public KnoxGroupInfo(Map<String, Object> info) {
		// A null map is replaced by an empty one, so every getter returns null instead of
		// throwing.
		this.knoxGroupInfo = info != null ? info : new HashMap<String, Object>();
	}

	public String getGroupId() { return getString("groupId"); }
	public String getGroupName() { return getString("groupName"); }
	public String getGroupType() { return getString("groupType"); }
	public Integer getDeviceCount() { return getInt("deviceCount"); }
	public Integer getUserCount() { return getInt("userCount"); }
	
	private Integer getInt(String k) {
		Object o = knoxGroupInfo.get(k);
		// Any Number is truncated, so 12.9 gives 12, while the string "12" gives null.
		return o instanceof Number ? ((Number)o).intValue() : null;
	}
	
	private String getString(String k) {
		Object o = knoxGroupInfo.get(k);
		return o instanceof String ? (String)o : null;
	}
}
