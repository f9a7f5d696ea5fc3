/*
 * Holds up to two sort criteria for a list of GpsData pois and compares two pois by one criterion
 * at a time. Each criterion is a sort name, optionally prefixed with a listsync attribute as
 * "listsync/attribute", plus flags for direction, numeric label sorting and whether list values
 * sort by key or by their list index. The constructor parses the names, the setters for the flags
 * and sort element are called afterwards, and compare reads whichever level it is given. compare
 * resolves the values through PoiContainerManager, the poi configuration or a label template
 * rendered by a ReplaceVariable, and returns a String.compareTo result.
 */
package net.fennetro.poi;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.GpsData;

import org.zenviVex.util.ReplaceVariable;

public final class PoiSorterFields {

    public enum SORT_LEVEL { SORT_FIRST, SORT_SECOND };
    /**
     * A sort name equal to this constant makes compare render the label template for each poi
     * instead of reading an attribute.
     */
    public final static String SORT_BY_LABEL = "__sortByLabel";
    /**
     * Treated like an empty name by hasSortName, so it switches that level off.
     */
    public final static String SORT_NONE = "__void";

    private String sortName1;
    private String sortName2;
    private boolean numericSortingCheck1;
	private boolean numericSortingCheck2;
	private boolean asc1 = true;
    /**
     * Only the value "index" is acted on by compare; any other value, including "key", compares
     * the stored values.
     */
    private String sortElement1 = "key";  // "index" or "key"
    private String listsyncName1;
    private boolean asc2 = true;
    private String sortElement2 = "key";  // "index" or "key"
	private String listsyncName2;

    
    /**
     * True for a non-null, non-empty name other than SORT_NONE.
     */
    private static boolean hasSortName(final String sortName) {
    	return (sortName != null && sortName.length() > 0 && !SORT_NONE.equals(sortName));
    }

    /**
     * Splits on "/": one part sets only the sort name, while two or more parts use the first as
     * listsync name and the second as sort name, and extra parts are ignored. Example:
     * "owner/name" gives listsync "owner" and sort "name". A null becomes "", which splits into
     * one empty part and sets the sort name to "". A lone "/" splits into no parts, so the fields
     * stay untouched. A sortLevel other than 1 or 2 changes nothing.
     */
    private void parseSortName(String sortNameParam, int sortLevel) {
    	
    	String sortName = sortNameParam;
    	
    	if (sortName == null) {
    		sortName = "";
    	}
    	
        String[] nameParts = sortName.split("/");
        int nameLength = nameParts.length;
    	if (nameLength == 0) {
    		return;
    	}
    	else if (nameLength == 1) {
	        if (sortLevel == 1) {
	        	this.sortName1=nameParts[0];
	        }
	        else if (sortLevel == 2) {
	        	this.sortName2=nameParts[0];
	        }
	        return;
    	}
    	
	    if (sortLevel == 1) {
	    	this.sortName1=nameParts[1];
	    	this.listsyncName1=nameParts[0];
	    }
	    else if (sortLevel == 2) {
	    	this.sortName2=nameParts[1];
	    	this.listsyncName2=nameParts[0];
	    }
    	
    }
    
    
    /**
     * Example: (null, "b") gives first "b" and second "", so "b" becomes level one; ("__void",
     * "b") also moves "b" to level one; ("a", "b") keeps both. When the first name is set, the
     * second is always kept as level two.
     */
    public PoiSorterFields (String sortName1Inp, String sortName2Inp) {
        String noSortName = "";
        if (sortName1Inp == null) {
        	sortName1Inp = "";
        }
        if (sortName2Inp == null) {
        	sortName2Inp = "";
        }
        // If only the second name is set, it becomes the first one
        String first = hasSortName(sortName1Inp) ? sortName1Inp : sortName2Inp;
        String second = (!hasSortName(sortName2Inp) || hasSortName(sortName1Inp)) ? sortName2Inp : noSortName;
        
        this.parseSortName(first, 1);
        this.parseSortName(second, 2);

   }

    public boolean hasSortName1() {
        return hasSortName(this.sortName1);
    }
    
    
    
    public String getSortName1() {
        return this.sortName1;
    }
    
    
    public boolean hasSortName2() {
        return hasSortName(this.sortName2);
    }
    
