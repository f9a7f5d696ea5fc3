/*
 * Pairs an attribute value with its PathId and an optional PoiAttribConfig, and answers type and
 * range questions by resolving that config through its reference chain to a parent config. Every
 * constructor ends in a setValue call, and those setters never store null, so the value field is
 * always an object once construction finishes. The resolved parent is cached in two transient
 * fields that changePoiAttribConfig clears. The is* predicates, getType, getMin and getMax use the
 * resolved parent and fall back to fixed defaults when there is no config. getBlobInfo and
 * getGnssInfo instead check the holder's own config before they interpret the stored value.
 */
package net.fennetro.android.misc;

import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a value together with its PathId and PoiAttribConfig.
 */
public class ValueHolder
{
    private static final long serialVersionUID = 6160886407527305074L;

    private static final transient Logger log = LoggerFactory.getLogger(ValueHolder.class.getName());

	/** unique id of the value */
    private PathId pathId = null;

    /** indicates if the value is just for internal use without UI binding **/
    private boolean isInternalNoUi = false;
    
    /**
     * The value of this position.
     */
    private GpsDataAttribValue value;

    /**
     * Set after the first resolution attempt, so a lookup that found no parent is not repeated on
     * every call; changePoiAttribConfig resets it.
     */
    private transient boolean parentLookupDone;
    
    /**
     * The config resolved by following references, or null before the first lookup or when the
     * chain yields nothing.
     */
    private transient PoiAttribConfig poiAttribParentCached;
    
    /** The config, get it via getPoiAttribConfig(), it can be changed with changePoiAttribConfig()
     */
    private transient PoiAttribConfig poiAttribConfig;
    
    /** 
     * @param valueIn Can be null
     */
    public ValueHolder(PoiAttribConfig poiAttribConfig, String valueIn)  {
        this(poiAttribConfig, valueIn, false);
    }

    /** 
     * @param valueIn Can be null
     * @param isInternalNoUi True if the value is just for internal use without UI binding
     */
    public ValueHolder(PoiAttribConfig poiAttribConfig, String valueIn, boolean isInternalNoUi)  {
        this(poiAttribConfig, new GpsDataTrivialValue(valueIn), isInternalNoUi);
    }
    
    /** 
     * @param valueIn Can be null
     */
    public  ValueHolder(PoiAttribConfig poiAttribConfig, GpsDataAttribValue valueIn)  {
        this(poiAttribConfig, valueIn, false);
    }
    
