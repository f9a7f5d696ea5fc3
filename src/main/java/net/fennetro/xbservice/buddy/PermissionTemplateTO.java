/*
 * Holds one permission entry that is written to and read from XML as a "pe" element through one
 * shared XStream, with name, type, description and crud as attributes n, t, d and crud. The
 * permission text, the localized description and its id are transient, so XStream leaves them out
 * of the XML and Java serialization skips them too. The crud string lists operation names joined
 * by "|", and a null or empty crud grants every operation. toCsv and toString give the non-empty
 * fields as CSV, and lists are ordered by name.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.Annotations;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennetro.util.CsvBuffer;

/**
 *
 * SERIALIZABLE
 */
@XStreamAlias("pe")
public class PermissionTemplateTO implements Serializable {

	   private static final long serialVersionUID = 2000922473819716937L;

	   /**
	    * Built once when the class loads and then used by every toXml and parse call, so any
	    * change to its setup affects both directions.
	    */
	   private static XStream xstream;

	   static {
	      xstream = new XStream();
	      xstream = new XStream();
	      // Unknown elements in the input are skipped rather than making parse fail.
	      xstream.ignoreUnknownElements();

	      // The aliases of the list type are registered on the same instance, so this XStream also
	      // handles that type's annotated names.
	      Annotations.configureAliases(xstream, PermissionTemplateListTO.class);
	      Annotations.configureAliases(xstream, PermissionTemplateTO.class);

	      // fromXML only creates types whose class names match these regular expressions, plus the
	      // types XStream itself allows.
	      xstream.allowTypesByRegExp(new String[] { "net.fennetro.*",
	            "org.zenviVex.*" });
	   }

	   public final transient static String NAME_STATUS = "status";
	   public final transient static String NAME_HIST = "hist";
	   public final transient static String NAME_XSMS = "xsms";
	   public final transient static String NAME_ALARM = "alarm";
	   public final transient static String NAME_CFG = "cfg";
	   public final transient static String NAME_GPS = "gps";

	   /**
	    * This value contains both "create" and "update", so hasCreatePermission and
	    * hasUpdatePermission are both true for it and the read and delete checks are false.
	    */
	   public final transient static String CRUD_CREATE_UPDATE = "create|update";

	   public final transient static String CRUD_SEPARATOR = "|";
	   public final transient static String CRUD_CREATE = "create";
	   public final transient static String CRUD_UPDATE = "update";
	   public final transient static String CRUD_DELETE = "delete";
	   public final transient static String CRUD_READ = "read";

	   /**
	    * If you skip the crud field in your XML you have full permission over this
	    * tuple.
	    */
	   public final transient static String CRUD_ALL = null;

	   public final transient static String TYPE_ATOMIC = "atomic";

	   /**
	    * Written as attribute "n". It is also the sort key used by compareTo.
	    */
	   @XStreamAlias("n")
	   @XStreamAsAttribute
	   private String name;

	   @XStreamAlias("t")
	   @XStreamAsAttribute
	   private String type;

	   /**
	    * Transient, so it never reaches the XML and stays null on an object built by parse, which
	    * makes hasPermission false there.
	    */
	   private transient String permission;

	   @XStreamAlias("d")
	   @XStreamAsAttribute
	   private String description;

	   @XStreamAlias("crud")
	   @XStreamAsAttribute
	   private String crud;
	   
	   private transient String localizedDescription;

	   /**
	    * Transient, so it is lost on serialization. The six-argument constructor and the setter
	    * are the only writers.
	    */
	   private transient int localizedDescriptionId;

	   public PermissionTemplateTO(String name, String type, String permission,
	         String description, String crud) {
	      this.name = name;
	      this.type = type;
	      this.permission = permission;
	      this.description = description;
	      this.crud = crud;
	   }
	   
	   public PermissionTemplateTO(String name, String type, String permission,
		         String description, String crud, int localizedDescriptionId) {
		   this(name, type, permission, description, crud);
		   this.setLocalizedDescriptionId(localizedDescriptionId);
		}

