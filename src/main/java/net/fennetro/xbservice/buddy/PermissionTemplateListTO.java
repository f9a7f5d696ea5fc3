/*
 * Wraps a list of permission templates for XStream XML transfer, with lookup by name. The backing
 * list stays null until a template is added or a list is set. The getter returns a fresh empty
 * list in that case without storing it, so changes made to that returned list are lost. Unlike the
 * buddy list, parsing runs no cleanup step.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("pc")
public class PermissionTemplateListTO implements Serializable {

  private static final long serialVersionUID = 8420288686620069430L;

  @XStreamImplicit
  private List<PermissionTemplateTO> permissionTemplateList;

  public PermissionTemplateListTO() {
  }

  public PermissionTemplateListTO(List<PermissionTemplateTO> permissionTemplateList) {
    this.permissionTemplateList = permissionTemplateList;
  }

  /**
   * When no list is stored, each call returns a new detached empty list, so adding to the result
   * does not change this object. Use addPermissionTemplate instead.
   */
  public List<PermissionTemplateTO> getPermissionTemplateList() {
    return permissionTemplateList == null ? new ArrayList<PermissionTemplateTO>() : permissionTemplateList;
  }

  public void setPermissionTemplateList(List<PermissionTemplateTO> permissionTemplateList) {
    this.permissionTemplateList = permissionTemplateList;
  }

  /**
   * Creates the backing list on first add, so the first template is kept even on an object built
   * with the no-argument constructor.
   */
  public void addPermissionTemplate(PermissionTemplateTO permissionTemplate) {
    if(permissionTemplateList == null) {
      permissionTemplateList = new ArrayList<PermissionTemplateTO>();
    }

    permissionTemplateList.add(permissionTemplate);
  }

  public boolean contains(String name) {
    return getPermissionTemplate(name) != null;
  }

  /**
   * Does a linear scan with an exact name comparison, returns the first match, and returns null
   * when no list exists yet.
   */
  public PermissionTemplateTO getPermissionTemplate(String name) {
    if(permissionTemplateList == null) {
      return null;
    }

    for(PermissionTemplateTO template : permissionTemplateList) {
      if(template.getName().equals(name))
        return template;
    }

    return null;
  }

  ///////////////////////////////////
  //////  XStream related methods
  //////////////////////////////////

  public byte[] toXml() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    toXml(baos, "name");
    return baos.toByteArray();
  }

  /**
   * Sorts the stored list in place before writing. When no list is stored, only the detached empty
   * list is sorted.
   */
  public void toXml(OutputStream outputStream, String sortKey) {

    List<PermissionTemplateTO> permissionTemplates = getPermissionTemplateList();

    PermissionTemplateTO.sort(permissionTemplates, sortKey);

    PermissionTemplateTO.getXStream().toXML(this, outputStream);
  }

  /**
   * Returns the object exactly as XStream built it, with no post-processing.
   */
  public static PermissionTemplateListTO parse(InputStream inputStream) {
    return (PermissionTemplateListTO)  PermissionTemplateTO.getXStream().fromXML(inputStream);
  }

  public static PermissionTemplateListTO parse(byte[] inputBytes) {
    return parse(new ByteArrayInputStream(inputBytes));
  }

  public static PermissionTemplateListTO parse(String inputStr) {
    return (PermissionTemplateListTO)  PermissionTemplateTO.getXStream().fromXML(inputStr);
  }
}
