package net.fennetro.poi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one PoiContainer per poiUniqueId, backed by a PoiConfigManager.
 */
public class PoiContainerManager implements I_GpsDataResolver {
    public final static String CLAZZNAME        = "net.fennetro.poi.PoiContainerManager";
    public final static String CLAZZNAME_MASTER = CLAZZNAME +".MASTER";
    
    private static Logger log = LoggerFactory.getLogger( PoiContainerManager.class.getName() );

    /**
     * The PoiConfigs of the hierarchy, the containers hold the concrete GpsData
     */
    private PoiConfigManager poiConfigManager;
    
    /**
     * Map of all single PoiContainers
     */
    private Map<String, PoiContainer> poiContainerMap = new TreeMap<>();
    private final Object poiContainerMapMonitor = new Object();

    public PoiContainerManager(PoiConfigManager poiConfigManager) {
        setPoiConfigManager(poiConfigManager);
    }

	/**
	 * @return the poiConfigManager
	 */
	public PoiConfigManager getPoiConfigManager() {
		return poiConfigManager;
	}

	/**
	 * @param poiConfigManager the poiConfigManager to set
	 */
	public void setPoiConfigManager(PoiConfigManager poiConfigManager) {
        // The lock keeps other threads from adding or removing containers while their configs are
        // swapped. Only containers already in the map are updated; configs without a container get
        // none here, and getPoiContainer creates those on demand.
        synchronized(poiContainerMapMonitor) {
            this.poiConfigManager = poiConfigManager;
            // Null is accepted only while the map is empty, as from the constructor or the JSON
            // parsers. With entries present, a null manager fails at the getPoiConfig call below.
            // Putting a value under a key that already exists does not change the TreeMap's
            // structure, so the put below is allowed during this keySet iteration.
            for (String poiUniqueId : poiContainerMap.keySet()) {
                PoiContainer con = poiContainerMap.get(poiUniqueId);
                PoiConfig cfg = poiConfigManager.getPoiConfig(poiUniqueId);
                if (cfg == null) {
                    continue;
                }
                if (con != null) {
                    con.setPoiConfig(cfg);
                    continue;
                }
                // Reached only when a key maps to a null value. That slot is refilled with a fresh
                // container for the new config.
                con = new PoiContainer(this, cfg);
                poiContainerMap.put(poiUniqueId, con);
            }
        }
	}

    /**
     * Returns the poiContainerMap, points to the reference so treat as immutable
     * @return the poiContainerMap
     */
	public Map<String, PoiContainer> getPoiContainerMap() {
        // The lock only covers reading the field. The live map is returned, so callers iterating
        // it must hold getSyncMonitor() or use getPoiContainerArr().
        synchronized (poiContainerMapMonitor) {
                return poiContainerMap;
        }
	}
	
	/**
	 * @return the poiContainerMap size
	 */
	public int getPoiContainerSize() {
		synchronized(poiContainerMapMonitor){
            return poiContainerMap.size();
		}
	}
	
	/**
	 * @return the number of GpsData in all containers
	 */
	public int getGpsDataSize() {
		synchronized(poiContainerMapMonitor){
			int size = 0;
			Collection<PoiContainer> collection = poiContainerMap.values();
			for (PoiContainer poiContainer : collection) {
				size = size + poiContainer.getCountGpsData();
			}
            return size;
		}
	}

	/**
	 * @param poiContainerMap the poiContainerMap to set
	 */
	public void setPoiContainerMap(Map<String, PoiContainer> poiContainerMap) {
        synchronized(poiContainerMapMonitor){
    		// The given map becomes the live map without a copy. Its iteration order then drives
    		// getFirstPoiContainer and the scans by guid or suffix.
    		this.poiContainerMap = poiContainerMap;
        }
	}

    /**
     * @return PoiKey of the first PoiConfig, null if not exist
     */
    public PoiKey getPoiKeyParent() {
        PoiConfig poiConfig = getFirstPoiConfig();
        if (poiConfig == null) {
            return null;
        }
        return poiConfig.getPoiKey();
    }
    
    /**
     * @return first PoiConfig
     */
    public PoiConfig getFirstPoiConfig() {
        if (poiConfigManager == null) {
            return null;
        }
        return poiConfigManager.getFirstPoiConfig();
    }

    /**
     * @param poiUniqueId
     * @param id attribId
     * @return null if not found
     */
    public PoiAttribConfig getAttribPoiConfig(String poiUniqueId, String id) {
        PoiConfig poiConfig = getPoiConfig(poiUniqueId);
        if (poiConfig == null) {
            return null;
        }
        return poiConfig.getPoiAttribConfig(id);
    }

    public PoiAttribConfig getAttribPoiConfig(String poiUniqueId, PathId id) {
        PoiConfig poiConfig = getPoiConfig(poiUniqueId);
        if (poiConfig == null) {
            return null;
        }
        return poiConfig.getPoiAttribConfig(id);
    }

    public PoiAttribConfig getAttribPoiConfig(String id) {
        // Requires a poiConfigManager. The first config in getPoiConfigArr order that has the
        // attribute wins.
        PoiConfig[] poiConfigs = poiConfigManager.getPoiConfigArr();
        for (PoiConfig poiConfig : poiConfigs) {
            PoiAttribConfig attrib = poiConfig.getPoiAttribConfig(id);
            if (attrib != null) {
                return attrib;
            }
        }
        return null;
    }

    public PoiAttribConfig getAttribPoiConfig(PathId id) {
        PoiConfig[] poiConfigs = poiConfigManager.getPoiConfigArr();
        for (PoiConfig poiConfig : poiConfigs) {
            PoiAttribConfig attrib = poiConfig.getPoiAttribConfig(id);
            if (attrib != null) {
                return attrib;
            }
        }
        return null;
    }

    /**
     * @return the poiConfig for the given poiUniqueId
     */
    public PoiConfig getPoiConfig(String poiUniqueId) {
        if (poiConfigManager == null) return null;
        return poiConfigManager.getPoiConfig(poiUniqueId);
    }
    
	public PoiConfig[] getPoiConfigArr() {
        if (poiConfigManager != null)
            return poiConfigManager.getPoiConfigArr();
        else
            return new PoiConfig[0];
	}
	
	public PoiContainer addEnmeas(PoiConfig poiConfig, List<GpsData> enmeas) {
		if (poiConfig == null) {
			return null;
		}
        synchronized(poiContainerMapMonitor){
			PoiContainer poiContainer = getPoiContainer(poiConfig.getPoiUniqueId());
			if (poiContainer == null) {
				poiContainer = new PoiContainer(this, poiConfig);
				addPoiContainer(poiContainer);
			}
			// A null enmeas list still creates and registers the container.
			if (enmeas != null) {
				poiContainer.addEnmeas(enmeas);
				if (enmeas.size()>0) {
					log.info("Added "+ enmeas.size() +" enmea " + poiConfig.getPoiUniqueId());
				}
			}
			return poiContainer;
		}
	}

