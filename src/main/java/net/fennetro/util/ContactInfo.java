/*
 * Wraps one parsed vCard and converts it to and from a flat string-keyed map, which the other
 * methods share. Constructors parse vCard text, or a blob's text, into an ezvcard object and leave
 * a non-null card whenever they return. toMap flattens the card into keys such as family, given,
 * org and tel, plus typed variants such as tel-fax or street-home, and stores gender as a Gender
 * helper object. Readers such as get, getRelaxed, isFilled, replaceVariable, toString and
 * toGpsData rebuild that map from the card on every call. mergeFromMap writes map values back into
 * the card, and the to* methods serialize it as vCard text, jCard, xCard or a blob.
 */
package net.fennetro.util;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

/**
 * Contact info wrapper to serialize the vcard object
 */
public class ContactInfo {
   /**
    * Used as the logger name below.
    */
   public static final transient String CLAZZNAME = "ContactInfo";
   private static Logger log = LoggerFactory.getLogger(CLAZZNAME);
   /**
    * Map key under which toMap stores a Gender object rather than a string; replaceVariable and
    * getRelaxed also treat the gender. prefix specially.
    */
   public static final String KEY_GENDER = "gender";
   /**
    * Never null once a constructor returns: both constructors fall back to an empty VCard when
    * nothing can be parsed.
    */
   private VCard vcard;
   /**
    * Set only by the BlobInfo constructor when the blob holds no text; toGpsData then copies its
    * guid into the result.
    */
   private BlobInfo blobInfoFallback;

   /**
    * Create a string such as "${given} ${family}, ${org}" with the given
    * information. gender -> gender.title etc.
    */
   public String replaceVariable(String infoStr) {
      // The map is built once per call and captured by the callback, so every placeholder in one
      // template reads the same snapshot of the card.
      final Map<String, Object> map = toMap();
      ReplaceVariable replaceVariable = new ReplaceVariable();
      replaceVariable.setAllowRecursive(true);
      replaceVariable.setMaxNest(4);
      replaceVariable.setThrowException(false);
      // The callback resolves each placeholder key. A plain key is looked up directly. A dotted
      // key containing gender. is answered by the Gender helper from its last segment, so
      // gender.title gives Herr for code M. Any other dotted key falls back to its last segment,
      // so x.org resolves like org. Missing values become empty strings, never null.
      String str = replaceVariable.replace(infoStr, new I_ReplaceVariable() {
         @Override
         public String get(String key) {
            Object obj = map.get(key);
            if (key.contains(".")) {
               String subKey = key.substring(key.lastIndexOf('.')+1);
               if (key.contains(KEY_GENDER+".")) {
                  // When no gender is set, obj keeps the lookup of the full dotted key, which is
                  // never a map key, so the placeholder becomes empty.
                  Object gender = map.get(KEY_GENDER); 
                  if (gender != null) {
                      obj = ((Gender) gender).get(subKey);
                  }
               }
               else {
                  obj = map.get(subKey);
               }
            }
            return obj == null ? "" : obj.toString();
         }
      });
      // Removes a separator left by an empty trailing placeholder: with no org, ${given}
      // ${family}, ${org} first yields "Given Family, " and is cut to "Given Family". Only one
      // trailing comma-space is removed.
      if (str != null && str.endsWith(", ")) {
         str = str.substring(0, str.length()-", ".length());
      }
      return str;
   }

   /**
    * Wraps the vCard gender code and derives German salutation parts from it; only the exact
    * uppercase codes M and F are recognised, and any other code yields empty strings.
    */
   public static final class Gender {
      private String gender;

      public Gender(String g) {
         // Null is stored as an empty string, so toString and the getters never return null.
         gender = (g == null) ? "" : g;
      }

      @Override
      public String toString() {
         return gender;
      }

      public String getGender() {
         return gender;
      }

      /**
       * Accusative salutation: Herrn for M, Frau for F, empty otherwise.
       */
      public String getTitleAccusative() {
         if ("M".equals(gender)) {
            return "Herrn";
         }
         if ("F".equals(gender)) {
            return "Frau";
         }
         return "";
      }

