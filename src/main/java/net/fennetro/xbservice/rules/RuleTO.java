/*
 * Holds one rule: its name, type, type data, optional geofence and the account relations that link
 * it to logins. parsePropertyCollections turns a flat sequence of property collections into rules.
 * A "Rule" entry starts a new rule, and each later Geofence or RuleAccountRelation entry attaches
 * to the most recent rule. Each added relation gets a back-reference to its rule. getValue gives
 * keyed access, with reflection as a fallback. getGeofenceNumberOnDevice finds the relation for a
 * login and reads the number from it.
 */
package net.fennetro.xbservice.rules;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;

public class RuleTO
{
   private Long id;
   private Timestamp creationTs;
   private Timestamp modifiedTs;
   private String ruleName;
   private RuleTypeEnum ruleType;
   private String ruleTypeData;
   private GeofenceTO geofence;
   private String info;
   private String adminLoginName;
   /**
    * Starts as an empty list so addRuleAccountRelation works without any setup. The setter can
    * replace it with null, and the lookups then return null.
    */
   private List<RuleAccountRelationTO> ruleAccountRelationList = new ArrayList<RuleAccountRelationTO>();
   
   public static final String CLAZZNAME = "Rule";
   public static final String PC_KEY_RULEID = "ruleGuid";


   /**
    * The fixed keys return their field even when it is null, so defaultValue is used only for an
    * empty key or by the reflection fallback. "loginNameAdmin" maps to the adminLoginName field.
    */
   public Object getValue(String key, String defaultValue) {
      if (key == null || key.length() == 0)
         return defaultValue;
      if (key.equals("id"))
         return this.getId();
      if (key.equals("ruleName"))
         return this.getRuleName();
      if (key.equals("ruleType"))
         return this.getRuleType();
      if (key.equals("loginNameAdmin"))
         return this.getLoginNameAdmin();
      if (key.equals("creationTs"))
         return this.getCreationTs();
      if (key.equals("geofence"))
         return this.getGeofence();
      if (key.equals("ruleTypeData"))
         return this.getRuleTypeData();
      if (key.equals("modifiedTs"))
         return this.getModifiedTs();
      // apply reflection as catch-all:
      return FennetroConstants.getValueByReflection(this, key, defaultValue);
   }


   public boolean hasRuleTypeData() {
	   return ruleTypeData!=null && ruleTypeData.length()>0;
   }
   
   /** 
    * @return the id
    */
   public Long getId()
   {
      return id;
   }

   /**
    * @param id the id to set
    */
   public void setId(Long id)
   {
      this.id = id;
   }

   /**
    * @return the creationTs
    */
   public Timestamp getCreationTs()
   {
      return creationTs;
   }

   /**
    * @param creationTs the creationTs to set
    */
   public void setCreationTs(Timestamp creationTs)
   {
      this.creationTs = creationTs;
   }

   /**
    * @return the modifiedTs
    */
   public Timestamp getModifiedTs()
   {
      return modifiedTs;
   }

   /**
    * @param modifiedTs the modifiedTs to set
    */
   public void setModifiedTs(Timestamp modifiedTs)
   {
      this.modifiedTs = modifiedTs;
   }

   /**
    * @return the ruleName
    */
   public String getRuleName()
   {
      return ruleName;
   }

   /**
    * @param ruleName the ruleName to set
    */
   public void setRuleName(String ruleName)
   {
      this.ruleName = ruleName;
   }

   /**
    * @return the ruleType
    */
   public RuleTypeEnum getRuleType()
   {
      return ruleType;
   }

   /**
    * @param ruleType the ruleType to set
    */
   public void setRuleType(RuleTypeEnum ruleType)
   {
      this.ruleType = ruleType;
   }

   /**
    * @return the ruleTypeData
    */
   public String getRuleTypeData()
   {
      return ruleTypeData;
   }

   /**
    * @param ruleTypeData the ruleTypeData to set
    */
   public void setRuleTypeData(String ruleTypeData)
   {
      this.ruleTypeData = ruleTypeData;
   }

   /**
    * @return the geofence
    */
   public GeofenceTO getGeofence()
   {
      return geofence;
   }

   /**
    * @param geofence the geofence to set
    */
   public void setGeofence(GeofenceTO geofence)
   {
      this.geofence = geofence;
   }

   /**
    * @return the info
    */
   public String getInfo()
   {
      return info;
   }

   /**
    * @param info the info to set
    */
   public void setInfo(String info)
   {
      this.info = info;
   }

   /**
    * @return the loginName
    */
   public String getLoginNameAdmin()
   {
      return adminLoginName;
   }

   /**
    * @param adminLoginName the loginName to set
    */
   public void setLoginNameAdmin(String adminLoginName)
   {
      this.adminLoginName = adminLoginName;
   }

   /**
    * Sets the back-reference before adding. A null argument throws NullPointerException.
    */
   public void addRuleAccountRelation(RuleAccountRelationTO ruleAccountRelation) {
      ruleAccountRelation.setRule(this);
      this.getRuleAccountRelationList().add(ruleAccountRelation);
   }
   
