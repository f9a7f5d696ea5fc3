/*
 * Carries a user's buddy list as an XStream XML transfer object. Its type marks whether the list
 * is a full set, an update or a deletion. The list is created lazily under the object's lock, and
 * getBuddyList returns that live list, so the add, merge and sort operations all change the same
 * instance. Parsing runs a legacy cleanup on every buddy, and serializing first sorts the buddies
 * in place.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.util.FennetroConstants;

/**
 * Short XML element and attribute names keep the payload small. Renaming any alias breaks parsing
 * of XML already produced.
 */
@XStreamAlias("bc")
public class BuddyListTO implements Serializable {

  private static final long serialVersionUID = 8420288686629969430L;

  @XStreamAlias("al") @XStreamAsAttribute
  private String alias;

  @XStreamAlias("t") @XStreamAsAttribute
  private String type;

  @XStreamAlias("ln") @XStreamAsAttribute
  private String loginName;
    
  /**
   * Implicit collection: the buddies appear directly as child elements of the list element, with
   * no wrapper element.
   */
  @XStreamImplicit
  private List<BuddyTO> buddyList;
  
  public static final transient String TYPE_ALL = "all";
  public static final transient String TYPE_UPDATE = "update";
  public static final transient String TYPE_DELETE = "delete";
  public static final transient String TYPE_DEFAULT = TYPE_ALL;

  /**
   * XStream may fill fields without calling this constructor, which is why getType also defaults a
   * null type.
   */
  public BuddyListTO() {
    if(type == null)
      type = TYPE_DEFAULT;
  }

  public BuddyListTO(String loginName) {
    this();
    this.loginName = loginName;
  }

  public BuddyListTO(String loginName, List<BuddyTO> buddyList) {
    this();
    this.loginName = loginName;
    this.buddyList = buddyList;
  }
  
  /**
   * This constructor does not call this(), so a null type stays null until getType replaces it
   * with TYPE_DEFAULT.
   */
  public BuddyListTO(String loginName, String type) {
    this.loginName = loginName;
    this.type = type;
  }

  /**
   * Remove irrelevant information so that delivered information
   * is focused.
   *
   * @param device the device the information is sent to
   */
  public boolean stripDataForDeviceSending(DeviceEnum device, boolean isLegacy) {

    // Visits every buddy, without stopping at the first change, and reports true if any buddy
    // stripped something.
    boolean changed = false;

    for(BuddyTO buddy : getBuddyList()) {
      if(buddy.stripDataForDeviceSending(device)) {
        changed = true;
      }
    }

    return changed;
  }

