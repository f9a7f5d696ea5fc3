package net.fennetro.android.client;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.fennetro.genui.PoiConfig;

public class PoiReceivePostProcessInfo {
	private Collection<PoiConfig> poiConfigs = new HashSet<PoiConfig>();
	private Set<String> gpsDataGuids = new HashSet<String>();
	private boolean doNotifyUser;

	/**
	 * 
	 * @param info
	 *            May be null
	 * @return this
	 */
	public PoiReceivePostProcessInfo add(PoiReceivePostProcessInfo info) {
		if (info == null) {
			return this;
		}
		add(info.poiConfigs, info.gpsDataGuids, info.doNotifyUser);

		return this;
	}

	/**
	 * 
	 * 
	 * @param poiConfigs
	 * @param gpsDataGuids
	 * @param doNotifyUser
	 *            Notify user for new message
	 * @return this
	 */
	public PoiReceivePostProcessInfo add(Collection<PoiConfig> poiConfigs, Set<String> gpsDataGuids,
			boolean doNotifyUser) {
		this.poiConfigs.addAll(poiConfigs);
		this.gpsDataGuids.addAll(gpsDataGuids);

		this.doNotifyUser = this.doNotifyUser || doNotifyUser;

		return this;
	}

	/**
	 * May be empty
	 */
	public Collection<PoiConfig> getPoiConfigs() {
		return this.poiConfigs;
	}

	/**
	 * May be empty
	 */
	public Set<String> getGpsDataGuids() {
		return gpsDataGuids;
	}

	public boolean isDoNotifyUser() {
		return this.doNotifyUser;
	}

	/**
	 * Remove all collected data
	 */
	public void clear() {
		poiConfigs.clear();
		gpsDataGuids.clear();
		doNotifyUser = false;
	}

	public boolean hasData() {
		return gpsDataGuids.size() > 0;
	}
}