      public String getTitle() {
         if ("M".equals(gender)) {
            return "Herr";
         }
         if ("F".equals(gender)) {
            return "Frau";
         }
         return "";
      }

      /**
       * Ending that makes an adjective agree with the gender: er for M, e for F, nothing
       * otherwise.
       */
      public String getAdjectivePostfix() {
         if ("M".equals(gender)) {
            return "er";
         }
         if ("F".equals(gender)) {
            return "e";
         }
         return "";
      }

      /**
       * Resolves the last segment of a gender.x key for replaceVariable and getRelaxed; it is
       * private but reachable from the enclosing class. Unknown names return an empty string
       * rather than null.
       */
      private String get(String key) {
         switch (key) {
            case "gender":
               return gender;
            case "adjectivePostfix":
               return getAdjectivePostfix();
            case "titleAccusative":
               return getTitleAccusative();
            case "title":
               return getTitle();
         }
         return "";
      }
   }
   
   /**
    * Get the gender object
    * 
    * <pre>
    * String str = "${gender.title} ${given} ${lastname}";
    * str = str.replace("${gender.title}", contactInfo.getGender().getTitle()); // Herr
    * str = str.replace("${gender.adjectivePostfix}", contactInfo.getGender().getAdjectivePostfix()); // er
    * str = str.replace("${gender.titleAccusative}", contactInfo.getGender().getTitleAccusative()); // Herrn
    * </pre>
    * 
    * @return the gender of the contact or null if none is set
    */
   public Gender getGender() {
      // Rebuilds the whole map to read one entry; toMap stores only Gender instances under this
      // key, so the cast holds.
      Object gender = toMap().get(KEY_GENDER);
      if (gender == null) {
         return null;
      }
      
      return (Gender)gender;
   }
   
   /**
    * Parse the given vcard string
    */
   public ContactInfo(String vcard) {
      // Null or empty text gives a blank card without a parse attempt.
      if (vcard == null || vcard.length() == 0) {
         this.vcard = new VCard();
         return;
      }
      // first() yields null when the text contains no card, which the check below turns into a
      // blank card.
      this.vcard = Ezvcard.parse(vcard).first();
      if (this.vcard == null) {
         // This should probably not happen as an invalid argument was given
         this.vcard = new VCard();
      }
   }

   /**
    * Parse the vcard contained in the given blob
    */
   public ContactInfo(BlobInfo bi) {
      // A missing blob fails at once, unlike an empty blob, which is accepted below.
      if (bi == null)
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing BlobInfo for ContactInfo ctor");
      String vcard = bi.getBlobAsString();
      if (vcard != null && vcard.length() > 0) {
         this.vcard = Ezvcard.parse(vcard).first();
         if (this.vcard == null) {
            this.vcard = new VCard();
         }
      }
      else {
         // The empty blob is kept so toGpsData can still pass on its guid even though the card
         // stays blank.
         this.blobInfoFallback = bi;
         this.vcard = new VCard();
      }
   }

   /**
    * Access the parsed info, read only!
    * @param defaultValue Default if key does not exist or is empty
    */
   public String getRelaxed(String key, String defaultValue) {
      // Resolves dotted keys much as replaceVariable does but with a default; for example x.family
      // returns get("family", defaultValue).
      if (key == null)
         return defaultValue;
      if (!key.contains(".")) {
         return get(key, defaultValue);
      }
      final Map<String, Object> map = toMap();
      String subKey = key.substring(key.lastIndexOf('.')+1);
      // With a gender set, gender.title returns the Gender value, which may be empty and ignores
      // defaultValue. Without a gender the code falls through to the last segment as a card key,
      // so gender.title then returns the card's title or the default.
      if (key.contains(KEY_GENDER+".")) {
         Object gender = map.get(KEY_GENDER); 
         if (gender != null) {
            return ((Gender) gender).get(subKey);
         }
      }
      return get(subKey, defaultValue);
   }
   
   /**
    * Access the parsed info, read only!
    */
   public Map<String, Object> toMap() {
      // A fresh HashMap on each call; the false flag leaves keys the card lacks absent instead of
      // filling them with empty strings.
      Map<String, Object> map = new HashMap<String, Object>();
      toMap(map, false);
      return map;
   }