    public String getSortName2() {
        return this.sortName2;
    }
    
    
    /**
     * True only when level one is the label marker and level two is off.
     */
    public boolean sortByLabel() {
    	return (hasSortName1() && SORT_BY_LABEL.equals(getSortName1()) && !hasSortName2());
    }
    
    /**
     * Returns the same condition as sortByLabel.
     */
    public boolean sortByLabelOnly() {
    	return (hasSortName1() && SORT_BY_LABEL.equals(getSortName1()) && !hasSortName2());
    }
    
    
    public boolean needsSorting() {
        return (hasSortName1() || hasSortName2());
    }

    
    /**
     * Returns a negative, zero or positive String.compareTo result for the given level. The asc
     * flag of that level is held in isSortReverseOrder: when true, g1's value is compared to g2's
     * (ascending), otherwise the order is flipped. template and rv are used only in the label
     * branch, and poiCfg only when sorting by index without listsync.
     */
    final int compare(PoiContainerManager pcm, PoiConfig poiCfg, GpsData g1, GpsData g2, SORT_LEVEL level, String template, ReplaceVariable rv) {
    	    	
    	String sortName;
    	if (level==SORT_LEVEL.SORT_FIRST)
    		sortName=getSortName1();
    	else
    		sortName=getSortName2();
        
    	
    	boolean isNumericSorting;
    	if (level==SORT_LEVEL.SORT_FIRST)
    		isNumericSorting=isNumericSortingCheck1();
    	else
    		isNumericSorting=isNumericSortingCheck2();
        
        
    	String listname;
    	if (level==SORT_LEVEL.SORT_FIRST) {
    		listname=getListsyncName1();
    	}
    	else {
    		listname=getListsyncName2();
    	}
    	    
        
        
        boolean isSortReverseOrder;
        if (level==SORT_LEVEL.SORT_FIRST) {
        	isSortReverseOrder=isAsc1();
        }
        else {
        	isSortReverseOrder=isAsc2();
        }
		
        
        boolean isSortByIndex;
        if (level==SORT_LEVEL.SORT_FIRST) {
        	isSortByIndex=isSort1ByIndex();
        }
        else {
        	isSortByIndex=isSort2ByIndex();
        }
        
    	
		// Stays null unless the level sorts by index and a config is found, which later leaves the
		// raw values in place.
		PoiAttribConfig poiaCfg = null;
        // Both pois are rendered through the same template and options, and the rendered strings
        // are compared directly, skipping the attribute lookup below. The numeric flag is used
        // only here, through PoiReplaceOptions.
        if(SORT_BY_LABEL.equals(sortName)){
        	
        	FennetroResolverSimple wrs = new FennetroResolverSimple();
        	wrs.setPoiContainerManager(pcm);

        	// Set the rules
        	PoiReplaceOptions opt = new PoiReplaceOptions();
    		opt.setNumericSortingCheck(isNumericSorting);
        	
        	String replaced1 = rv.replace(template, new PoiReplaceVariable2(wrs, g1, opt));      	
        	String replaced2 = rv.replace(template, new PoiReplaceVariable2(wrs, g2, opt));
        	
        	if(isSortReverseOrder) {
        		return (replaced1.compareTo(replaced2));
        	} else {
        		return (replaced2.compareTo(replaced1));
        	}

        }
        else if (listname != null && listname.length() > 0) {

        	// The listItem has a listsync relation
        	// -----------------------------------------

        	
        	// Get relevant adhoc gpsData objects
        	// -----------------------------------
        	String g1GuidValue = g1.getPoiValue(listname, "");
        	String g2GuidValue = g2.getPoiValue(listname, "");
        	        	
        	// The listname attribute of each poi holds the guid of another poi, which is looked up
        	// in the container manager.
        	GpsData gpsData1 = pcm.getGpsData(g1GuidValue);
        	GpsData gpsData2 = pcm.getGpsData(g2GuidValue);
        	// Both related pois must be found; if either lookup fails, the original g1 and g2 are
        	// kept and compared by their own values.
        	if (gpsData1 != null && gpsData2 != null) {
        		g1 = gpsData1;
        		g2 = gpsData2;
        	}
        		
        	
        	if (isSortByIndex) {
        		// The attribute config comes from the config of g1's poiUniqueId, which after the
        		// swap above is the related poi, not the passed poiCfg.
        		PoiConfig poiCfg2 = pcm.getPoiConfig(g1.getPoiUniqueId());
        		if (poiCfg2 != null) {
	        		poiaCfg = poiCfg2.getPoiAttribConfig(sortName);
        		}
        	}
        }
        else {
            // Get the attribConfig
            if (isSortByIndex) {
                // Without listsync the passed poiCfg supplies the attribute config, and it is
                // dereferenced only when sorting by index.
                poiaCfg = poiCfg.getPoiAttribConfig(sortName);
            }
        }

        
        
        // To sort we take the sortValues from g1 and g2
        // ----------------------------------------------
    	String sortValue1 = g1.getPoiValue(sortName, "");
    	// Missing attributes read as "", which sorts before any non-empty value in ascending
    	// order.
    	String sortValue2 = g2.getPoiValue(sortName, "");
    	
    	
    	// Got orientation by attribConfig?
    	//---------------------------------
        if (isSortByIndex && poiaCfg != null) {
            if ((poiaCfg.isListOrMultiListType())) {

            	PoiListItemManager listItemManager = poiaCfg.getPoiListItemManagerCached();
            	if (listItemManager != null) {
            		
                    PoiListItem pli1 = listItemManager.getPoiListItem(sortValue1);
                    PoiListItem pli2 = listItemManager.getPoiListItem(sortValue2);

                    // Index values replace the raw ones only when both pois map to list items that
                    // both have a sort index; otherwise both raw values are compared, so the two
                    // sides never mix kinds.
                    if (pli1 != null && pli2 != null && pli1.hasSortIndex() && pli2.hasSortIndex()) {
                            sortValue1 = pli1.getSortIndexStr(pli1.getKey());
                            sortValue2 = pli2.getSortIndexStr(pli2.getKey());
                    }
            	}
            }
        }
        
        
        
    	
        // The comparison is lexicographic on strings in every branch.
        if(isSortReverseOrder) {
    		return (sortValue1.compareTo(sortValue2));
    	} else {
    		return (sortValue2.compareTo(sortValue1));
    	}


    }

    
    @Override
    public String toString() {
        // Lists the sort names comma-separated, adding the second only when it is set.
        String ret = getSortName1();
        if (hasSortName2()) {
            ret += ","+getSortName2();
        }
        return ret;
    }
    
    
	public boolean isNumericSortingCheck1() {
		return numericSortingCheck1;
	}