	   /**
	    * The name is always appended, even when it is null. The other fields are added only when
	    * non-empty. For example, name "gps" with crud "read" and nothing else set gives just the
	    * name and crud pairs.
	    */
	   public String toCsv() {
	      CsvBuffer cb = new CsvBuffer(56);
	      cb.append("name", name);
	      if (this.hasType())
	      cb.append("type", type);
	      if (this.hasPermission())
	      cb.append("permission", permission);
	      if (this.hasCrud())
	      cb.append("crud", crud);
	      if (this.hasDescription())
	      cb.append("description", description);
	      return cb.toString();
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

	   public boolean hasDescription() {
	      return description!=null && description.length()>0;
	   }
	   
	   public void setDescription(String description) {
	      this.description = description;
	   }

	   public String getType() {
	      return type;
	   }

	   public boolean hasType() {
	   	  return type != null && type.length()>0;
	   }
	   
	   public void setType(String type) {
	      this.type = type;
	   }

	   public String getPermission() {
	      return permission;
	   }

	   public boolean hasPermission() {
		   return permission!=null && permission.length()>0;
	   }
	   
	   public void setPermission(String permission) {
	      this.permission = permission;
	   }

	   /**
	    * These checks search for a substring in crud. For crud "create|update", create and update
	    * are true and read and delete are false. An empty crud makes all four true.
	    */
	   public boolean hasCreatePermission() {
		   return crud==null || crud.length()==0 || crud.contains(CRUD_CREATE);
	   }
	   
	   public boolean hasReadPermission() {
		   return crud==null || crud.length()==0 || crud.contains(CRUD_READ);
	   }

	   public boolean hasUpdatePermission() {
		   return crud==null || crud.length()==0 || crud.contains(CRUD_UPDATE);
	   }
	   
	   public boolean hasDeletePermission() {
		   return crud==null || crud.length()==0 || crud.contains(CRUD_DELETE);
	   }
	   
	   public String getCrud() {
	      return crud;
	   }

	   public boolean hasCrud() {
		   return crud!=null && crud.length()>0;
	   }
	   
	   public void setCrud(String crud) {
	      this.crud = crud;
	   }
	   
	   /**
	    * A null or empty argument changes nothing, and text that crud already contains is not
	    * added again. For example, crud "read" plus "delete" gives "read|delete". If either side
	    * already has the "|" at the join, no second separator is added.
	    */
	   public void addCrud(String crud) {
	      if (crud==null || crud.length()==0)
	    	  return;
	      if (this.crud==null || this.crud.length()==0)
	    	  this.crud = crud;
	      else if (!this.crud.contains(crud))
	      {
	    	  if (this.crud.endsWith(CRUD_SEPARATOR) || crud.startsWith(CRUD_SEPARATOR))
	    		  this.crud += crud;
	    	  else
	    		  this.crud += (CRUD_SEPARATOR + crud);
	      }
	   }

	   public static XStream getXStream() {
	      return xstream;
	   }

	   public String toXml() {
	      return getXStream().toXML(this);
	   }

	   /**
	    * The cast throws ClassCastException when the XML's root element maps to some other type,
	    * such as the list type.
	    */
	   public static PermissionTemplateTO parse(String xml) {
	      return (PermissionTemplateTO) getXStream().fromXML(xml);
	   }

	   /**
	    * A null list or a null field makes this do nothing. Otherwise the list is sorted in place
	    * by name.
	    */
	   public static void sort(List<PermissionTemplateTO> pts, final String sorterField) {
			if (pts == null || sorterField == null)
				return;
			Collections.sort(pts, new Comparator<PermissionTemplateTO>() {
				public int compare(PermissionTemplateTO ito1, PermissionTemplateTO ito2) {
					return ito1.compareTo(ito2, sorterField);
				}
			});
		}

	   /**
	    * An argument that is not a PermissionTemplateTO throws ClassCastException.
	    */
	   public int compareTo(Object o) {
	      return compareTo((PermissionTemplateTO) o, "");
	   }

	   /**
	    * Orders by name in natural String order. A null name on either side throws
	    * NullPointerException.
	    */
	   public int compareTo(PermissionTemplateTO o, String sorterField) {
	      return getName().compareTo(o.getName());
	   }

	   @Override
	   public String toString() {
	      return toCsv();
	   }

	   /**
	    * Falls back to the plain description when no localized text is set or it is empty.
	    */
	   public String getLocalizedDescription() {
	     if (!hasLocalizedDescription())
		 return getDescription();
	     return localizedDescription;
	   }

	   public boolean hasLocalizedDescription() {
		   return localizedDescription!=null && localizedDescription.length()>0;
	   }

	   public void setLocalizedDescription(String localizedDescription) {
	      this.localizedDescription = localizedDescription;
	   }
	   
	   public int getLocalizedDescriptionId() {
	      return this.localizedDescriptionId;
	   }

	   public void setLocalizedDescriptionId(int localizedDescriptionId) {
	      this.localizedDescriptionId = localizedDescriptionId;
	   }
	}