  public String getLoginName() {
    return loginName == null ? "" : loginName;
  }
  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }
  
  public String getAlias() {
    return alias == null ? "" : alias;
  }
  public void setAlias(String alias) {
    this.alias = alias;
  }
  
  /**
   * Replaces a null type with TYPE_DEFAULT on read, so isAll, isUpdate and isDelete treat an
   * untyped list as a full list.
   */
  public String getType() {
    if(type == null)
      type = TYPE_DEFAULT;
    return type;
  }

  /**
   * @return true if the type of this buddy list is TYPE_ALL
   */
  public boolean isAll() {
    return TYPE_ALL.equals(getType());
  }

  /**
   * @return true if the type of this buddy list is TYPE_UPDATE
   */
  public boolean isUpdate() {
    return TYPE_UPDATE.equals(getType());
  }

  /**
   * @return true if the type of this buddy list is TYPE_DELETE
   */
  public boolean isDelete() {
    return TYPE_DELETE.equals(getType());
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Returns the live backing list, never null, so changes made by callers are changes to this
   * object.
   */
  public List<BuddyTO> getBuddyList() {
    synchronized (this) {
      if(buddyList == null) {
        buddyList = new ArrayList<BuddyTO>();
      }
      return buddyList;
    }
  }
  
  public List<String> getBuddyNames() {
    List<String> val = new ArrayList<String>();
    
    List<BuddyTO> buddyList = getBuddyList();
    for(BuddyTO buddy : buddyList) {
      val.add(buddy.getLoginName());
    }
    
    return val;
  }
  
  /**
   * Joins the login names with commas, optionally with the owner's name first. For example, owner
   * "a" with buddies "b" and "c" gives "a,b,c".
   */
  public String getBuddyNameCsv(boolean loginNameAdded) {
    List<String> names = getBuddyNames();
    if(loginNameAdded)
      names.add(0, loginName);
    
    StringBuilder buddiesStr = new StringBuilder();
    for(String name : names) {
      
      if(buddiesStr.length() > 0)
        buddiesStr.append(",");
      
      buddiesStr.append(name);
    }
    
    return buddiesStr.toString();
  }
  
  /**
   * The TreeSet sorts the names and drops duplicates, unlike getBuddyNames, which keeps list order
   * and repeats.
   */
  public Set<String> getBuddyNameSet() {
    Set<String> val = new TreeSet<String>();
    
    List<BuddyTO> buddyList = getBuddyList();
    for(BuddyTO buddy : buddyList) {
      val.add(buddy.getLoginName());
    }
    
    return val;
  }
  

  public void setBuddyList(List<BuddyTO> buddyList) {
    synchronized (this) {
      this.buddyList = buddyList;
    }
  }
  
  public void addBuddy(BuddyTO buddy) {
    
    if(buddy == null)
      return;

    List<BuddyTO> buddies = getBuddyList();

    buddies.add(buddy);
  }
  
  /**
   * Adds only buddies whose login name is not yet present. Because contains checks the growing
   * list, a name repeated in the incoming list is added only once.
   */
  public void mergeBuddies(BuddyListTO buddyListTo) {
    if(buddyListTo.getBuddyList() == null)
      return;

    List<BuddyTO> buddies = getBuddyList();

    for(BuddyTO buddy : buddyListTo.getBuddyList()) {
      if(!contains(buddy.getLoginName()))
        buddies.add(buddy);
    }
  }

  public boolean contains(String loginName) {
    return getBuddy(loginName) != null;
  }

  /**
   * Does a linear scan with an exact, case-sensitive name comparison and returns the first match.
   */
  @Deprecated
  public BuddyTO getBuddy(String loginName) {

    List<BuddyTO> buddies = getBuddyList();

    for(BuddyTO buddy : buddies) {
      if(buddy.getLoginName().equals(loginName))
        return buddy;
    }

    return null;
  }

  @Override
  public String toString() {
    StringBuilder info = new StringBuilder("loginName=");
    info.append(getLoginName());
    if(getAlias() != null && getAlias().length() > 0)
      info.append(",alias=").append(getAlias());
    if(getType() != null && getType().length() > 0)
      info.append(",type=").append(getType());
    info.append(",buddyListSize=").append(getBuddyList().size());
    return info.toString();
  }

  public int size() {
    return getBuddyList().size();
  }
  
  ///////////////////////////////////
  //////  XStream related methods
  //////////////////////////////////
  
  public byte[] toXml() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    toXml(baos, "alias,loginName");
    return baos.toByteArray();
  }
  
  public String toXmlStr() {
    return FennetroConstants.toUtf8String(toXml());
  }

  /**
   * Sorts the live buddy list in place by the given keys before writing, so the order seen through
   * getBuddyList changes after serializing.
   */
  public void toXml(OutputStream outputStream, String sortKey) {

    List<BuddyTO> buddies = getBuddyList();

    BuddyTO.sort(buddies, sortKey);
    
    BuddyTO.getXStream().toXML(this, outputStream);
  }
  
  /**
   * Every parse path runs cleanupLegacy on each buddy, so callers always receive normalised
   * buddies.
   */
  public static BuddyListTO parse(InputStream inputStream) {
    BuddyListTO to = (BuddyListTO)  BuddyTO.getXStream().fromXML(inputStream);
    
    to.cleanupLegacy();
    
    return to;
  }
  
  public static BuddyListTO parse(byte[] inputBytes) {
    return parse(new ByteArrayInputStream(inputBytes));
  }

  private void cleanupLegacy() {
    List<BuddyTO> buddies = getBuddyList();
    for(BuddyTO buddy : buddies) {
      buddy.cleanupLegacy();
    }
  }
  
  public static BuddyListTO parse(String inputBytes) {
    BuddyListTO to = (BuddyListTO)  BuddyTO.getXStream().fromXML(inputBytes);

    to.cleanupLegacy();
    
    return to;
  }
}