	public void setNumericSortingCheck1(boolean numericSortingCheck1) {
		this.numericSortingCheck1 = numericSortingCheck1;
	}

	public boolean isNumericSortingCheck2() {
		return numericSortingCheck2;
	}

	public void setNumericSortingCheck2(boolean numericSortingCheck2) {
		this.numericSortingCheck2 = numericSortingCheck2;
	}

	public String getListsyncName1() {
		return listsyncName1;
	}

	public boolean hasListsyncName1() {
		return (this.listsyncName1 != null && this.listsyncName1.length() > 0);
	}
	
	
	public String getListsyncName2() {
		return listsyncName2;
	}

	public boolean hasListsyncName2() {
		return (this.listsyncName2 != null && this.listsyncName2.length() > 0);
	}
	
	
	/**
	 * True when either level has a listsync prefix.
	 */
	public boolean hasListsyncName() {
		return (hasListsyncName1() || hasListsyncName2());
	}
	
	
	public boolean isAsc1() {
		return asc1;
	}

	
	
	public boolean isAsc2() {
		return asc2;
	}
	
	
	/**
	 * True for any element other than "key", including null and "index".
	 */
	public boolean hasSortElement1() {
		return (!"key".equals(this.sortElement1));
	}
	

	public String getSortElement1() {
		return sortElement1;
	}

	public void setSortElement1(String sortElement) {
		this.sortElement1 = sortElement;
	}
	
	
	/**
	 * Makes compare map list values of level one to their list sort index.
	 */
	public void setSort1ByIndex() {
		this.sortElement1 = "index";
	}
	
	
	public boolean isSort1ByIndex() {
		return ("index".equals(this.sortElement1));
	}
	

	public boolean hasSortElement2() {
		return (!"key".equals(this.sortElement2));
	}

	
	public String getSortElement2() {
		return sortElement2;
	}

	
	public void setSortElement2(String sortElement) {
		this.sortElement2 = sortElement;
	}
	
	
	public void setSort2ByIndex() {
		this.sortElement2 = "index";
	}
	
	public boolean isSort2ByIndex() {
		return ("index".equals(this.sortElement2));
	}
	


        
}