    public void addEnmeas(List<String> enmeas) {
        if (enmeas == null) {
            return;
        }
        List<GpsData> gpsDatas = new ArrayList<>();
        for (String enmea : enmeas) {
        	// Null and empty strings are skipped before parsing.
        	if (enmea!=null && enmea.length()>0) {
                gpsDatas.add(new GpsData(enmea));
        	}
        }
        addGpsDatas(gpsDatas);
    }

    public void addGpsDatas(List<GpsData> gpsDatas) {
        if (gpsDatas == null) {
            return;
        }
        synchronized(poiContainerMapMonitor){
            for (GpsData gpsData : gpsDatas) {
                // This uses getPoiUniqueId(), whereas addGpsData(GpsData) looks up
                // getPoiUniqueIdWithoutInputId().
                String poiUniqueId = gpsData.getPoiUniqueId();
                PoiContainer con = getPoiContainer(poiUniqueId);
                if (con == null) {
                    log.warn("No PoiConfig found for " + poiUniqueId + ", ignored " + gpsData.getLogId());
                    continue;
                }
                con.addGpsData(gpsData);
            }
        }
    }

    public PoiContainer addEnmeas(PoiConfig poiConfig, List<GpsData> enmeas, String keyPrefix, String key, String configuredPoiFileId) {
        synchronized(poiContainerMapMonitor){
			// Unlike the overload above, poiConfig and enmeas must not be null here.
			PoiContainer poiContainer = getPoiContainer(poiConfig.getPoiUniqueId());
			if (poiContainer == null) {
				poiContainer = new PoiContainer(this, poiConfig);
				addPoiContainer(poiContainer);
			}
			int added = poiContainer.addEnmeas(enmeas, keyPrefix, key, configuredPoiFileId);
			// Logs the number actually added next to the number offered.
			if (enmeas.size()>0) {
				log.info("Added "+ added +" from " + enmeas.size() + " enmea " + poiConfig.getPoiUniqueId());
			}
			return poiContainer;
		}
	}
    
    public PoiContainer addEnmea(PoiConfig poiConfig, String enmea) {
        synchronized(poiContainerMapMonitor){
            PoiContainer poiContainer = getPoiContainer(poiConfig.getPoiUniqueId());
            if (poiContainer == null) {
                poiContainer = new PoiContainer(this, poiConfig);
                addPoiContainer(poiContainer);
            }
            poiContainer.addEnmea(enmea);
            return poiContainer;
        }
    }

    /**
     * Adds new PoiContainer, if existed is replaced
     * @param con
     */
    public void addPoiContainer(PoiContainer con) {
        synchronized(poiContainerMapMonitor){
            // Any container already under this poiUniqueId is replaced and dropped from the map.
            poiContainerMap.put(con.getPoiUniqueId(), con);
            PoiConfig cfg = con.getPoiConfig();
            if (cfg != null) {
            	// Managers built with a null PoiConfigManager, as the JSON parsers build them, get
            	// one here from the first container that carries a config.
            	if (poiConfigManager == null) {
            		poiConfigManager = new PoiConfigManager();
            	}
            	poiConfigManager.putPoiConfig(cfg, false);
            }
        }
    }

    /**
     * @return the poiContainerMap as list of PoiContainer
     */
    public PoiContainer[] getPoiContainerArr() {
        synchronized(poiContainerMapMonitor){
            // This is a snapshot taken under the lock, so callers can iterate it without holding
            // the monitor. The containers themselves are still shared.
            return poiContainerMap.values().toArray( new PoiContainer[ poiContainerMap.size() ] );
        }
    }
    
    /**
     * @return first PoiContainer
     */
    public PoiContainer getFirstPoiContainer() {
        synchronized(poiContainerMapMonitor) {
            if (poiContainerMap.size() == 0) {
                return null;
            }
            // TreeMap iterates in ascending String order of poiUniqueId, so this is the container
            // with the smallest id, unless setPoiContainerMap installed a map with another order.
            return poiContainerMap.values().iterator().next();
        }
    }

    /**
     * @param poiUniqueId poiUniqueId to use for lookup
     * @return the PoiContainer, created if its PoiConfig exists, null if not found
     */
    public PoiContainer getPoiContainer(String poiUniqueId) {
        if (poiUniqueId == null || poiUniqueId.length() == 0) {
            return null;
        }
        PoiConfig poiConfig = null;
        // lookup PoiConfig
        if (poiConfigManager != null) {
            // The config lookup runs outside the lock. When a config is found, its own poiUniqueId
            // replaces the argument, so the map is keyed by the config's id even if the caller's
            // form differs.
            poiConfig = poiConfigManager.getPoiConfig(poiUniqueId);
            if (poiConfig != null) {
                poiUniqueId = poiConfig.getPoiUniqueId();
            }
        }

        synchronized (poiContainerMapMonitor) {
            PoiContainer poiContainer = poiContainerMap.get(poiUniqueId);
            // A container is created on demand for every id that has a PoiConfig, so a found
            // config means this never returns null. addPoiContainer takes the same monitor again,
            // which is allowed because Java locks are reentrant.
            if (poiContainer == null && poiConfigManager != null && poiConfig != null) {
                // use existing PoiConfig
                poiContainer = new PoiContainer(this, poiConfig);
                addPoiContainer(poiContainer);
            }
            return poiContainer;
        }
    }

    /**
     * @param suffix
     * @return the first container whose poiUniqueId ends with suffix, null if none
     */
    public PoiContainer getPoiContainerEndsWith(String suffix) {
        if (suffix == null || suffix.length() == 0) {
            return null;
        }
        synchronized(poiContainerMapMonitor){
            Collection<PoiContainer> containers = poiContainerMap.values();
            for (PoiContainer con : containers) {
            	if (con!=null) {
	                if (con.getPoiUniqueId().endsWith(suffix)) {
	                    return con;
	                }
            	}
            }
            return null;
        }
    }

    /**
     * Returns the container holding the GpsData with the given guid
     *
     * @param guid
     * @return null if not found
     */
    public PoiContainer getTopLevelContainer(String guid) {
    	return getPoiContainerByGuid( guid );
    }
    
    /**
     * @param guid
     * @return the container holding the GpsData, null if not found
     */
    public PoiContainer getPoiContainerByGuid(String guid) {
        // TODO: take advantage of I_GpsDataResolver, loading the child,
        // to not always have all GpsData in memory
        synchronized(poiContainerMapMonitor) {
            for (PoiContainer con : poiContainerMap.values()) {
                GpsData gpsData = con.getGpsData(guid);
                if (gpsData != null) {
                    return con;
                }
            }
            return null;
        }
    }
    
