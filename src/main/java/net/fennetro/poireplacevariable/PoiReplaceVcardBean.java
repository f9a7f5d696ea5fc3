/*
 * Exposes the contact data read from a BlobInfo as replace beans. Named fields come through
 * get(String), which reflectionCall also uses for unknown names without arguments, and 'gender'
 * gives a PoiReplaceVcardGenderBean. Without a BlobInfo, every field and the bean's own text are
 * empty strings.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.util.BlobInfo;
import net.fennetro.util.ContactInfo;

public class PoiReplaceVcardBean extends PoiReplaceBean {

   private I_FennetroResolver resolver;

   private ContactInfo contactInfo;

   public PoiReplaceVcardBean(I_FennetroResolver resolver, BlobInfo blobInfo) {
      super.fillBlobInfoData(resolver, blobInfo);
      this.contactInfo = blobInfo != null?new ContactInfo(blobInfo):null;
      this.resolver = resolver;
   }
   
   public PoiReplaceBean get(String field) {
      if (contactInfo == null) {
         return new PoiReplaceStringBean("", resolver);
      }
      if ("gender".equals(field)) {
         return new PoiReplaceVcardGenderBean(contactInfo.getGender());
      }
      String fieldValue = contactInfo.get(field);
      if (fieldValue == null) {
         fieldValue = "";
      }
      return new PoiReplaceStringBean(fieldValue, resolver);
   }
   
   @Override
   public String asString() {
      if (contactInfo == null) {
         return "";
      }
      return contactInfo.getHumanReadable();
   }
}
