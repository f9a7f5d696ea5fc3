package net.fennetro.xbservice.account;

import java.sql.Timestamp;

import net.fennetro.util.PathId;
import net.fennetro.util.PropertyPair;

/**
 * This is the general interface of attributes of a object.
 * Typically they are of the form key=value.
 */
public interface I_FennetroProperty {
   /**
    * KEY through PARENT_GUID are the entry names FennetroProperty2023 uses in its map, so renaming
    * one changes what is stored under it.
    */
   public final static String KEY = "key";
   public final static String KEY_LEGACY = "keyLegacy";
   public final static String VISIBLE_ATTRIBUTE = "visible";
   public final static String VALUE = "value";
   public final static String POIATTRIBCONFIG = "poiAttribConfig";
   public final static String TIMESTAMP = "ts";
   public final static String MODIFIED_TIMESTAMP = "mts";
   public final static String PROPERTY_TYPE = "propertyType";
   public final static String PARENT_POIUNIQUE_ID = "parentPoiUniqueId";
   public final static String PARENT_GUID = "parentGuid";
   
   /**
    * Null marks a property that has no parent.
    */
   public final static String POIUNIQUEID_NO_PARENT = null;
   /**
    * FennetroProperty2023 reports this id when no poiUniqueId is set.
    */
   public final static String POIUNIQUEID_PROPERTY = "global/gqGe_Property";
   public final static String POIUNIQUEID_PROPERTY_PREFERENCED = "global/gqGe_PropertyPreferenced";
   public final static String POIUNIQUEID_GLOBAL_PROPERTY = "global/gqGe_GlobalProperty";
   public final static String POIUNIQUEID_ACCOUNT = "global/gqGe_Account";
   public final static String POIUNIQUEID_ACCOUNT_PROPERTY = "global/gqGe_AccountProperty";
   public final static String POIUNIQUEID_COMPANY = "global/gqGe_Company";
   public final static String POIUNIQUEID_COMPANY_PROPERTY = "global/gqGe_CompanyProperty";
   public final static PathId PATHID_KEY = PathId.POI(KEY);

   public String getGuid();
   public void setGuid(String arg);
   public String getKey();
   public void setKey(String arg);
   public String getValue();
   public void setValue(String arg);
   public Timestamp getCreationTs();
   public void setCreationTs(Timestamp arg);
   public Timestamp getModifiedTs();
   public void setModifiedTs(Timestamp arg);
   
   /**
    * FennetroProperty2023 returns itself here, and its setter does nothing.
    */
   public FennetroProperty2023 getFennetroProperty();
   public void setFennetroProperty(FennetroProperty2023 arg);

   PropertyPair toPropertyPair();
}