    /**
     * @param poiUniqueId
     * @return the ancestor containers, empty if not found
     */
    public Map<String, PoiContainer> getAncestorPoiContainers(String poiUniqueId) {

        PoiContainer con = getPoiContainer(poiUniqueId);
        if (con == null) {
        	return new HashMap<String, PoiContainer>();
        }
        return con.getAncestorPoiContainers();
    }

    /**
     * @param poiUniqueId
     * @return Map of all PoiContainer found, key is PoiUniqueId, empty if not found
     */
    public Map<String, PoiContainer> getPoiContainerChildren(String poiUniqueId) {
        if (poiUniqueId == null || poiUniqueId.length() == 0) {
            return new HashMap<String, PoiContainer>();
        }
        // Both branches compare against the id after toPoiUniqueIdStripAll, not against the
        // argument as given.
        String poiUniqueIdStripped = PoiKey.toPoiUniqueIdStripAll(poiUniqueId);
        
        // map lookup
        if (poiConfigManager == null) {
            Map<String, PoiContainer> map = new HashMap<String, PoiContainer>();
            PoiContainer[] cons = getPoiContainerArr();
            for (PoiContainer con : cons) {
                // Without configs, children come from the containers whose id equals the stripped
                // id.
                if (poiUniqueIdStripped.equals(con.getPoiUniqueId())) {
                    for (PoiContainer c : con.getPoiContainerChildren().values()) {
                        map.put(c.getPoiUniqueId(), c);
                    }
                }
            }
            return map;
        } else {

            // lookup by PoiConfigs
            List<PoiConfig> cfgs = poiConfigManager.getChildrenPoiConfigArr(poiUniqueIdStripped);
            Map<String, PoiContainer> map = new HashMap<String, PoiContainer>();
            for (PoiConfig cfg : cfgs) {
                String poiUniqueIdChild = cfg.getPoiUniqueId();
                // getPoiContainer creates a container for each child config, so null here means
                // the child's id was empty or its config could not be found again.
                PoiContainer con = getPoiContainer(poiUniqueIdChild);
                if (con == null) {
                    log.info("No GpsData, missing PoiContainer for "+ cfg.getPoiUniqueId());
                } else {
                    map.put(poiUniqueIdChild, con);
                }
            }
            return map;
        }
    }

    /**
     * Writes Poi data of all containers
     *
     * @param path
     * @param fileNameWithEnding
     * @return sum of the containers' results
     */
    public int writePoisToPath(String path, String fileNameWithEnding) {
        PoiContainer[] cons = getPoiContainerArr();

        int writtenLines = 0;
        for (PoiContainer con : cons) {
            writtenLines += con.writePoisToPath(path, fileNameWithEnding);
        }
        return writtenLines;
    }

    /**
     * @param gpsDatas
     * @return false if gpsDatas is null
     */
    public boolean addGpsDatas(GpsDatas gpsDatas) {
        if (gpsDatas == null) {
            return false;
        }
        List<GpsData> alist = gpsDatas.getGpsDataList();
        for (GpsData gpsData : alist) {
            addGpsData(gpsData);
        }
        return true;
    }

    /**
     * Adds the GpsData to the PoiContainer of its poiUniqueId without inputId
     *
     * @param gpsData
     * @return successful added
     */
    public boolean addGpsData(GpsData gpsData) {
        if (gpsData == null) {
            return false;
        }
        String poiUniqueId = gpsData.getPoiUniqueIdWithoutInputId();
        if (poiUniqueId == null) {
            log.warn("GpsData is no POI "+ gpsData.getLogId());
            return false;
        }
        PoiContainer con = getPoiContainer(poiUniqueId);
        if (con == null) {
            // global/gp_telematic has no container, not logged
            if (!poiUniqueId.startsWith("global/gp_telematic")) {
                log.warn("No PoiContainer found for poiUniqueId=" + poiUniqueId + " "+ gpsData.getLogId());
            }
            return false;
        }
        con.addGpsData(gpsData);
        return true;
    }