   /**
    * Access the parsed info, read only!
    */
   public void toMap(Map<String, Object> map) {
      // Fills the caller's map without clearing it, so entries under keys the card does not set
      // remain.
      toMap(map, false);
   }

   /**
    * Modify the vcard object
    */
   public void mergeFromMap(Map<String, String> map) {

      // Ensures a structured name exists so the name setters below never meet null.
      if (this.vcard.getStructuredName() == null)
         this.vcard.setStructuredName(new StructuredName());
      if (map.containsKey("family")) {
         String str = map.get("family");
         this.vcard.getStructuredName().setFamily(str);
      }
      if (map.containsKey("given")) {
         String str = map.get("given");
         this.vcard.getStructuredName().setGiven(str);
      }
      if (map.containsKey("language")) {
         String str = map.get("language");
         this.vcard.getStructuredName().setLanguage(str);
      }
      if (map.containsKey("title")) {
         String str = map.get("title");
         // Replaces all titles with this single one; toMap reads back only the first title.
         vcard.getTitles().clear();
         this.vcard.addTitle(str);
      }
      if (map.containsKey("gender")) {
         String gender = map.get("gender").toString();
         this.vcard.setGender(new ezvcard.property.Gender(gender));
      }
      if (map.containsKey("bday")) {
         String isoDate = map.get("bday");
         // The birthday is replaced by the date IsoDateParser reads from the string.
         Date date = IsoDateParser.parse(isoDate);
         this.vcard.setBirthday(new Birthday(date));
      }
      if (map.containsKey("nickname")) {
         String str = map.get("nickname");
         this.vcard.setNickname(str);
      }
      // When org and department are both given, setOrganization makes a one-value organization and
      // department becomes its second value, index 1, which toMap reads back as department.
      // Department alone is appended after any existing organization values.
      if (map.containsKey("org")) {
         String str = map.get("org");
         this.vcard.setOrganization(str);
      }
      if (map.containsKey("department")) {
         String str = map.get("department");
         if (this.vcard.getOrganization() == null) {
            this.vcard.setOrganization(new Organization());
         }
         this.vcard.getOrganization().getValues().add(str);
      }
      // email replaces every existing address with one untyped address; typed email-x entries are
      // added afterwards in the loop.
      if (map.containsKey("email")) {
         String str = map.get("email");
         this.vcard.getEmails().clear();
         this.vcard.getEmails().add(new Email(str));
      }
      // All telephone numbers are removed on every call, even when the map has no tel, fax or
      // tel-x key, so numbers remain only if the map supplies them again.
      this.vcard.getTelephoneNumbers().clear();
      if (map.containsKey("tel")) {
         String str = map.get("tel");
         // tel is added untyped and fax with the FAX type, in that order; toMap reads the first
         // number as tel and the second or the FAX-typed one as fax, so with both keys present
         // they read back under the same keys.
         this.vcard.addTelephoneNumber(str);
      }
      if (map.containsKey("fax")) {
         String str = map.get("fax");
         this.vcard.addTelephoneNumber(str, TelephoneType.FAX);
      }
      if (map.containsKey("url")) {
         String str = map.get("url");
         // Replaces all URLs with this one.
         vcard.getUrls().clear();
         this.vcard.addUrl(str);
      }

      if (map.containsKey("fn")) {
         String str = map.get("fn");
         this.vcard.setFormattedName(str);
      }
      
      // Addresses are rebuilt from scratch: all existing ones are dropped, and an untyped address
      // from the plain keys is added first even when none of those keys exist, so toMap reads it
      // as the main address.
      Map<String, Address> addrMap = new HashMap<String, Address>();
      Address ezvcardAddr = new Address();
      vcard.getAddresses().clear();
      if (map.containsKey("street")) {
         String str = map.get("street");
         ezvcardAddr.setStreetAddress(str);
      }
      if (map.containsKey("extendedAddress")) {
         ezvcardAddr.setExtendedAddress(map.get("extendedAddress"));
      }
      
      if (map.containsKey("postalCode")) {
         String str = map.get("postalCode");
         ezvcardAddr.setPostalCode(str);
      }
      if (map.containsKey("locality")) {
         String str = map.get("locality");
         ezvcardAddr.setLocality(str);
      }
      if (map.containsKey("region")) {
         String str = map.get("region");
         ezvcardAddr.setRegion(str);
      }
      if (map.containsKey("country")) {
         String str = map.get("country");
         ezvcardAddr.setCountry(str);
      }
      vcard.addAddress(ezvcardAddr);

      // Typed entries such as "email-work" or "street-home"
      for (Map.Entry<String, String> entry : map.entrySet()) {
         if (!entry.getKey().contains("-")) {
            continue;
         }
         // type is everything after the first hyphen, e.g. street-home gives home and tel-work
         // gives work; keys with other prefixes are ignored.
         String type = entry.getKey().substring((entry.getKey().indexOf("-")+1));
         if (entry.getKey().startsWith("email-")) {
            // Unknown type names are logged and the entry is skipped instead of failing the merge.
            if (EmailType.find(type) == null) {
               log.error("Unable to find email type " + type);
               continue;
            }
            this.vcard.addEmail(entry.getValue(), EmailType.find(type));
         }
         else if (entry.getKey().startsWith("tel-")) {
            if (TelephoneType.find(type) == null) {
               log.error("Unable to find telephone type " + type);
               continue;
            }
            this.vcard.addTelephoneNumber(entry.getValue(), TelephoneType.find(type));
         }
         else if (entry.getKey().startsWith("street-")) {
            // Parts with the same type suffix collect into one Address in addrMap, so street-home
            // and locality-home end up on one home address whatever the map's iteration order.
            if (!addrMap.containsKey(type)) {
               addrMap.put(type, new Address());
            }
            addrMap.get(type).setStreetAddress(entry.getValue());
         }
         else if (entry.getKey().startsWith("postalCode-")) {
            if (!addrMap.containsKey(type)) {
               addrMap.put(type, new Address());
            }
            addrMap.get(type).setPostalCode(entry.getValue());
         }
         else if (entry.getKey().startsWith("locality-")) {
            if (!addrMap.containsKey(type)) {
               addrMap.put(type, new Address());
            }
            addrMap.get(type).setLocality(entry.getValue());
         }
         else if (entry.getKey().startsWith("region-")) {
            if (!addrMap.containsKey(type)) {
               addrMap.put(type, new Address());
            }
            addrMap.get(type).setRegion(entry.getValue());
         }
         else if (entry.getKey().startsWith("country-")) {
            if (!addrMap.containsKey(type)) {
               addrMap.put(type, new Address());
            }
            addrMap.get(type).setCountry(entry.getValue());
         }
      }

      // Each typed address gets its type attached and is appended after the untyped one; a failure
      // is logged and drops only that address.
      for (Map.Entry<String, Address> addr : addrMap.entrySet()) {
         try {
            String type = addr.getKey();
            addr.getValue().getTypes().add(AddressType.find(type));
            vcard.addAddress(addr.getValue());
         }
         catch (Throwable t) {
            log.error("Unable to add address type " + addr.getKey());
            t.printStackTrace();
         }
      }
      
      // These identifiers are stored as extended properties; toMap finds them by a
      // case-insensitive substring of the property name, so each name set here must contain ustid,
      // iban or bic.
      if (map.containsKey("ustId")) {
         String str = map.get("ustId");
         this.vcard.setExtendedProperty("X-KADDRESSBOOK-ustId", str);
      }
      if (map.containsKey("iban")) {
         String str = map.get("iban");
         this.vcard.setExtendedProperty("X-KADDRESSBOOK-iban", str);
      }
      if (map.containsKey("bic")) {
         String str = map.get("bic");
         this.vcard.setExtendedProperty("X-KADDRESSBOOK-bic", str);
      }
   }

   
   
