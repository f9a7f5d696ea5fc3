package net.fennetro.xbservice.rules;

import java.sql.Timestamp;
import java.util.Map;

import net.fennetro.util.PropertyCollection;

import org.zenviVex.util.StringPairTokenizer;

public class RuleAccountRelationTO
{
   private String guid;
   
   private Timestamp creationTs;
   private Timestamp modifiedTs;

   private String loginName;
   private String accountGuid;
   private RuleTO rule;
   private String ruleGuid;
   private String info;

   public static final String CLAZZNAME = "RuleAccountRelation";
   public static final String PC_KEY_LOGINNAME = "loginName";
   public static final String PC_KEY_RULEID = "ruleGuid";
   
   /**
    * If present in "info" field of rule-account-relation, the geofence number on 
    * device has to be set to the specified value.
    */
   public int getGeofenceNumberOnDevice() {
      String info = this.getInfo();
      if (info == null || info.length() < 1)
         return 1;
      Map<?, ?> map = StringPairTokenizer.CSVToMap(info);
      String value = (String) map.get("geofenceNumber");
      if (value != null) {
         try {
         return Integer.valueOf(value);
         }
         catch(Throwable e) {
            e.printStackTrace();
         }
      }
      return 1;
   }
   
   /**
    * The class name of the collection is not checked here. Timestamps are read only when
    * parseTimestamps is set. The rule back-reference is not parsed; RuleTO.addRuleAccountRelation
    * sets it.
    */
   public static RuleAccountRelationTO parsePropertyCollection(PropertyCollection pc, boolean parseTimestamps)
   {
	   RuleAccountRelationTO rarTO = new RuleAccountRelationTO();
	   rarTO.setGuid(pc.getValue("guid", (String)null));
	   rarTO.setInfo(pc.getValue("info", ""));
	   if(parseTimestamps)
		   rarTO.setCreationTs(pc.getValue("creationTs", (Timestamp)null));
	   if(parseTimestamps)
		   rarTO.setModifiedTs(pc.getValue("modifiedTs", (Timestamp)null));
	   rarTO.setAccountGuid(pc.getValue("accountGuid", (String)null));
	   rarTO.setLoginName(pc.getValue("loginName", ""));
       rarTO.setRuleId(pc.getValue("ruleGuid", (String)null));

	   return rarTO;
   }

   /**
    * The id of a relation is its guid string.
    */
   public String getId()
   {
      return guid;
   }

   public void setGuid(String guid)
   {
       this.guid = guid;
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
    * @return the loginName
    */
   public String getLoginName()
   {
      return loginName;
   }

   /**
    * @param loginName the loginName to set
    */
   public void setLoginName(String loginName)
   {
      this.loginName = loginName;
   }

   /**
    * @return the guid
    */
   public String getAccountGuid()
   {
      return accountGuid;
   }

   /**
    * @param accountGuid the guid to set
    */
   public void setAccountGuid(String accountGuid)
   {
      this.accountGuid = accountGuid;
   }

   /**
    * @return the ruleGuid
    */
   public String getRuleGuid()
   {
      return ruleGuid;
   }

   /**
    * @param ruleGuid the ruleGuid to set
    */
   public void setRuleId(String ruleGuid)
   {
       this.ruleGuid = ruleGuid;
   }

	public static String getClazzname()
	{
		return CLAZZNAME;
	}

	public static String getPcKeyLoginname()
	{
		return PC_KEY_LOGINNAME;
	}

	public RuleTO getRule()
	{
		return rule;
	}
	
	public void setRule(RuleTO rule)
	{
		this.rule = rule;
	}
}