    public void addGpsDataThrow(GpsData gpsData) {
        if (gpsData == null) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "GpsData not added, is null");
        }
        PoiContainer con = getPoiContainer(gpsData.getPoiUniqueId());
        if (con == null) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "GpsData not added, PoiContainer not found: "+ gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
        } else {
            con.addGpsData(gpsData);
        }
    }

    /**
     * Adds the GpsData to the PoiContainer of its poiUniqueId without inputId,
     * creates a PoiContainer without PoiConfig if none is found
     *
     * @param gpsData
     * @return successful added
     */
    public boolean addGpsDataCreate(GpsData gpsData) {
        if (gpsData == null) {
            return false;
        }

        String poiUniqueId = gpsData.getPoiUniqueIdWithoutInputId();
        if (poiUniqueId == null || poiUniqueId.length() == 0) {
            log.warn("GpsData is no POI "+ gpsData.getLogId());
            return false;
        }
        PoiContainer con = getPoiContainer(poiUniqueId);
        boolean existing = con != null;
        if (!existing) {
            // The container has no PoiConfig. addPoiContainer reads con.getPoiUniqueId() for the
            // map key, so keep the GpsData added before the registration below.
            con = new PoiContainer(this, null);
        }
        con.addGpsData(gpsData);
        if (!existing) {
	        addPoiContainer(con);
	    }
        return true;
    }

    /**
     * Requires a guidParent in the BlobInfo
     *
     * @param blobInfo
     * @return false when not added
     */
    public boolean addBlobInfo(BlobInfo blobInfo) {
        if (blobInfo == null) {
            return false;
        }
        if (!blobInfo.hasGuidParent()) {
            log.error("No BlobInfo guidParent found "+ blobInfo.toJsonStr());
            return false;
        }
        String poiUniqueId = blobInfo.getPoiUniqueId();
        PoiContainer con = getPoiContainer(poiUniqueId);
        if (con == null) {
            // The fast path looks up by poiUniqueId. On a miss, every container is scanned for the
            // guidParent before giving up.
            log.warn("No poiUniqueId=" + poiUniqueId + " for BlobInfo found, slow lookup ..."+ blobInfo.toCsvGpsData());
            con = getPoiContainerByGuid(blobInfo.getGuidParent());
            if (con == null) {
	            log.error("No PoiContainer found for poiUniqueId=" + poiUniqueId + " "+ blobInfo.toCSV(';', ':', false));
            	return false;
            }
        }
        return con.addBlobInfo(blobInfo);
    }

    /**
     * Slow call, searches all containers
     *
     * @param guidParent
     * @return empty if not found
     */
    public List<BlobInfo> getBlobInfos(String guidParent) {
        PoiContainer con = getPoiContainerByGuid(guidParent);
        if (con == null) {
            return new ArrayList<>();
        }
        return con.getBlobInfos(guidParent);
    }

    /**
     * Efficient call
     *
     * @param poiUniqueId
     * @param guidParent
     * @return empty if not found
     */
    public List<BlobInfo> getBlobInfos(String poiUniqueId, String guidParent) {
        PoiContainer con = getPoiContainer(poiUniqueId);
        if (con == null) {
            return new ArrayList<>();
        }
        return con.getBlobInfos(guidParent);
    }

    /**
     * @param recordCollection
     * @param gpsData
     * @return successful added
     */
    public boolean addGpsData(PropertyCollection recordCollection, GpsData gpsData) {
        if (gpsData == null) {
            return false;
        }
        String poiUniqueId = gpsData.getPoiUniqueIdWithoutInputId();
        if (poiUniqueId == null) {
            log.warn("GpsData is no POI "+ gpsData.getLogId());
            return false;
        }
        synchronized(poiContainerMapMonitor){
			PoiContainer con = getPoiContainer(poiUniqueId);
            if (con == null) {
            	PoiConfig cfg = getPoiConfig(poiUniqueId);
                if (cfg == null) {
                    log.warn("No PoiContainer found for poiUniqueId=" + poiUniqueId + " "+ gpsData.getLogId());
                    return false;
                } else {
                    con = new PoiContainer(this, cfg);
                    addPoiContainer(con);
                }
            }
            con.addGpsData(recordCollection, gpsData);
        }
        return true;
    }

    /**
     * Find the GpsData
     *
     * @param guid
     * @return the gpsData, null if not found
     */
    public GpsData getGpsData(String guid) {
        if (guid == null||guid.length()==0) {
            return null;
        }
        synchronized(poiContainerMapMonitor){
            Collection<PoiContainer> containers = poiContainerMap.values();
            // The first match in map order is returned. With the default TreeMap, a guid held in
            // two containers yields the one with the smaller poiUniqueId.
            for (PoiContainer con : containers) {
            	GpsData gpsData = con.getGpsData(guid);
                if (gpsData != null) {
					return gpsData;
                }
            }
            return null;
        }
    }
    
    /**
	 * @param poiUniqueId POI hierarchy here
	 * @return list of gpsData of the container and its children
	 */
	public List<GpsData> getGpsDataList(String poiUniqueId) {
		List<GpsData> gpsDatasAll = new ArrayList<GpsData>();
        
    	PoiContainer container = getPoiContainer(poiUniqueId);
    	if (container!=null) {
    		gpsDatasAll.addAll(container.getGpsDatas());

            Map<String, PoiContainer> children = getPoiContainerChildren(poiUniqueId);
	    	Collection<PoiContainer> values = children.values();
	    	for (PoiContainer poiContainer : values) {
	    		gpsDatasAll.addAll(poiContainer.getGpsDatas());
			}
    	}
    	return gpsDatasAll;
	}

    public List<String> getGpsDataGuidList(String poiUniqueId) {
        List<String> gpsDatasAll = new ArrayList<String>();
        
        PoiContainer container = getPoiContainer(poiUniqueId);
        if (container==null) {
            return gpsDatasAll;
        }
        gpsDatasAll.addAll(container.getGpsDataGuids());
        return gpsDatasAll;
    }

	/**
	 * @param poiUniqueId POI hierarchy here
	 * @return gpsData of the container and its children
	 */
	public GpsDatas getGpsDatasAndBelowByPoiUniqueId(String poiUniqueId) {
		GpsDatas gpsDatasAll = new GpsDatas();
        
    	PoiContainer container = getPoiContainer(poiUniqueId);
    	if (container!=null) {
    		gpsDatasAll.addAll(container.getGpsDatas());

            Map<String, PoiContainer> children = getPoiContainerChildren(poiUniqueId);
	    	Collection<PoiContainer> values = children.values();
	    	for (PoiContainer poiContainer : values) {
	    		gpsDatasAll.addAll(poiContainer.getGpsDatas());
			}
    	}
    	return gpsDatasAll;
	}

	/**
	 * @param poiUniqueId POI hierarchy here
	 * @param inputId
	 * @param poiValue
	 * @return null if not found
	 */
	public GpsData getGpsDataByPoiValue(String poiUniqueId, String inputId, String poiValue) {
    	PoiContainer container = getPoiContainer(poiUniqueId);
    	if (container==null) {
    		return null;
    	}
		return container.getGpsDataByPoiValue(inputId, poiValue);
	}
	
	/**
	 * Fills a GpsData for the given poiUniqueId from the event source and its ancestors.
	 *
	 * @param poiUniqueIdEventSource poiUniqueId of the generated GpsData
	 * @param gpsDataToFill to be used, if null, will create new one of type $FENNETRO
	 * @param gpsDataSource
	 * @param mOptions boolean options, may be null:
	 * 	copyLocationDetailsFromTopLevelParent : false
	 * 	copyGeocodingFromTopLevelParent : false
	 *  copyLocationInfo: true : copies the GnssInfoKeys.USED_KEYS infos of gpsDataSource
	 *  eventSourceIsAncestor : true : adds the guid of gpsDataSource as reference
	 * @param resolver may be null
	 * @return null if no PoiConfig exists for poiUniqueIdEventSource
     * @throws FennetroRtException if poiUniqueIdEventSource or gpsDataSource is null
	 */
	@SuppressWarnings("unchecked")
    public GpsData getChildClone(
			String poiUniqueIdEventSource,
			GpsData gpsDataToFill, GpsData gpsDataSource,
			MapFennetro mOptions,
			I_GpsDataResolver resolver) {
		
		if (poiUniqueIdEventSource == null || gpsDataSource == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Please provide poiUniqueIdEventSource, poiUniqueIdToGenerate, gpsDataSource");
		}
		
		PoiConfig poiConfig = getPoiConfig(poiUniqueIdEventSource);
		if (poiConfig==null) {
			log.warn("No PoiConfig for poiUniqueIdToGenerate="+poiUniqueIdEventSource+" found");
			return null;
		}
		if (mOptions == null) {
			mOptions = new MapFennetro();
		}
		PoiKey poiKeyGpsDataSource = gpsDataSource.getPoiKey();
		
        // A passed gpsDataToFill is modified in place and returned.
        GpsData gpsDataClone = gpsDataToFill;
        if (gpsDataClone == null) {
            // new clone
            gpsDataClone = new GpsData("$FENNETRO,t="+ poiConfig.getPoiUniqueId());
        }
        // The clone is typed with the config's poiUniqueId but carries the caller's id, and the
        // two need not be equal.
        gpsDataClone.setPoiUniqueId(poiUniqueIdEventSource);
        
        // copyLocationInfo and eventSourceIsAncestor default to true. The two top-level-parent
        // copies default to false in cloneAncestorGpsData. Empty infos are not copied.
        boolean copyLocationInfo = mOptions.get("copyLocationInfo", true);
        if (copyLocationInfo) {
        	Set<String> USED_KEYS = GnssInfoKeys.USED_KEYS;
        	for (String key : USED_KEYS) {
				String info = gpsDataSource.getInfo(key, "");
				if (info.length()==0) {
					continue;
				}
				gpsDataClone.addTrailingInfo(key, info);
			}
        }

        // reference to the event source guid
        if (mOptions.get("eventSourceIsAncestor", true)) {
            gpsDataClone.addTrailingInfo(poiKeyGpsDataSource.getPoiUniqueIdForReferenceGpsData("guid"), gpsDataSource.getGuid());
        }
        
        // The clone is passed both as gpsDataClone and as generatedOrClone, so the ancestor values
        // are written into the same object that is returned.
        cloneAncestorGpsData(gpsDataClone, poiConfig, gpsDataClone, gpsDataSource, mOptions, resolver);
		return gpsDataClone;
	}

	/**
	 * Copies the values referenced by the reference attributes of poiConfig
	 * from the ancestors into generatedOrClone: BLOBs, geocoding (if
	 * copyGeocodingFromTopLevelParent) and the location of a top level ancestor
	 * (if copyLocationDetailsFromTopLevelParent)
	 *
	 * @param gpsDataClone
	 * @param poiConfig
	 * @param generatedOrClone
	 * @param gpsDataSource
	 * @param mOptions, not null
	 * @param resolver may be null
	 */
	private void cloneAncestorGpsData(
            GpsData gpsDataClone, PoiConfig poiConfig,
            GpsData generatedOrClone, GpsData gpsDataSource,
            MapFennetro mOptions,
			I_GpsDataResolver resolver) {

		if (mOptions == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "MapFennetro options is null");
		}

		if (gpsDataClone == null || generatedOrClone == null || gpsDataSource == null) {
			return;
		}
		PoiKey poiKeyGpsDataSource = gpsDataSource.getPoiKey();
		
		boolean copyLocationDetails = mOptions.get("copyLocationDetailsFromTopLevelParent", false);
		boolean copyGeocoding = mOptions.get("copyGeocodingFromTopLevelParent", false);

		for (PoiAttribConfig foreignKey : poiConfig.getReferenceAttribConfigArr(null)) {
            PoiKey fk = foreignKey.getPoiKey();
            // Attributes that are not references, and guid references, are skipped. Each remaining
            // reference triggers one ancestor lookup.
            if (!fk.isReference() || fk.isGuidReference()) {
                continue;
            }
            String poiUniqueIdAncestor = fk.getPoiUniqueIdRefStripped();
			GpsData gdAnc = lookupAncestorGpsDataRecursive(poiUniqueIdAncestor, poiConfig, generatedOrClone, resolver, 0);
            if (gdAnc == null) {
                continue;
            }

            // An ancestor without parent guids is top level. Its latitude, longitude and altitude
            // overwrite the clone's, and a later top-level ancestor overwrites an earlier one.
            if (copyLocationDetails && !gdAnc.hasParentGuids()) {
                // take over the location of the top level ancestor
                generatedOrClone.setLat(gdAnc.getLatitudeDecimal());
                generatedOrClone.setLon(gdAnc.getLongitudeDecimal());
                generatedOrClone.setAltitudeM(gdAnc.getAltitudeM());
            }
			
            String inputIdValue = gdAnc.getPoiValue(fk.getInputIdStripped(), (String)null);
            String itemRefId = foreignKey.getIdStripped();
            // With no value under the input id, a BLOB stored under the attribute id is taken
            // instead. With neither, the attribute is left out.
            if (inputIdValue == null) {
            	BlobInfo blob = gdAnc.getBlobInfo(itemRefId);
            	if (blob != null) {
            		generatedOrClone.putInfo(
                            GpsData.getPoiUniqueIdForReferenceGpsData(
                                    poiKeyGpsDataSource.toPoiUniqueId(false, blob.getGpsDataKey())
                            )
                            , blob
                        );
                    continue;
            	}
            }
            
            // ignore empty, ok
            if (inputIdValue != null) {
	            if (copyGeocoding) {
	            	GeocodingFactory factory = GeocodingFactory.instance();
	            	// With copyGeocoding set, internal reverse-geocoding keys are copied from the
	            	// ancestor's info under their GpsData CSV key. Without it they are never
	            	// copied, because the check further down excludes them.
	            	if (factory.isInternalReverseGeocodeKey(itemRefId)) {
	            		String key = factory.toGpsDataCsvKey(null, itemRefId);
	            		if (key == null) {
	            			// no GpsData key for it
	            			continue;
	            		}
	            		String gpsInfoString = gdAnc.getInfo(key);
	            		if (gpsInfoString == null) {
	            			// no clone, not found
	            			continue;
	            		}
	                    generatedOrClone.putInfo(
	                        GpsData.getPoiUniqueIdForReferenceGpsData(
                                    poiKeyGpsDataSource.toPoiUniqueId(false, key)
                            )
	                        , gpsInfoString
	                    );
	            		continue;
	            	}
	            	
	            }
	    		// copy the referenced value, but not internal geocoding keys
            	if (!GeocodingFactory.instance().isInternalReverseGeocodeKey(itemRefId)) {
                    generatedOrClone.putInfo(
                        foreignKey.getPoiUniqueIdForReferenceGpsData()
                        , inputIdValue
                    );
            	}
            }
		}
		
	}

	/**
	 * The loaded containers are searched first, and the resolver is asked only on a miss. A null
	 * result from the resolver does no harm with addIfFound, since addGpsData returns false for
	 * null.
	 */
	private GpsData resolve(String guid, I_GpsDataResolver resolver, boolean addIfFound) {
		GpsData gpsData = null;
        gpsData = getGpsData(guid);
        if (gpsData == null && resolver != null) {
            gpsData = resolver.resolve(guid);
            if (addIfFound) {
                addGpsData(gpsData);
            }
        }
		return gpsData;
	}

    /**
     * Loads the GpsData by the resolver and recursively its parents
     *
     * @param poiUniqueId of the self
     * @param guid
     * @param resolver nothing is loaded if null
     * @return 1 if self was added, else zero
     */
    public int loadAncestorGpsData(String poiUniqueId, String guid, I_GpsDataResolver resolver) {
        if (resolver == null) {
            return 0;
        }
        int counterGpsDataAdded = 0;
        PoiConfig poiConfig = getPoiConfig(poiUniqueId);
        if (poiConfig == null) {
            return counterGpsDataAdded;
        }

        // add self to PoiContainerManager
        GpsData gpsData = resolver.resolve(guid);
        if (gpsData == null) {
            return counterGpsDataAdded;
        }
        counterGpsDataAdded++;
        // Counts 1 as soon as the resolver returns the GpsData, even if addGpsData rejects it.
        // Ancestors loaded below are not counted.
        addGpsData(gpsData);
        loadAncestorGpsDataRecursive(poiConfig, gpsData, resolver);
        return counterGpsDataAdded;
    }
    /**
     * Unlike lookupAncestorGpsDataRecursive, this has no depth limit, so the parent guids reached
     * through the foreign keys must not form a cycle.
     */
    private void loadAncestorGpsDataRecursive(PoiConfig poiConfig, GpsData gpsData, I_GpsDataResolver resolver) {
        if (poiConfig == null || gpsData == null || resolver == null) {
            return;
        }

        // Every foreign key is followed, and each parent is fetched from the resolver even if it
        // is already loaded.
        for (PoiAttribConfig foreignKey : poiConfig.getForeignKeyAttribConfigArr(null)) {
            String guidParent = gpsData.getParentGuid(foreignKey.getId());
            GpsData gdParent = resolver.resolve(guidParent);

            if (gdParent == null) {
                // no parent guid present, ignore, is plausible
            } else {
                addGpsData(gdParent);

                // further parents?
                PoiConfig poiConfigParent = getPoiConfig(gdParent.getPoiUniqueId());
                if (poiConfigParent == null) {
                    log.warn("No "+ foreignKey.getId() +" parent PoiConfig found for "+ gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
                } else {
                    loadAncestorGpsDataRecursive(poiConfigParent, gdParent, resolver);
                }
            }
        }
    }

    /**
     * Walks up the foreign keys until a GpsData of poiUniqueIdAncestor is found,
     * parents resolved by the resolver are added
     *
     * @param poiUniqueIdAncestor
     * @param poiConfig of the self
     * @param gpsData
     * @param resolver may be null
     * @param recursionCounter default zero, stops above 12
     * @return the ancestor GpsData or null
     */
    public GpsData lookupAncestorGpsDataRecursive(String poiUniqueIdAncestor, PoiConfig poiConfig, GpsData gpsData, I_GpsDataResolver resolver, final int recursionCounter) {
        if (poiUniqueIdAncestor == null
                ||poiUniqueIdAncestor.length()==0
                ||poiConfig == null
                ||gpsData == null) {
            return null;
        }
        // The counter runs from 0 to 12, so at most 13 levels of parents are searched before
        // giving up with an error log.
        if (recursionCounter > 12) {
            log.error("Stopping traversing up ancestors, unexpected recursionCounter depth="+ recursionCounter +" for poiUniqueIdAncestor="+ poiUniqueIdAncestor +" from gpsDataChild="+ gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
            return null;
        }

        // return found or check ancestor's parents
        final int recursionDive = recursionCounter +1;
        // The first foreign key whose parent chain reaches the ancestor wins, and later keys are
        // not examined. Every parent fetched through the resolver on the way is added to this
        // manager, even when the search fails.
        for (PoiAttribConfig foreignKey : poiConfig.getForeignKeyAttribConfigArr(null)) {
            String guidParent = gpsData.getParentGuid(foreignKey.getId());
            GpsData gpsDataParent = resolve(guidParent, resolver, true);
            if (gpsDataParent == null) {
                // no parent guid present, ignore, is plausible
                continue;
            }

            // On a miss, the search continues upward with the parent's own PoiConfig. A parent
            // without a PoiConfig ends that branch.
            if (gpsDataParent.isPoiUniqueId(poiUniqueIdAncestor)) {
                // SUCCESS
            } else {
                // further parents?
                PoiConfig poiConfigParent = getPoiConfig(gpsDataParent.getPoiUniqueId());
                if (poiConfigParent == null) {
                    log.warn("No "+ foreignKey.getId() +" parent PoiConfig found for "+ gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
                    continue;
                }
                GpsData gpsDataParentOfParent = lookupAncestorGpsDataRecursive(poiUniqueIdAncestor, poiConfigParent, gpsDataParent, resolver, recursionDive);
                if (gpsDataParentOfParent == null) {
                    // not found
                    continue;
                }
                // SUCCESS
                gpsDataParent = gpsDataParentOfParent;
            }

            return gpsDataParent;
        }
        
        return null;
    }
    
    /**
     * @param topLevelGuid
     * @return the GpsData and all its descendants
     */
    public GpsDatas getGpsDatasAndAncestorsByTopLevelGuid(String topLevelGuid) {
        return getGpsDatasAndChildrenByGuid(new GpsDatas(), topLevelGuid);
    }
    
    /**
     * Follows the parent guids up to the first GpsData without parent, at most 200 steps
     * 
     * @param gpsDataDescendantGuid
     * @return the root, null if a GpsData on the way is not found
     * @throws FennetroRtException if no root is reached within 200 steps
     */
    public GpsData getGpsDataRootByDescendantGuid(String gpsDataDescendantGuid) {
        int counter = 0;
        String guid = gpsDataDescendantGuid;
        // The pre-increment with <= 200 allows exactly 200 lookups. A chain that still has a
        // parent after them is treated as a loop and throws.
        while (++counter <= 200) {
            GpsData gpsData = getGpsData(guid);
            if (gpsData == null) {
                // ANOMALY not found
                return null;
            }
            if (!gpsData.hasParentGuids()) {
                // 1st guid without a parent = found
                return gpsData;
            }
            guid = gpsData.getParentGuid();
        }
        throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Unexpected loop to find out my root node for "+ gpsDataDescendantGuid);
    }

    /**
     * Adds childs recursive to gpsDatas own list
     * @param gpsDatas to return
     * @param guidParent
     * @return the self gpsDatas
     */
    public GpsDatas getGpsDatasAndChildrenByGuid(GpsDatas gpsDatas, String guidParent) {
        // This is a linear search over all containers. A guid not held locally leaves gpsDatas
        // unchanged.
        PoiContainer con = getPoiContainerByGuid(guidParent);
        if (con == null) {
            return gpsDatas;
        }
        // add self
        GpsData gpsDataParent = con.getGpsData(guidParent);
        if (gpsDataParent == null) {
            return gpsDatas;
        }
        gpsDatas.add(gpsDataParent);

        // add all childs and subchilds, may be different PoiConfigs
        Map<String, PoiContainer> containersChilds = getPoiContainerChildren(con.getPoiUniqueId());
        Collection<PoiContainer> values = containersChilds.values();
        for (PoiContainer container : values) {
            // The recursion is depth first, and each parent is added before its children. Every
            // step scans all containers by guid again, so the cost grows with both the number of
            // descendants and the amount of stored GpsData.
            for (GpsData gpsDataChild : container.getGpsDataArrForParent(guidParent)) {
                // every child gpsData may have childs itself
                getGpsDatasAndChildrenByGuid(gpsDatas, gpsDataChild.getGuid());
            }
        }
        return gpsDatas;
    }
    
    /**
     * @return gpsData of all containers
     */
    public GpsDatas getGpsDatasAndBelow() {
        GpsDatas gpsDatas = new GpsDatas();
    	PoiContainer[] containers = getPoiContainerArr();
    	for (PoiContainer con : containers) {
    		GpsData gpsDataCons[] = con.getGpsDataArr();
    		for (GpsData gpsDataCon : gpsDataCons) {
				gpsDatas.add(gpsDataCon);
			}
		}
		return gpsDatas;
    }

    /**
     *
     * @param serviceListTO to fillWith all GpsData and BlobInfo objects
     */
    @SuppressWarnings("unchecked")
    public void loadFrom(ServiceListTO serviceListTO) {
        // The user object marks a ServiceListTO as already filled. A different owner is logged as
        // an error and this same manager as a warning. Loading continues in both cases, and the
        // flag is then set to this manager.
        if (serviceListTO.getUserObject() != null) {
            if (this != serviceListTO.getUserObject()) {
                log.error("Unexpected serviceListTO.getUserObject(): "+ serviceListTO.getUserObject().toString());
            } else {
                log.warn("Unexpected serviceListTO.getUserObject(): "+ serviceListTO.getUserObject().toString());
            }
        }
        // fill-Flag
        serviceListTO.setUserObject(this);
        for (ServiceTO serviceTO : serviceListTO.getServices()) {
            String task = serviceTO.getTask();
            if ("addPoiHierarchy".equals(task)) {
                // poi
                GpsData gpsData = new GpsData(serviceTO.getData());
                // addGpsDataCreate creates containers without a PoiConfig for ids that have none
                // here.
                addGpsDataCreate(gpsData);
            } else if ("addBlob".equals(task)) {
                // blob
                BlobInfo blobInfo = BlobInfo.fromServiceTO(serviceTO);
                if (blobInfo != null) {
                    addBlobInfo(blobInfo);
                }
            } else {
                // unknown
                log.warn("Ignoring unknown task " + task);
                continue;
            }
        }
    }
    
    /**
     * @param poiConfigPath
     * @param poiDataPath
     * @param poiUniqueIdToLoad
     * @param fileNamePattern see {@linkplain PoiConfigManager#loadPoiConfigManagerFromPath(String, String, String)}
     * @return the new PoiContainerManager
     */
    public static PoiContainerManager loadPoiContainerManagerFromPath(String poiConfigPath, String poiDataPath, String poiUniqueIdToLoad, String fileNamePattern) {
        // first lookup PoiConfig
        PoiConfigManager poiConfigManager = PoiConfigManager.loadPoiConfigManagerFromPath(poiConfigPath, poiUniqueIdToLoad, fileNamePattern);

        PoiContainerManager poiContainerManager = new PoiContainerManager(poiConfigManager);

        // now load files
        for (PoiConfig poiConfig : poiConfigManager.getPoiConfigsMatchingParent(poiUniqueIdToLoad, false, true)) {
            // Each loaded container replaces, through addPoiContainer, any container that already
            // exists for its poiUniqueId.
            PoiContainer poiContainer = PoiContainer.loadPoiContainerFromPath(poiDataPath, poiContainerManager, poiConfig, poiUniqueIdToLoad, ".enmea");
            poiContainerManager.addPoiContainer(poiContainer);
        }
        return poiContainerManager;
    }

    /**
     * @param recordCollection
     * @return the new PoiContainerManager
     * @throws FennetroRtException on any error
     */
    public static PoiContainerManager loadPoiContainerManagerFromPropertyCollections(PropertyCollections recordCollection) {
        PropertyCollection recordCollections[] = null;
        Map<String, PoiConfig> mapPoiConfig = new HashMap<String, PoiConfig>();
        try {
            // lookup configs first
            recordCollections = recordCollection.getAll();
            // The first pass stops at the first LocationInfo record. PoiConfig records after it
            // are not read, so configs must precede the pois.
            for (PropertyCollection recordConfig : recordCollections) {

                String clazz = recordConfig.getClazzNotNull();
                if (recordConfig.isClassRelaxed("net.fennetro.PoiConfig")) {
                    PoiConfig poiConfig = PoiConfig.parse(recordConfig);
                    String poiUniqueId = poiConfig.getPoiUniqueId();
                    log.info("PropertyCollection received clazz=" + clazz + " '"+ poiUniqueId +"'");
                    mapPoiConfig.put(poiUniqueId, poiConfig);
                } else if (recordConfig.isClassRelaxed("LocationInfo")) {
                    // configs precede the pois
                    break;
                } else {
                    // unknown class
                    log.info("PropertyCollection received clazz=" + clazz);
                }
            }
            PoiConfigManager poiConfigManager = new PoiConfigManager(mapPoiConfig);

            // process pois now
            PoiContainerManager poiContainerManager = new PoiContainerManager(poiConfigManager);
            // The second pass starts again from the beginning and handles every LocationInfo
            // record wherever it is. Records of other classes are skipped without a log.
            recordCollections = recordCollection.getAll();
            for (PropertyCollection recordPoi : recordCollections) {
                String clazz = recordPoi.getClazzNotNull();
                if (recordPoi.isClassRelaxed("LocationInfo")) {
                    String enmea = recordPoi.getValue("enmea", (String)null);
                    if (enmea == null) {
                        log.error("PropertyCollection for Poi is missing field 'enmea', skipping to next Poi: "+ recordPoi.toCSVsimple());
                        continue;
                    }
                    GpsData gpsData = new GpsData(enmea);
                    log.info("PropertyCollection received clazz=" + clazz + " " + gpsData.getPoiUniqueIdWithoutInputId() +" "+ gpsData.getGuid());
                    // A false result for an unknown poiUniqueId is ignored, so such a record is
                    // dropped after its warning.
                    poiContainerManager.addGpsData(recordPoi, gpsData);
                }
            }
            return poiContainerManager;
        } catch (FennetroRtException e) {
            // printed to stderr
            e.printStackTrace();
            throw e;
        } catch (Throwable e) {
            // printed to stderr
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Malformed XML, aborting. Exception: "+ e.getMessage(), e);
        }
    }

	public String toJson() {
		JSONArray jsonArray = toJsonArrayJsonOrg_(false, false);
        return jsonArray.toString(2);
    }
    public JSONArray toJsonArrayJsonOrg_(boolean withGpsDatas, boolean isChildLevel) {
        JSONArray jsons = new JSONArray();
        PoiContainer[] containers = getPoiContainerArr();
        for (PoiContainer poiContainer : containers) {
            JSONObject json = poiContainer.toJsonOrgObject(withGpsDatas, isChildLevel);
            jsons.put(json);
        }
        return jsons;
    }
    public JSONObject toJsonObjectJsonOrg_(boolean withGpsDatas, boolean isChildLevel) {
        JSONObject json = new JSONObject();
        PoiContainer[] containers = getPoiContainerArr();
        for (PoiContainer poiContainer : containers) {
            JSONObject jsonChild = poiContainer.toJsonOrgObject(withGpsDatas, isChildLevel);
            json.put(poiContainer.getPoiUniqueId(), jsonChild);
        }
        return json;
    }
	
	/**
	 * Parses a JSON object of poiUniqueId => PoiContainer
	 * 
	 * @param jsonMap
     * @return the new PoiContainerManager, null if jsonMap is null or empty
	 */
	public static PoiContainerManager parseFromJsonObject(String jsonMap) {
        if (jsonMap == null || jsonMap.length() == 0) {
            return null;
        }
		return parseFromJsonObject(new JSONObject(jsonMap));
	}
	
	public static PoiContainerManager parseFromJsonArray(String jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
		return parseFromJsonArray(new JSONArray(jsonArray));
	}
	
	/**
	 * Parses a JSON object of poiUniqueId => PoiContainer
	 * 
	 * @param json
     * @return the new PoiContainerManager, null in case of null json argument
	 */
	public static PoiContainerManager parseFromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
		// The manager starts without a PoiConfigManager. addPoiContainer creates one once a
		// container with a config is added.
		PoiContainerManager poiContainerManager = new PoiContainerManager(null);

		// Keys serve only as JSON map keys. Each value is handed to
		// PoiContainer.parseFromJsonObject with this manager, and its return value is not used
		// here.
		for (String jsonKey : json.keySet()) {
			JSONObject jsonPoiContainer = json.getJSONObject(jsonKey);
			PoiContainer.parseFromJsonObject(poiContainerManager, jsonPoiContainer);
		}
		return poiContainerManager;
	}
	
	public static PoiContainerManager parseFromJsonArray(JSONArray json) {
        if (json == null) {
            return null;
        }
		PoiContainerManager poiContainerManager = new PoiContainerManager(null);
		
		for (int i = 0; i < json.length(); i++) {
            JSONObject jsonPoiContainer = json.getJSONObject(i);
            PoiContainer.parseFromJsonObject(poiContainerManager, jsonPoiContainer);
        }
		return poiContainerManager;
	}
	
	/**
	 * ARRAY for JSON-array or OBJECT for JSON-object
     * @param json
     * @return an empty PoiContainerManager if json is empty or neither array nor object
	 */
	public static PoiContainerManager parseFromJson(String json) {
        // Null or empty input yields an empty manager here, whereas parseFromJsonObject(String)
        // and parseFromJsonArray(String) return null.
        if (json == null || json.length() == 0) {
            return new PoiContainerManager(null);
        }
		json = FennetroConstants.trimFront(json);
		if (json.startsWith("[")) {
			return parseFromJsonArray(json);
		} else if (json.startsWith("{")) {
			return parseFromJsonObject(json);
		} else {
			// Text that starts with neither bracket after trimFront also yields an empty manager.
			return new PoiContainerManager(null);
		}
	}

    /**
     * @return the syncMonitor
     */
    public Object getSyncMonitor() {
        // Callers that iterate getPoiContainerMap() should synchronize on this object.
        return poiContainerMapMonitor;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("poiConfigManager.size=");
        int poiConfigSize = getPoiConfigArr().length;
        out.append(poiConfigSize);

        PoiContainer[] containers = getPoiContainerArr();
        for (PoiContainer poiContainer : containers) {
            out.append("\n");
            out.append(poiContainer.toString());
        }
        return out.toString();
    }

    @Override
    public GpsData resolve(String guid) {
        return getGpsData(guid);
    }

    @Override
    public GpsDatas resolveChildrenRecursive(String guid) {
        GpsDatas gpsDatas = new GpsDatas();
        getGpsDatasAndChildrenByGuid(gpsDatas, guid);
        // drop the GpsData itself, only the children are returned
        if (gpsDatas.size() > 0) {
            // getGpsDatasAndChildrenByGuid adds the GpsData itself first into this empty list, so
            // index 0 is always the self.
            gpsDatas.getGpsDataList().remove(0);
        }
        return gpsDatas;
    }
    
    @Override
    public GpsDatas resolveParentsRecursive(String guid) {
        GpsDatas gpsDatas = new GpsDatas();
        GpsData gpsDataChild = getGpsData(guid);
        if (gpsDataChild == null) {
            return gpsDatas;
        }
        String guidParent = null;
        // getParentGuid() must return an empty string, not null, when there is no parent, or this
        // loop throws. The result holds the parents nearest first and excludes the GpsData itself.
        // There is no step limit here, unlike getGpsDataRootByDescendantGuid.
        while ((guidParent = gpsDataChild.getParentGuid()).length() > 0) {
            gpsDataChild = getGpsData(guidParent);
            if (gpsDataChild == null) {
                return gpsDatas;
            }
            gpsDatas.add(gpsDataChild);
        }
        return gpsDatas;
    }

    public ArrayList<String> validatePoiConfigsAvailable(String topLevelPoiUniqueId) {
        ArrayList<String> missing = new ArrayList<>();
        for (PoiContainer container : getPoiContainerArr()) {
            // The top-level container is exempt. Only containers that hold GpsData but lack a
            // PoiConfig are reported.
            if (!container.getPoiUniqueId().equals(topLevelPoiUniqueId)) {
                if (container.getPoiConfig()==null) {
                    int countGpsData = container.getCountGpsData();
                    if (countGpsData > 0) {
                        missing.add(container.getPoiUniqueId());
                        log.warn("Missing PoiConfig "+ container.getPoiUniqueId() +": Does not exist or no permission cfg:read is missing");
                    }
                }
            }
        }
        return missing;
    }

    /**
     * Updates all GpsData's individually
     * @return false if no poiConfigManager is set
     */
    public boolean reorderGpsDataParentRelations() {
        // Without configs nothing is reordered, and false is returned.
        if (poiConfigManager == null) {
            return false;
        }
        PoiContainer[] containers = getPoiContainerArr();
        for (PoiContainer container : containers) {
            GpsData[] gpsDatas = container.getGpsDataArr();
            for (GpsData gpsData : gpsDatas) {
                gpsData.reorderGpsDataParentRelations(poiConfigManager);
            }
        }
        return true;
    }
}