   /**
    * Access the parsed info, read only!
    * @param map
    * @param includeSubElements If true, missing standard keys are filled with empty values
    */
   public void toMap(Map<String, Object> map, boolean includeSubElements) {
      
      // A null map is ignored rather than rejected.
      if (map == null) {
         return; // Nothing to fill
      }
      
      if (this.vcard == null && this.blobInfoFallback != null) {
         map.put("n", this.blobInfoFallback.getLabel());
         return;
      }
      
      if (this.vcard != null) {
         // Every string value is trimmed before it is stored.
         if (this.vcard.getStructuredName() != null) {
            if (this.vcard.getStructuredName().getFamily() != null)
               map.put("family", this.vcard.getStructuredName().getFamily().trim());
            if (this.vcard.getStructuredName().getGiven() != null)
               map.put("given", this.vcard.getStructuredName().getGiven().trim());
            if (this.vcard.getStructuredName().getLanguage() != null)
               map.put("language", this.vcard.getStructuredName().getLanguage().trim());
         }
         // A card-level language, when present, overwrites the language taken from the structured
         // name.
         if (this.vcard.getLanguages().size() > 0) {
            map.put("language", this.vcard.getLanguages().get(0).getValue().trim());
         }
         if (this.vcard.getTitles().size() > 0) {
            map.put("title", this.vcard.getTitles().get(0).getValue().trim());
         }
         if (this.vcard.getGender() != null) {
            // A gender property without a code still yields a Gender, holding an empty string.
            String gender = (this.vcard.getGender().getGender() != null) ? this.vcard.getGender()
                  .getGender().toString().trim() : ""; // "M", "F"
            map.put("gender", new Gender(gender));
         }
         if (this.vcard.getBirthday() != null) {
            map.put("bday", IsoDateParser.getLocalIsoDateStr(this.vcard.getBirthday().getDate().getTime(), null));
         }
         if (this.vcard.getNickname() != null && this.vcard.getNickname().getValues().size() > 0) {
            map.put("nickname", this.vcard.getNickname().getValues().get(0).trim());
         }
         // Organization values are positional: the first is read as org and the second as
         // department, which matches how mergeFromMap appends department.
         if (this.vcard.getOrganization() != null && this.vcard.getOrganization().getValues().size() > 0) {
            map.put("org", this.vcard.getOrganization().getValues().get(0).trim());
         }
         if (this.vcard.getOrganization() != null && this.vcard.getOrganization().getValues().size() > 1) {
            map.put("department", this.vcard.getOrganization().getValues().get(1).trim());
         }
         // The first email becomes email; each email is also stored under email-<type> from its
         // first type in lower case, or email-default when untyped, so a later address of the same
         // type overwrites an earlier one.
         if (this.vcard.getEmails().size() > 0) {
            map.put("email", this.vcard.getEmails().get(0).getValue().trim());
            for (ezvcard.property.Email mail : this.vcard.getEmails()) {
               String type = "default";
               if (mail.getTypes().size() > 0) {
                  type = mail.getTypes().get(0).getValue().toLowerCase();
               }
               map.put("email-"+type, mail.getValue().trim());
            }
         }
         // tel is the first number and fax the second; the loop then lets a FAX-typed number
         // overwrite fax and a WORK-typed number overwrite tel, the last match winning. For
         // numbers [home 111, fax 222] this gives tel 111, fax 222, tel-home 111 and tel-fax 222.
         if (this.vcard.getTelephoneNumbers().size() > 0) {
            String type = "default";
            map.put("tel", this.vcard.getTelephoneNumbers().get(0).getText().trim());
            if (this.vcard.getTelephoneNumbers().size() > 1) {
               map.put("fax", this.vcard.getTelephoneNumbers().get(1).getText().trim());
            }
            for (Telephone tel : this.vcard.getTelephoneNumbers()) {
               type = "default";
               if (tel.getTypes().size() > 0) {
                  type = tel.getTypes().get(0).getValue().toLowerCase();
               }
               if ("fax".equalsIgnoreCase(type)) {
                  map.put("fax", tel.getText().trim());
               }
               else if ("work".equalsIgnoreCase(type)) {
                  map.put("tel", tel.getText().trim());
               }
               map.put( "tel-"+type, tel.getText().trim());
            }
         }
         if (this.vcard.getUrls().size() > 0) {
            map.put("url", this.vcard.getUrls().get(0).getValue().trim());
         }
         if (this.vcard.getFormattedName() != null) {
            map.put("fn", this.vcard.getFormattedName().toString().trim());
         }
         // Only the first address fills the plain keys; every address, the first included, also
         // fills typed keys from its first type in lower case, e.g. street-home, or street-default
         // when untyped.
         if (this.vcard.getAddresses().size() > 0) {
            Address ezvcardAddr = this.vcard.getAddresses().get(0);
            if (ezvcardAddr != null) {
               if (ezvcardAddr.getStreetAddress() != null)
                  map.put("street", ezvcardAddr.getStreetAddress().trim());
               if (ezvcardAddr.getExtendedAddress() != null)
                  map.put("extendedAddress", ezvcardAddr.getExtendedAddress().trim());
               
               if (ezvcardAddr.getPostalCode() != null)
                  map.put("postalCode", ezvcardAddr.getPostalCode().trim());
               if (ezvcardAddr.getLocality() != null)
                  map.put("locality", ezvcardAddr.getLocality().trim());
               if (ezvcardAddr.getRegion() != null)
                  map.put("region", ezvcardAddr.getRegion().trim());
               if (ezvcardAddr.getCountry() != null)
                  map.put("country", ezvcardAddr.getCountry().trim());
            }
            for (Address address : this.vcard.getAddresses()) {
               if (address == null) {
                  continue;
               }
               String type = "default";
               if (address.getTypes().size() > 0) {
                  type = address.getTypes().get(0).getValue().toLowerCase();
               }
               
               if (address.getStreetAddress() != null)
                  map.put("street-"+type, address.getStreetAddress().trim());
               if (address.getExtendedAddress() != null)
                  map.put("extendedAddress-"+type, address.getExtendedAddress().trim());
               
               if (address.getPostalCode() != null)
                  map.put("postalCode-"+type, address.getPostalCode().trim());
               if (address.getLocality() != null)
                  map.put("locality-"+type, address.getLocality().trim());
               if (address.getRegion() != null)
                  map.put("region-"+type, address.getRegion().trim());
               if (address.getCountry() != null)
                  map.put("country-"+type, address.getCountry().trim());
            }
         }
         if (this.vcard.getFormattedName() != null) {
            map.put("fn", this.vcard.getFormattedName().getValue().trim());
         }
         // Names are matched as lower-cased substrings, tested in the order ustid, iban, bic; a
         // later property of the same kind overwrites an earlier one.
         for (RawProperty entry : this.vcard.getExtendedProperties()) {
            if (entry.getPropertyName().toLowerCase().contains("ustid")) {
               map.put("ustId", entry.getValue().trim());
            }
            else if (entry.getPropertyName().toLowerCase().contains("iban")) {
               map.put("iban", entry.getValue().trim());
            }
            else if (entry.getPropertyName().toLowerCase().contains("bic")) {
               map.put("bic", entry.getValue().trim());
            }
         }

         // Fills only the standard plain keys with empty strings, and gender with an empty Gender,
         // so callers reading any standard key find an entry; typed keys are never added.
         if (includeSubElements) {
            if (!map.containsKey("n")) {
               map.put("n", "");
            }
            if (!map.containsKey("family")) {
               map.put("family", "");
            }
            if (!map.containsKey("given")) {
               map.put("given", "");
            }
            if (!map.containsKey("language")) {
               map.put("language", "");
            }
            if (!map.containsKey("title")) {
               map.put("title", "");
            }
            if (!map.containsKey(KEY_GENDER)) {
               map.put(KEY_GENDER, new Gender(""));
            }
            if (!map.containsKey("bday")) {
               map.put("bday", "");
            }
            if (!map.containsKey("nickname")) {
               map.put("nickname", "");
            }
            if (!map.containsKey("org")) {
               map.put("org", "");
            }
            if (!map.containsKey("department")) {
               map.put("department", "");
            }
            if (!map.containsKey("email")) {
               map.put("email", "");
            }
            if (!map.containsKey("tel")) {
               map.put("tel", "");
            }
            if (!map.containsKey("url")) {
               map.put("url", "");
            }
            if (!map.containsKey("fn")) {
               map.put("fn", "");
            }
            if (!map.containsKey("street")) {
               map.put("street", "");
            }
            if (!map.containsKey("postalCode")) {
               map.put("postalCode", "");
            }
            if (!map.containsKey("locality")) {
               map.put("locality", "");
            }
            if (!map.containsKey("region")) {
               map.put("region", "");
            }
            if (!map.containsKey("country")) {
               map.put("country", "");
            }
         }
      }
   }

