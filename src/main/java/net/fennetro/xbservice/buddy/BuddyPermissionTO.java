/*
 * Describes one named permission and the CRUD operations it allows, stored as a single string such
 * as "create|read". An empty or null crud string means every operation is allowed. The class
 * converts to and from a simple colon and comma script form and is written to XML through XStream
 * aliases.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zenviVex.util.XmlBuffer;

/**
 * BuddyPermissionTO enriches a buddy by permissions,
 * so the operations, the buddy is allowed to do, can be specified
 */
@XStreamAlias("pe")
public class BuddyPermissionTO implements Serializable {

  private static final long serialVersionUID = 2000922473819716936L;

  @XStreamAlias("n") @XStreamAsAttribute
  private String name;

  @XStreamAlias("crud") @XStreamAsAttribute
  private String crud;

  @XStreamAlias("d") @XStreamAsAttribute
  private String description;

  public static final transient String PERMISSION_IGNORE = "__ignore__";
  public static final transient String TYPE_ATOMIC = "atomic";

  public BuddyPermissionTO(String name) {
    this(name, null, name);
  }

  public BuddyPermissionTO(String name, String crud, String description) {
    this.name = name;
    this.crud = crud;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Checks if an operation is allowed
   * @param op Operation to check for. Exemplary: "create", "read", "update",
   *           "delete", "*"
   * @return true if the operation is allowed
   */
  public boolean hasCrud(String op) {

    // A permission without a name grants nothing. This check comes before the crud check, so it
    // also overrides an empty crud.
    if(getName() == null) {
      return false;
    }

    // Empty crud or CRUD_ALL allows every op. A specific crud rejects an empty or wildcard op, and
    // otherwise matches by substring. For example, crud "create|read" with op "read" gives true,
    // and with op "delete" gives false.
    if(crud == null || crud.length() == 0 ||
       crud.equals(PermissionTemplateTO.CRUD_ALL)) {
      return true;
    }

    if(op == null || op.length() == 0 ||
       op.equals(PermissionTemplateTO.CRUD_ALL)) {
      return false;
    }

    return crud.contains(op);
  }

  /**
   * @return true if permission for create is ok
   */
  public boolean hasCreatePermission() {
    // These four checks ignore the name and CRUD_ALL and look only for an empty crud or the
    // literal operation word.
    return (crud == null || crud.length() == 0 || crud.contains("create"));
  }

  /**
   * @return true if permission for read is ok
   */
  public boolean hasReadPermission() {
    return (crud == null || crud.length() == 0 || crud.contains("read"));
  }

  /**
   * @return true if permission for update is ok
   */
  public boolean hasUpdatePermission() {
    return (crud == null || crud.length() == 0 || crud.contains("update"));
  }

  /**
   * @return true if permission for delete is ok
   */
  public boolean hasDeletePermission() {
    return (crud == null || crud.length() == 0 || crud.contains("delete"));
  }

  /**
   * @return the crud
   */
  public String getCrud() {
    return crud;
  }

  public boolean hasCrud() {
    return crud != null && crud.length() > 0;
  }

  /**
   * @param crud the crud to set
   */
  public void setCrud(String crud) {
    this.crud = crud;
  }

  /**
   * Appends an operation with a "|" separator, skipping empty input and text already contained.
   * For example, "read" plus "update" gives "read|update", and adding "read" again changes
   * nothing.
   */
  public void addCrud(String crud) {
    if(crud == null || crud.length() == 0) {
      return;
    }

    if(this.crud == null || this.crud.length() == 0) {
      this.crud = crud;
      return;
    }

    if(this.crud.contains(crud)) {
      return;
    }

    // Avoids a doubled separator when either side already supplies the "|".
    if(this.crud.endsWith("|") || crud.startsWith("|")) {
      this.crud += crud;
      return;
    }

    this.crud += "|" + crud;
  }

  public boolean isGranted() {
    return true;
  }

  public String toCsv() {
    XmlBuffer buf = new XmlBuffer(128);
    buf.append("n=").append(getName());
    buf.append(",crud=").append(getCrud());
    buf.append(",d=").appendCsvEscaped(getDescription(), ',');
    return buf.toString();
  }

  /**
   * Parses comma-separated "name:crud:description" items, where crud and description are optional.
   * For example, "a,b:read|update:Bee" gives permission a with empty crud and b with crud
   * "read|update". Empty input returns null, not an empty list. Items that split into nothing are
   * skipped.
   */
  public static List<BuddyPermissionTO> parseScriptCsv(String csv) {
    List<BuddyPermissionTO> permissions = new ArrayList<BuddyPermissionTO>();
    if(csv == null || csv.length() == 0) {
      return null;
    }
    String[] items = csv.split(",");
    for(String item : items) {
      String[] elements = item.split(":");
      // A bare name goes through the one-argument constructor, so it gets a null crud and uses the
      // name as its description.
      if(elements.length == 1) {
        permissions.add(new BuddyPermissionTO(elements[0]));
      }
      else if(elements.length >= 2) {
        String name = elements[0];
        String crud = elements[1];
        String desc = elements.length > 2 ? elements[2] : "";
        permissions.add(new BuddyPermissionTO(name, crud, desc));
      }
    }
    return permissions;
  }

  @Override
  public String toString() {
    if(hasCrud()) {
      return getName() + ":" + getCrud();
    }

    return getName();
  }
}