   public RuleAccountRelationTO getRuleAccountRelation(Long ruleAccountRelationId) {
      List<RuleAccountRelationTO> list = getRuleAccountRelationList();
      if (list == null)
         return null;
      for (RuleAccountRelationTO e: list) {
         // The Long is compared as text with the relation's guid. For example, 42 matches guid
         // "42", and a null id becomes "null".
         if (String.valueOf(ruleAccountRelationId).equals(e.getId()))
            return e;
      }
      return null;
   }

   /**
    * The admin login name is read from "loginNameAdmin", falling back to "adminLoginName".
    */
   public static RuleTO parsePropertyCollection(PropertyCollection pc)
   {
         RuleTO ruleTO = new RuleTO();
         ruleTO.setId(pc.getValue("id", (Long)null));
         // Unlike in the Geofence and relation parsers, both timestamps are always read here,
         // whatever parseTimestamps is.
         ruleTO.setCreationTs(pc.getValue("creationTs", (Timestamp)null));
         ruleTO.setModifiedTs(pc.getValue("modifiedTs", (Timestamp)null));
         ruleTO.setRuleName(pc.getValue("ruleName", ""));
         ruleTO.setAccountRelationTemplate(pc.getValue("accountRelationTemplate", ""));
         // INVALID is passed as the fallback type for the "ruleType" value.
         RuleTypeEnum rtype = RuleTypeEnum.valueOf(pc.getValue("ruleType", (String)null), RuleTypeEnum.INVALID);
         ruleTO.setRuleType(rtype);
         String rtd = pc.getValue("ruleTypeData", "");
         ruleTO.setRuleTypeData(rtd);
         String info = pc.getValue("info", ""); 
         ruleTO.setInfo(info);
         String loginNameAdmin = pc.getValue("loginNameAdmin", (String)null); 
         ruleTO.adminLoginName = loginNameAdmin;
         if (loginNameAdmin == null || loginNameAdmin.length() == 0)
         {
            loginNameAdmin = pc.getValue("adminLoginName", (String)null); 
            ruleTO.adminLoginName = loginNameAdmin;
         }
         return ruleTO;
    }

   /**
    * Order matters. For example, Rule A, Geofence G, Relation R1, Rule B, Relation R2 gives A with
    * G and R1, and B with R2. A later Geofence replaces an earlier one on the same rule. Entries
    * with any other tag are skipped. A Geofence or relation entry must follow some Rule entry,
    * because otherwise currentRule is null and the call throws NullPointerException.
    */
   public static List<RuleTO> parsePropertyCollections(PropertyCollections results, boolean parseTimestamps)
   {
	   List<RuleTO> list = new ArrayList<RuleTO>();
	   RuleTO currentRule = null;
	   for(PropertyCollection pc : results.getPropertyCollections())
	   {
           if (RuleTO.CLAZZNAME.equals(pc.getClazz()))
           {
               currentRule = RuleTO.parsePropertyCollection(pc);
               list.add(currentRule);
           }
           else if (GeofenceTO.CLAZZNAME.equals(pc.getClazz()))
           {
        	   // parseTimestamps only affects the attached geofences and relations, not the rule
        	   // itself.
        	   currentRule.setGeofence(GeofenceTO.parsePropertyCollection(pc, parseTimestamps));
           }
           else if (RuleAccountRelationTO.CLAZZNAME.equals(pc.getClazz()))
           {
        	   currentRule.addRuleAccountRelation(RuleAccountRelationTO.parsePropertyCollection(pc, parseTimestamps));
           }
	   }
	   return list;
   }

   public List<RuleAccountRelationTO> getRuleAccountRelationList() {
      return ruleAccountRelationList;
   }

   public void setRuleAccountRelationList(List<RuleAccountRelationTO> ruleAccountRelationList) {
      this.ruleAccountRelationList = ruleAccountRelationList;
   }

   /**
    * Returns the first relation whose login name equals the argument. A null login name gives
    * null.
    */
   public RuleAccountRelationTO getRuleAccountRelationFor(String loginName) {
      if (loginName == null)
         return null;
      List<RuleAccountRelationTO> ruleAccountRelationList = getRuleAccountRelationList();
      if (ruleAccountRelationList == null)
         return null;
      for (RuleAccountRelationTO ruleAccountRelation : ruleAccountRelationList) {
         if (loginName.equals(ruleAccountRelation.getLoginName())) {
            return ruleAccountRelation;
         }
      }
      return null;
   }

   /**
    * If present in "info" field of rule-account-relation, the geofence number on 
    * device has to be set to the specified value.
    */
   public int getGeofenceNumberOnDevice(String loginName) {
      // 1 is also returned when no relation exists for the login.
      RuleAccountRelationTO ruleAccountRelation = getRuleAccountRelationFor(loginName);
      if (ruleAccountRelation == null) {
         return 1;
      }
      return ruleAccountRelation.getGeofenceNumberOnDevice();
   }

   public String toString()
   {
	   // Null fields appear as the text "null".
	   return getRuleName() + " " + getRuleType() + " " + getRuleTypeData();
   }


public String getAccountRelationTemplate()
{
	return accountRelationTemplate;
}


public void setAccountRelationTemplate(String accountRelationTemplate)
{
	this.accountRelationTemplate = accountRelationTemplate;
}

/**
 * Set to "" by parsePropertyCollection when the key is missing.
 */
private String accountRelationTemplate;

}
