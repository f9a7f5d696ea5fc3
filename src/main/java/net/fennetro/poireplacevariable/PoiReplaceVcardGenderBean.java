/*
 * Wraps a contact's gender so that variable paths can reach its title, accusative title and
 * adjective postfix as string beans. A null gender is replaced by an empty one so every getter has
 * a delegate, and decayBean returns null so method lookup stops at this bean.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.util.ContactInfo;

public class PoiReplaceVcardGenderBean extends PoiReplaceBean {

   ContactInfo.Gender delegate;

   public PoiReplaceVcardGenderBean(ContactInfo.Gender delegate) {
      if (delegate == null) {
         this.delegate = new ContactInfo.Gender("");
      } else {
         this.delegate = delegate;
      }
   }

   @Override
   public String asString() {
      return delegate.toString();
   }

   public String getGender() {
      return delegate.getGender();
   }

   public PoiReplaceStringBean getTitleAccusative() {
      return new PoiReplaceStringBean(delegate.getTitleAccusative());
   }

   public PoiReplaceStringBean getTitle() {
      return new PoiReplaceStringBean(delegate.getTitle());
   }

   public PoiReplaceStringBean getAdjectivePostfix() {
      return new PoiReplaceStringBean(delegate.getAdjectivePostfix());
   }

   @Override
   public PoiReplaceBean decayBean() {
      return null;
   }
}
