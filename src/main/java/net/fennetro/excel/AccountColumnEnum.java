/*
 * Lists every column an account row can have, each with a default text and a group number. From
 * these it derives the column sets for the base and extended command lines and the LKW group. The
 * filtered arrays keep declaration order, and AccountColumns emits options in that order.
 */
package net.fennetro.excel;

import net.fennetro.devices.DeviceEnum;

public enum AccountColumnEnum
{
loginName (""),
loginNameExt (""),
aliasName (""),
aliasNameExt (""),
firstName (""),
lastName (""),
password ("secret"),
passwordExt ("secret"),
email ( "support@vendor.example"),
phoneNumber ( "+49"),
attr1 (""),
tagId(""),
tagId2(""),
pgm(""),
permissionTemplate( "GPSvision.Enterprise"),
oemName( "NetwakeVisionKiru"),
language( "de_DE-BW"),
timeZone( "Europe/Berlin"),
endDate ("2030-02-01"),
hwPhoneNumber ("+49"),
imei( ""),
hwType( DeviceEnum.VT350.toString()),
hwInfos( ""),
hwDescription( ""),
hwInventarNr( "", AccountColumnEnum.TABLET),
hwLabel( "", AccountColumnEnum.TABLET),
companyName( ""),
carnumber( "", AccountColumnEnum.LKW),
cartype( "", AccountColumnEnum.LKW),
consolecomment( "", AccountColumnEnum.LKW),
ploughcomment( "", AccountColumnEnum.LKW),
sm( "", AccountColumnEnum.TABLET),
taetigkeit( "", AccountColumnEnum.TABLET);

/**
 * Group numbers kept in type; constants built with the one-argument constructor get ACCOUNT.
 */
public static final int ACCOUNT = 0;
public static final int ACCOUNTEXT = 1;
public static final int LKW = 2;
public static final int TABLET = 3;
private final String defaultValue;

private final int type;


private AccountColumnEnum( String defaultValue)
{
  this.defaultValue = defaultValue;
  this.type = ACCOUNT;
}

private AccountColumnEnum( String defaultValue, int type)
{
  this.defaultValue = defaultValue;
  this.type = type;
}

/**
 * Base account set: drops every LKW column, the Ext variants, taetigkeit, sm and hwDescription,
 * while the TABLET columns hwInventarNr and hwLabel stay in.
 */
public static AccountColumnEnum[] valuesAccount()
{
  java.util.ArrayList<AccountColumnEnum> list = new java.util.ArrayList<AccountColumnEnum>();
  for (AccountColumnEnum ace : values())
  {
    if ( ace.type == LKW)
      continue;
    if ( ace == loginNameExt || ace == passwordExt || ace == aliasNameExt 
        || ace == taetigkeit || ace == sm || ace == hwDescription )
      continue;
    list.add(ace);
  }
  return list.toArray( new AccountColumnEnum[ list.size()]);
}

/**
 * Extended account set: drops the LKW columns, the base loginName, password and aliasName, and
 * imei, hwType, hwInfos and hwPhoneNumber. It keeps the Ext variants, companyName and all TABLET
 * columns.
 */
public static AccountColumnEnum[] valuesAccountExt()
{
  java.util.ArrayList<AccountColumnEnum> list = new java.util.ArrayList<AccountColumnEnum>();
  for (AccountColumnEnum ace : values())
  {
    if ( ace.type == LKW)
      continue;
    if ( ace == loginName || ace == password || ace == imei
        || ace == hwType || ace == hwInfos || ace == hwPhoneNumber || ace == aliasName)
      continue;
    list.add(ace);
  }
  return list.toArray( new AccountColumnEnum[ list.size()]);
}
/**
 * columns of type LKW
 */
public static AccountColumnEnum[] valuesLkw()
{
  java.util.ArrayList<AccountColumnEnum> list = new java.util.ArrayList<AccountColumnEnum>();
  for (AccountColumnEnum ace : values())
  {
    if ( ace.type != LKW)
      continue;
    list.add(ace);
  }
  return list.toArray( new AccountColumnEnum[ list.size()]);
}
public String getDefaultValue()
{
  return defaultValue;
}

}