   /**
    * @return This object as BlobInfo with a generated guid.
    */
   public BlobInfo toBlobInfo() {
      // Each call builds a new BlobInfo; the card text is stored as UTF-8 bytes and tagged with
      // the vCard type and MIME type.
      String vcard = Ezvcard.write(this.vcard).go();
      BlobInfo bi = new BlobInfo();
      bi.generateGuidIfNull();
      bi.setBlob(FennetroConstants.toUtf8Bytes(vcard), true);
      bi.setType("vcard");
      bi.setMimeType("text/vcard");
      return bi;
   }

   /**
    * Serialize as vCard text
    */
   public String toVCard() {
      return Ezvcard.write(this.vcard).go();
   }
   
   /**
    * Serialize as jCard JSON
    */
   public String toVCardJson() {
      return Ezvcard.writeJson(this.vcard).go();
   }

   /**
    * Serialize as xCard XML
    */
   public String toVCardXml() {
      return Ezvcard.writeXml(this.vcard).go();
   }

   /**
    *
    * @return true When the given field contains String content 
    */
   public boolean isFilled(String key) {
      // An empty string counts as not filled; a gender with an empty code also counts as not
      // filled, because Gender.toString returns that code.
      Object value = toMap().get(key);
      if (value == null || value.toString().length() == 0) {
         return false;
      }
      return true;
   }