    /** 
     * @param valueIn Can be null
     * @param isInternalNoUi True if the value is just for internal use without UI binding
     */
    public  ValueHolder(PoiAttribConfig poiAttribConfig, GpsDataAttribValue valueIn, boolean isInternalNoUi)  {
        this.poiAttribConfig = poiAttribConfig;
        // The PathId comes from the config, so this constructor dereferences poiAttribConfig and
        // needs a non-null config.
        this.pathId = poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance());
        this.isInternalNoUi = isInternalNoUi; 
        // Going through setValue turns a null valueIn into an empty GpsDataTrivialValue.
        setValue(valueIn);
    }
    
    /**
     * Create a ValueHolder without Poi configuration reference, when you serialize it with Java you must take care
     * that the PathId is serializable, 
     * @param pathId
     * @param vin
     */
    public ValueHolder(PathId pathId, GpsDataAttribValue vin) {
        this.pathId = pathId;
        // A holder built without a config is always marked internal. Its type predicates then
        // return their no-config defaults, because poiAttribConfig stays null.
        this.isInternalNoUi = true;
        setValue(vin);
    }

    public void changePoiAttribConfig(PoiAttribConfig poiAttribConfig) {
        this.poiAttribConfig = poiAttribConfig;
        // Both cache fields must be cleared together; otherwise the next parent lookup would
        // return the parent resolved from the previous config.
        this.poiAttribParentCached = null;
        this.parentLookupDone = false;
    }
    
    public PathId getPathId() {
		return pathId;
	}
    
    public boolean isInternalNoUi() {
        return isInternalNoUi;
    }

    /**
     * @return true if returning not empty
     */
    public boolean hasUsableValue() {
    	getPoiAttribConfig();
    	if (this.value == null || this.value.isNull())
    		return false;
    	// Only trivial values are trimmed, so a value of "   " counts as empty. Other value types
    	// are judged only by isNull.
    	if (this.value instanceof GpsDataTrivialValue && this.value.asString().trim().length() == 0)
    		return false;
    	return true;
    }

    public GpsDataAttribValue getValue() {
        return this.value;
    }
    
    public GpsDataAttribValue getValueOrDefault() {
    	if (hasUsableValue()) { // checks not null, isEmpty and empty string
    		return getValue();
    	}
    	// Falls back to the config's parsed default value, or null when the holder has no config.
    	return ((this.poiAttribConfig != null) ? this.poiAttribConfig.getDefaultValueParsed(): null);
   }

    public GpsDataAttribValue getValue(GpsDataAttribValue defaultValue) {
        if (this.value == null)
            return defaultValue;
    	return this.value;
    }

    public boolean getValue(boolean defaultValue) {
        if (this.value == null)
            return defaultValue;
    	// A present value is converted by its own asBoolean, and defaultValue is then ignored.
    	return this.value.asBoolean();
    }

    /**
     * Set the internal value. If value==null, the internal value becomes an empty GpsDataTrivialValue. 
     */
    public void setValue(GpsDataAttribValue vin)  {
        this.value = vin;
        if (vin == null) {
            this.value = new GpsDataTrivialValue(null);
        }
    }
    
    /**
     * Set the internal value as GpsDataTrivialValue. 
     */
    public void setValue(String vin)  {
        this.value = new GpsDataTrivialValue(vin);
    }
    
    /**
     * Returns the cached parent at once when there is one. Otherwise it runs the recursive
     * resolution at most once per config, and hands back the caller's defaultValue when no parent
     * was found. defaultValue itself is never cached, so each caller can supply its own fallback.
     */
    public PoiAttribConfig getPoiAttribConfigParent(PoiAttribConfig defaultValue) {
        if (this.poiAttribParentCached != null) {
            return this.poiAttribParentCached;
        }
        
        if (!this.parentLookupDone) {
	        // The null check is repeated under the lock because another thread may have stored the
	        // parent between the unlocked check and here.
	        synchronized(this) {
	            if (this.poiAttribParentCached == null) {
	                // Passing null makes the private method start from this holder's own config.
	                this.poiAttribParentCached = getPoiAttribConfigParent(null, 0);
	                this.parentLookupDone = true;
	            }
	        }
        }
                
        if (this.poiAttribParentCached != null) {
            return this.poiAttribParentCached;
        }
        return defaultValue;
    }

    /**
     * Follows reference configs: for a reference it fetches the PoiConfig whose id is the
     * attribute's id, then that config's attribute with the same id, and recurses while the result
     * is a different reference. recursions starts at 0 and is incremented before each recursive
     * call, so calls with 0 to 5 each do a lookup and a seventh call (recursions 6) logs and
     * stops.
     */
    private PoiAttribConfig getPoiAttribConfigParent(PoiAttribConfig defaultValue, int recursions) {
        // In recursive calls defaultValue carries the config to inspect. At the top level it is
        // null, so the holder's own config is used.
        PoiAttribConfig poiAttrConfig = (defaultValue != null) ? defaultValue : this.getPoiAttribConfig();
        if (poiAttrConfig != null && poiAttrConfig.isReference()) {
            if (recursions > 5) {
                log.error("Unexpected parent reference recursion=" + recursions + ": " + poiAttrConfig.toCSVsimple());
                // Here defaultValue is the reference attribute passed in by the previous level, so
                // the deepest reference reached is returned, not null.
                return defaultValue;
            }
            recursions++;
            // The same id is used both to find the PoiConfig and to find the attribute inside it.
            String nestedPoiId = poiAttrConfig.getId();
            PoiConfig nestedPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(nestedPoiId);
            if (nestedPoiConfig != null) {
                PoiAttribConfig nestedAttr = nestedPoiConfig.getPoiAttribConfig(poiAttrConfig.getId());
                if (nestedAttr != null) {
	                // The identity check stops recursion when the lookup returns the very same
	                // attribute object, which would otherwise loop until the depth limit.
	                if (nestedAttr != poiAttrConfig && nestedAttr.isReference()) {
	                    return getPoiAttribConfigParent(nestedAttr, recursions);
	                }
	                return nestedAttr;
                }
            }
        }
        // A non-reference config or a failed lookup returns defaultValue. At the top level that is
        // null, so a plain config has no parent and the public method falls back to its argument.
        return defaultValue;
    }
    
    /**
     * Look up the GenUi parent config for detection of value types. 
     * @return The type as a string 
     */
    public String getType() {
    	// Passing the own config as fallback lets a non-reference config answer for itself;
    	// parentConfig is null only when the holder has no config at all.
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return "";
    	}
		return parentConfig.getType();
    }
    
	/**
	 * Check if value is of String data type.
	 * @return Default is true
	 */
	public boolean isString() {
		PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
		if (parentConfig == null) {
			// Unlike the other predicates, a holder without a config is treated as a string.
			return true;
		}
		return parentConfig.isString();
	}

	public boolean isStringMultiLine() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isStringMultiLine();
	}

	public boolean isList() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		// Only single-select lists count here; isListOrMultiListType also covers multi-select
		// lists.
		return parentConfig.isListSingleSelect();
	}

	public boolean isPickerDisplay() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isPickerDisplay();
	}

	public boolean isIntegral() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isIntegral();
	}

	public boolean isFloat() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isFloat();
	}
	
	public boolean isNumeric() {
		// Each call resolves the parent again, but after the first lookup this is just a read of
		// the cached field.
		return isIntegral() || isFloat();
	}
	
	public boolean isBoolean() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isBoolean();
	}
	
	public boolean isButton() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isButton();
	}
	
	public boolean isAudio() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isAudio();
	}

	public boolean isWebview() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isWebview();
	}

	public boolean isGnssInfo() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isGnssInfo();
	}

	public boolean isDate() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isDate();
	}

	public boolean isTime() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isTime();
	}

	public boolean isImage() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isImage();
	}

	public boolean isSignature() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isSignature();
	}

	public boolean isAutocomplete() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isAutocomplete();
	}

	public boolean isListOrMultiListType() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isListOrMultiListType();
	}

	public boolean isLabelOnly() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		return parentConfig.isLabelOnly();
	}

	public boolean isContactInfo() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return false;
    	}
		// Contact info is mapped to the config's vCard contact flag.
		return parentConfig.isVCardContact();
	}

    /**
     * @return 0 if no config is found
     */
    public double getMin() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		return 0;
    	}
    	return parentConfig.getMin();
    }

    /**
     * @return Long.MAX_VALUE if no config is found
     */
    public double getMax() {
    	PoiAttribConfig parentConfig = getPoiAttribConfigParent(this.getPoiAttribConfig());
    	if (parentConfig == null) {
    		// Long.MAX_VALUE widens to about 9.22e18 as a double and acts as an unbounded maximum.
    		return Long.MAX_VALUE;
    	}
    	return parentConfig.getMax();
    }
    
    /**
     * @return The config or null if not set
     */
	public PoiAttribConfig getPoiAttribConfig(){
    	return this.poiAttribConfig;
    }
    
	/**
	 * Only the holder's own config decides whether the value is a blob. The value is used directly
	 * when it already is a BlobInfo, and otherwise it is parsed from its CSV form. With checkDown
	 * true, a BlobInfo without data triggers a synchronous fill and is returned only if the fill
	 * produced data. With checkDown false, a BlobInfo without data is returned as it is.
	 */
	public BlobInfo getBlobInfo(boolean checkDown) {
		if (this.value != null && this.poiAttribConfig != null) {
			PoiAttribConfig poiAttrConfig = this.getPoiAttribConfig();
			if(poiAttrConfig.isBlobtype()){
				BlobInfo bi = null;
				if (this.value instanceof BlobInfo) {
					bi = (BlobInfo) this.value;
				}
				else {
					String csv = this.value.toCsvValue();
					if (csv == null || csv.length() == 0) {
						log.info("No data for POI " + poiAttrConfig.getPoiUniqueId());
						return null;
					}
					bi = BlobInfo.parseCsvFromGpsData(csv);
				}
				if (bi != null && !bi.hasData() && checkDown) {
					// fillBlobSync runs on the calling thread, so this call blocks until the cache
					// manager returns.
					BlobCacheManagerAndroid.instance().fillBlobSync(bi);
				}
				if (bi == null || (!bi.hasData() && checkDown)) {
					return null;
				}
				return bi;
			}
		}
		return null;
	}
	
	/** If value is a String, try to parse it as GNSS */
	public GnssInfo getGnssInfo() {
		if (this.value == null) {
			return null;
		}

		// A value that already is a GnssInfo is returned without consulting the config.
		if (this.value instanceof GnssInfo) {
			return (GnssInfo)this.value;
		}

	    PoiAttribConfig poiAttrConfig = this.getPoiAttribConfig(); 
	    if (poiAttrConfig == null) {
	        return null;
	    }
	    
		// A string value is parsed only when the holder's own config, not the resolved parent,
		// marks the attribute as GNSS info.
		if (poiAttrConfig.isGnssInfo()) {
			String csv = this.value.toCsvValue();
			if (csv.length() == 0) {
				log.info("No GnssInfo data for POI " + poiAttrConfig.getPoiUniqueId());
				return null;
			}
			GnssInfo gnss = GnssInfo.parse(csv);
			// A parse result without data is treated like no data and yields null.
			if (gnss.hasData()) {
				return gnss;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Produces "pathId=csvValue", using the value's CSV form.
		return this.pathId.toString() + "=" + this.value.toCsvValue();
	}

}
