/*
 * Collects the columns of one worksheet account row and renders them as FillDemoDB command lines
 * for registering accounts and adding buddy relations. Columns sit in a TreeMap keyed by the enum,
 * so adding a second column with the same key replaces the first. A missing column reads as an
 * empty string through getValue, and has counts a column only if its normalised value is
 * non-empty.
 */
package net.fennetro.excel;

import java.util.Map;
import java.util.TreeMap;

import net.fennetro.devices.DeviceEnum;

/**
 * class encapsulating different columns of the account definition in the worksheet.
 * Lookup columns by Enum AccountColumnEnum.
 */
public class AccountColumns
{

private Map<AccountColumnEnum, AccountColumn> map = new TreeMap<AccountColumnEnum, AccountColumn>( );


public void add( AccountColumn accountColumn)
{
  map.put( accountColumn.getKey(), accountColumn);
  
}

public AccountColumn get( AccountColumnEnum ace)
{
  return map.get( ace);
}

/**
 * Example: loginName "abc-01" gives "abc"; a name without a dash is returned whole.
 */
public String getCompanyKuerzel()
{
  //login name starts with company kuerzel, no - allowed in company kuerzel
  String s = getLoginName();
  if (s == null)
    return "";
  int pos = s.indexOf( "-");
  if (pos == -1)
    return s;
  s = s.substring(0, pos);
  return s;
}

/**
 * Cuts at the last dash: "abc-nord-01" gives "abc-nord".
 */
public String getStrassenmeistereiPrefix()
{
  String s = getLoginName();
  int pos = s.lastIndexOf( "-");
  s = s.substring(0, pos);
  return s;
}

public String getValue( AccountColumnEnum ace)
{
  AccountColumn ac = map.get( ace);
  if (ac == null)
    return "";
  return ac.getValue();
}

public String getLoginName()
{
  return getValue( AccountColumnEnum.loginName);
}

public String getLoginNameExt()
{
  return getValue( AccountColumnEnum.loginNameExt);
}

public DeviceEnum getDeviceEnum()
{
  // The hwType text is resolved by DeviceEnum.lookup, with VT350 passed as the fallback.
  String s = getValue( AccountColumnEnum.hwType);
  return DeviceEnum.lookup( s, DeviceEnum.VT350);
}

/**
 * get tagId and tagId2 joined by a semicolon
 */
public String getTagIdAll()
{
  String tagId = getValue( AccountColumnEnum.tagId);
  String tagId2 = getValue( AccountColumnEnum.tagId2);
    // Example: "A" and "B" give "A;B", only "B" gives "B", and neither gives "".
    if ( tagId.length() > 0 && tagId2.length() > 0)
      return tagId + ";" + tagId2;
    if (tagId2.length() > 0)
      return tagId2;
    return tagId;

}
/**
 * stores the enum name of the device
 * @param de
 */
public void setDeviceEnum( DeviceEnum de)
{
  setValue( AccountColumnEnum.hwType, de.toString());
}
 
/**
 * set column value with enum. Create column if needed.
 * @param ace
 * @param value
 */
public void setValue( AccountColumnEnum ace, String value)
{
  // A new column takes the value as given; an existing one keeps its key and random flag and only
  // has its text replaced.
  AccountColumn ac = get( ace);
  if (ac == null)
  {
    ac = new AccountColumn( ace, value);
    add(ac);
    return;
  }
  ac.setValue(value);
}

public boolean has( AccountColumnEnum ace)
{
  if (ace == null)
    return false;
  AccountColumn ac = get( ace);
  if ( ac == null)
    return false;
  return ac.hasValue();
}

public String toCommandLine()
{
 StringBuilder sb = new StringBuilder( );
 // Options follow the valuesAccount order and are joined by single spaces, with empty columns
 // skipped.
 for ( AccountColumnEnum ace : AccountColumnEnum.valuesAccount())
 {
   // has calls getValue first, so a RANDOM password is generated here and the following
   // ac.toCommandLine emits that same stored value.
   if (!this.has(ace))
     continue;
   AccountColumn ac = get( ace);
   if (sb.length() > 0)
     sb.append( " ");
   sb.append( ac.toCommandLine());
 }
 return sb.toString();
}

public String toFillDb()
{
  // The base registration adds -updateIfExists true, which toFillDbExt leaves out.
  return "java net.fennetro.model.FillDemoDB -action registerAccount -updateIfExists true " + toCommandLine();
}

public String toCommandLineExt()
{
 StringBuilder sb = new StringBuilder( );
 for ( AccountColumnEnum ace : AccountColumnEnum.valuesAccountExt())
 {
   if (!this.has(ace))
     continue;
   AccountColumn ac = get( ace);
   if (sb.length() > 0)
     sb.append( " ");
   sb.append( ac.toCommandLine());
 }
 return sb.toString();
}

public String toFillDbExt()
{
  return "java net.fennetro.model.FillDemoDB -action registerAccount " + toCommandLineExt();
}


public String toAddBuddyRelationVT350( String buddyLoginName)
{
  // loginNames gets the given buddy and buddyLoginNames gets this row's loginName. The three buddy
  // methods differ only in their permission options, and each returns an empty string for a null
  // or empty buddy.
  if ( buddyLoginName == null || buddyLoginName.length() == 0)
    return "";
  return "java net.fennetro.model.FillDemoDB -action addBuddyRelations -matchingType SIMILAR -loginNames " + buddyLoginName + 
      " -buddyLoginNames " + this.getValue(AccountColumnEnum.loginName) + 
      " -permissionsGiven xsms" +  " -permissionsGot gps:read,alarm:read,xsms:read,status:read,hist:read,cfg:read";
  
}

public String toAddBuddyRelationPhone( String buddyLoginName)
{
  if ( buddyLoginName == null || buddyLoginName.length() == 0)
    return "";
  return "java net.fennetro.model.FillDemoDB -action addBuddyRelations -matchingType SIMILAR -loginNames " + buddyLoginName + 
      " -buddyLoginNames " + this.getValue(AccountColumnEnum.loginName) + 
      " -permissionsGot gps,alarm,xsms,status,hist,cfg -permissionsGiven cfg:read,xsms";
  
}

public String toAddBuddyRelationExport( String buddyLoginName)
{
  if ( buddyLoginName == null || buddyLoginName.length() == 0)
    return "";
  return "java net.fennetro.model.FillDemoDB -action addBuddyRelations -matchingType SIMILAR -loginNames " + buddyLoginName + 
      " -buddyLoginNames " + this.getValue(AccountColumnEnum.loginName) + 
      " -permissionsGot gps:read,hist:read,cfg:read";
  
}

@Override
public String toString()
{
  // Uses the base column set, so printing a row can trigger RANDOM password or imei generation.
  return this.toCommandLine();
}


}
