/*
 * Holds group entries in a hash map keyed by group name, so lookup and removal work by name.
 * Adding an entry whose name already exists replaces the earlier entry. Iteration order follows
 * the hash map, not insertion order, and that order decides the output of getFirst and toString.
 */
package net.fennetro.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class KnoxGroupInfos {

	private Map<String, KnoxGroupInfo> knoxGroupInfo = new HashMap<>();
	
	public KnoxGroupInfo getGroupInfoByName(String groupName) {
		return knoxGroupInfo.get(groupName);
	}

	public void addGroupInfo(KnoxGroupInfo info) {
		// Rejecting a null name keeps every key and value non-null.
		if (info == null || info.getGroupName() == null)
			throw new IllegalArgumentException("KnoxGroupInfo or GroupName cannot be null");
		knoxGroupInfo.put(info.getGroupName(), info);
	}
	
	public KnoxGroupInfo removeGroupInfoByName(String groupName) {
		return knoxGroupInfo.remove(groupName);
	}
	
	public List<KnoxGroupInfo> getGroupInfos() {
		// Returns a new list, so changing it leaves the collection untouched, whereas keys()
		// returns the map's live key set.
		return new ArrayList<KnoxGroupInfo>(knoxGroupInfo.values());
	}

	public int size() {
		return knoxGroupInfo.size();
	}

	public Set<String> keys() {
		return knoxGroupInfo.keySet();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, KnoxGroupInfo> entry : knoxGroupInfo.entrySet()) {
			sb.append(entry.getKey()).append(": ").append(entry.getValue()!=null?entry.getValue():"null").append("\n");
		}
		return sb.toString();
	}

	public KnoxGroupInfo getFirst() {
		Optional<KnoxGroupInfo> first = knoxGroupInfo.values().stream().findFirst();
		// Yields null when the collection is empty; otherwise whichever entry the hash map
		// iterates first.
		return first.isPresent() ? first.get() : null;
	}
	
}