   /**
    * @return true When at least one field of vcard contains different content as in the poiConfig.
    */
   public boolean hasNonDefaultInfo(PoiConfig poiConfig) {
      // Returns true at the first entry whose value differs from the configured default for its
      // key, or from the empty string when no default exists. Typed keys such as tel-fax fall back
      // to the configuration of their prefix, tel. Values are compared with equals, so a Gender
      // object never matches a string default and a set gender alone makes the result true.
      Map<String, Object> map = toMap();
      for (Map.Entry<String, Object> entry : map.entrySet()) {
         String defaultValue = "";
         if (poiConfig != null) {
            String key = entry.getKey(); // vcard key
            PoiAttribConfig poiAttribConfig = poiConfig.getPoiAttribConfig(key);
            if (poiAttribConfig == null && key.contains("-")) {
               poiAttribConfig = poiConfig.getPoiAttribConfig(key.split("-")[0]);
            }
            if (poiAttribConfig != null && poiAttribConfig.getDefaultValue() != null) {
               defaultValue = poiAttribConfig.getDefaultValue();
            }
         }
         Object value = entry.getValue();
         if (value != null && !value.equals(defaultValue)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Access a property e.g. 'tel-fax', 'tel-work' etc.
    */
   public String get(String str, String defaultVal) {
      // A key mapped to a non-null value returns its string form, empty strings included; only an
      // absent key returns defaultVal.
      Map<String, Object> map = toMap();
      if (map.containsKey(str)) {
         Object obj = map.get(str);
         if (obj != null) {
            return obj.toString();
         }
      }
      return defaultVal;
   }

   /**
    * Access a property e.g. 'tel-fax', 'tel-work' etc.
    */
   public String get(String str) {
      // Unlike get(str, defaultVal), a missing key yields null; a Gender value yields its code.
      Object obj = toMap().get(str);
      return obj == null ? null : obj.toString(); 
   }

   /**
    * @return e.g. "Given Family, Organization"
    */
   public String getHumanReadable() {
      // An empty org leaves a trailing separator, which replaceVariable removes, giving e.g.
      // "Given Family".
      return replaceVariable("${given} ${family}, ${org}");
   }
   
   /**
    * @return e.g. "Given Family\nOrganization\nStreet 1\n12345 Locality\nCountry"
    */
   public String toFullAddress() {
      // Builds one line per present field, joined by newlines; keys the card lacks add no line.
      Map<String, Object> map = new HashMap<String, Object>();
      toMap(map);
      StringBuilder sb = new StringBuilder(128);
      if (map.containsKey("given")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("given"));
         if (map.containsKey("family")) {
            sb.append(" ");
            sb.append(map.get("family"));
         }
      }
      else if (map.containsKey("family")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("family"));
      }
      if (map.containsKey("org")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("org"));
      }
      if (map.containsKey("department")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("department"));
      }
      // The formatted name gets its own line only when it differs from the organization, so the
      // same text is not printed twice.
      if (map.containsKey("fn") && !map.get("fn").equals(map.get("org"))) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("fn"));
      }
      if (map.containsKey("street")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("street"));
      }
      // Postal code and locality share one line, e.g. "12345 Town"; a locality without a postal
      // code gets a line of its own.
      if (map.containsKey("postalCode")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("postalCode"));
         if (map.containsKey("locality")) {
            sb.append(" ");
            sb.append(map.get("locality"));
         }
      }
      else if (map.containsKey("locality")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("locality"));
      }
      if (map.containsKey("country")) {
         if (sb.length() > 0) sb.append("\n");
         sb.append(map.get("country"));
      }
      return sb.toString();
   }

   /**
    * One line of human information of ContactInfo
    */
   @Override
   public String toString() {
      // Builds a comma-separated summary of name, then organization with department or else
      // formatted name, then locality, e.g. "Given Family, Org, Sales, Town".
      Map<String, Object> map = new HashMap<String, Object>();
      toMap(map);
      StringBuilder sb = new StringBuilder(128);
      if (map.containsKey("given")) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(map.get("given"));
         if (map.containsKey("family")) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(map.get("family"));
         }
      }
      else if (map.containsKey("family")) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(map.get("family"));
      }
      if (map.containsKey("org")) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(map.get("org"));
         // Department is shown only together with an organization.
         if (map.containsKey("department")) {
            sb.append(", ");
            sb.append(map.get("department"));
         }
      }
      else if (map.containsKey("fn")) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(map.get("fn"));
      }
      if (map.containsKey("locality")) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(map.get("locality"));
      }
      String str = sb.toString();
      // Cuts one trailing separator, which remains when the last value appended is empty, e.g.
      // "Given Family, " with an empty locality.
      if (str.endsWith(", "))
         return str.substring(0, str.length()-", ".length());
      return str;
   }

   /**
    * @return GpsData with all fields of the Poi configuration as possible
    */
   public GpsData toGpsData(PoiConfig poiConfig, String preferredLabelFct) {
      // The rendered label is added under vcard_label_full so the POI configuration can map it
      // like any card key.
      final Map<String, Object> map = toMap();
      if (preferredLabelFct != null) {
         String poiLabel = replaceVariable(preferredLabelFct);
         map.put("vcard_label_full", poiLabel);
      }
      GpsData gps = new GpsData();
      for (Map.Entry<String, Object> entry : map.entrySet()) {
         // Only keys the configuration knows are copied, under the POI key it names; poiConfig is
         // dereferenced, so it must not be null. Values are converted with toString, so gender is
         // copied as its code.
         PoiAttribConfig poiAttribConfig = poiConfig.getPoiAttribConfig(entry.getKey());
         if (poiAttribConfig == null) {
            continue;
         }
         gps.putInfo(poiAttribConfig.getGpsDataPoiKeyStr(), entry.getValue().toString());
      }
      // Only a contact built from an empty blob passes a guid on; otherwise no guid is set here.
      if (this.blobInfoFallback != null) {
         gps.setGuid(this.blobInfoFallback.getGuid());
      }
      return gps;
   }

   /**
    * Helper to merge the info of the given GpsData into the vcard
    */
   @Deprecated
   public void mergeFromGpsData(GpsData gps) {
      // Keys are converted with PoiKey.toInputIdStripped before merging, so they must come out as
      // the plain or typed keys mergeFromMap reads; the merge also clears all telephone numbers
      // and addresses as mergeFromMap always does.
      Map<String, String> infoMapCsvified = gps.getInfoMapCsvified();
      Map<String, String> kaddressbookInfos = new HashMap<String, String>();
      for (Map.Entry<String, String> entry : infoMapCsvified.entrySet()) {
         kaddressbookInfos.put(PoiKey.toInputIdStripped(entry.getKey()), entry.getValue());
      }
      mergeFromMap(kaddressbookInfos);
   }
}
