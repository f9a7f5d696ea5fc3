/*
 * Holds one network entry of an NTRIP source table as nine text fields. parse splits a
 * semicolon-separated line into the fields by position. createRoyalBasePlus fills fixed values
 * around a caller-supplied identifier, and toNtrip joins the fields back in the same order. toMap,
 * toJsonOrgObject and toJsonStr present the same values as keyed data. Every getter returns a
 * default instead of null, and flag methods read the authentication and fee codes without regard
 * to case.
 */
package net.fennetro.ntrip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
NTRIP NET = [networkentry]
[networkentry] = NET;[Identifier];[Operator];[Authentication];[Fee];[WebNet];[WebStr];[WebReg];[misc]CRLF

 */

public class SourceTableNET extends SourceTableBase
{
	/**
	NET;     = "NET" marker
[Identifier] = network name
[Operator]   = network operator
[Authentication] = authentication/encryption connection to operator or NTRIP
[Fee]            = flag which marks fees associated with usage of mountpoints in this network
[WebNet]         = web address with more information about this network
[WebStr]         = web address with information about mountpoints in this network
[WebReg]         = web address with information about mountpoint or network regis-tration
[misc]           = miscellaneous communication
	 */
  private String type;   //NET
  private String identifier;
  private String operator;
  /**
   * Single-letter code read by isAuthNone, isAuthBase64 and isAuthDigest as N, B or D in either
   * case. Any other value makes all three false.
   */
  private String authentication;//B
  /**
   * Only Y or y makes isCharged return true.
   */
  private String fee;         //Y
  private String webNet;
  private String webStr;
  private String webReg;
  private String misc;
	
	/**
	 * Returns null for fewer than nine fields, which includes a null or empty line; extra fields
	 * are ignored. The -1 limit keeps trailing empty fields, so a line ending in ';' still counts
	 * its empty misc.
	 */
	public static SourceTableNET parse(String sentence)
	{
		if (sentence == null)
			sentence = "";
		final String[] arr = sentence.split(";", -1);
		if (arr.length < 9)
			return null;
		final SourceTableNET stn = new SourceTableNET();
		stn.type           = arr[0];
		stn.identifier     = arr[1];
    stn.operator       = arr[2];
    stn.authentication = arr[3];
    stn.fee            = arr[4];
    stn.webNet         = arr[5];
    stn.webStr         = arr[6];
    stn.webReg         = arr[7];
    stn.misc           = arr[8];
		return stn;
	}//parse()
	
	/**
	 * Only the identifier varies, and a null or empty rtkID becomes a fixed placeholder.
	 * Authentication is set to B and fee to Y, so isAuthBase64 and isCharged return true for the
	 * result.
	 */
	public static SourceTableNET createRoyalBasePlus(final String rtkID)
	{
		String r9r = rtkID;
		if ((r9r == null) || (r9r.length() == 0))
			r9r = "wt-r9r-xxxxxx";
		SourceTableNET ret = new SourceTableNET();
		ret.type           = "NET";
		ret.identifier     = r9r;
		ret.operator       = "Rtk-Base.example";
		ret.authentication = "B";
		ret.fee            = "Y";
		ret.webNet         = "http://www.Rtk-Base.example";
		ret.webStr         = "http://www.Rtk-Base.example";
		ret.webReg         = "http://www.Rtk-Base.example/";
		ret.misc           = "http://www.rtk-base.example/";
		return ret;
	}//createRoyalBasePlus()

  /**
   * The field order matches parse, so the line splits back into the same nine positions as long as
   * no field contains ';'.
   */
  public String toNtrip()
  {
    return(new StringBuilder(256))
      .append(getType()          )
      .append(';')
      .append(getIdentifier()    )
      .append(';')
      .append(getOperator()      )
      .append(';')
      .append(getAuthentication())
      .append(';')
      .append(getFee()           )
      .append(';')
      .append(getWebNet()        )
      .append(';')
      .append(getWebStr()        )
      .append(';')
      .append(getWebReg()        )
      .append(';')
      .append(getMisc())
      .toString();
  }//toNtrip()

  /**
   * Keys are the field names and values come from the getters, so no value is null. A new map is
   * built on each call.
   */
  public Map<String, String> toMap()
  {
    Map<String, String> tmap = new HashMap<String, String>();
    tmap.put("type",           getType()          );
    tmap.put("identifier",     getIdentifier()    );
    tmap.put("operator",       getOperator()      );
    tmap.put("authentication", getAuthentication());
    tmap.put("fee",            getFee()           );
    tmap.put("webNet",         getWebNet()        );
    tmap.put("webStr",         getWebStr()        );
    tmap.put("webReg",         getWebReg()        );
    tmap.put("misc",           getMisc()          );
    return tmap;
  }//toMap()

  public JSONObject toJsonOrgObject()
  {
    return new JSONObject(toMap());
  }//toJsonOrgObject()

  /**
   * If indented formatting throws JSONException, the stack trace is printed and the unindented
   * form is returned.
   */
  public String toJsonStr(int indentFactor)
  {
    final JSONObject json = toJsonOrgObject();
    try { return json.toString(indentFactor); } catch (JSONException e) { e.printStackTrace(); }
    return json.toString();
  }//toJsonStr()

  /**
   * Falls back to "NET" when no type was set, so an object built without parse or the factory
   * still renders as a network line.
   */
  public String getType()
  {
    return (type == null)? "NET":type;
  }//getType()

  public String getOperator()
  {
    return (operator == null)? "":operator;
  }//getOperator()

  public String getIdentifier()
  {
    return (identifier == null)? "":identifier;
  }//getIdentifier()

  public String getWebNet()
  {
    return (webNet == null)? "":webNet;
  }//getWebNet()

  public String getWebStr()
  {
    return (webStr == null)? "":webStr;
  }//getWebStr()

  public String getWebReg()
  {
    return (webReg == null)? "":webReg;
  }//getWebReg()

	public String getAuthentication()
	{
		return (authentication == null)? "":authentication;
	}
	/**
	 * Matches the authentication code against N without regard to case; an empty or null code
	 * gives false.
	 */
	public boolean isAuthNone()
	{
		return "N".equalsIgnoreCase(getAuthentication());
	}//isAuthNone()
	public boolean isAuthBase64()
	{
		return "B".equalsIgnoreCase(getAuthentication());
	}//isAuthBase64()

	public boolean isAuthDigest()
	{
		return "D".equalsIgnoreCase(getAuthentication());
	}//isAuthDigest()

	public String getFee()
	{
		return (fee == null)? "":fee;
	}//getFee()
	
	public boolean isCharged()
	{
		return "Y".equalsIgnoreCase(getFee());
	}//isCharged()

	public String getMisc()
  {
    return (misc == null)? "":misc;
  }//getMisc()

	@Override
	public String toString()
	{
		return toNtrip();
	}//toString()

}//class SourceTableNET
