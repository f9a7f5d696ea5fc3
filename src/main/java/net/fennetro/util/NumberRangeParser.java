package net.fennetro.util;

import java.util.Calendar;
import java.util.UUID;

import net.fennetro.xbservice.account.AccountTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.Timestamp;

/**
 * A utility class to parse numberRanges
 */
public final class NumberRangeParser
{
   private static Logger log = LoggerFactory.getLogger(NumberRangeParser.class.getName());


   /** Null is not allowed */
   private final AccountTO account;

   /** The type defining the variable like "int" or "long", anything else is treated as uuid */
   private final String numberDataType;
   
   /** What the numberRange looks like, something containing ${dynamicTag} enclosing the dynamic part */
   private final String numberRangeTemplate;

   /** Describe from which counter pool we can take the numbers, like "ACCOUNT" of "GLOBAL" or the company token */
   private String numberRangeScope;


   /**
    * Template variables:
    * <ul>
    * <li><strong>${Y}</strong>, <strong>${YY}</strong>, <strong>${YYYY}</strong> The current year in the account time zone</li>
    * <li><strong>${N...N}</strong> The next sequence number, padded with leading zeroes to the length of the tag</li>
    * <li><strong>${xx=}</strong> The account property "xx", empty if not found</li>
    * <li><strong>${xx}</strong> The account property "xx", "xx" if not found</li>
    * </ul>
    * @param account The account to look up the properties
    * @param numberRangeScope The counter pool, like "GLOBAL", "COMPANY", "ACCOUNT", "PRIVATE" or "lukasStelleNr"
    * @param numberDataType Can be empty, an integral type or anything else to be interpreted as UUID
    * @param numberRangeTemplate The mask to replace
    */
   public NumberRangeParser(AccountTO account, String numberRangeScope, String numberDataType, String numberRangeTemplate) {
      this.account = account;
      // Null arguments become "", so later code can call trim-free string methods; account itself
      // is not checked.
      this.numberDataType = numberDataType == null ? "" : numberDataType.trim();
      this.numberRangeTemplate = (numberRangeTemplate != null) ? numberRangeTemplate.trim() : "";
      this.numberRangeScope = (numberRangeScope != null) ? numberRangeScope.trim() : "";
   }

   public boolean isIntegralType() {
      // Case-insensitive; an empty type is not integral.
      return numberDataType.equalsIgnoreCase("int") || numberDataType.equalsIgnoreCase("long");
   }
    
   /**
    * @param nrGenerator Interface to the database providing atomic increasing 1
    * @return "" if no template is configured, else the replaced template
    */
   public String generateDbSequenceName(I_NumberRangeGenerate nrGenerator) throws FennetroRtException {
      return generateDbSequenceName(nrGenerator, false);
   }

   /**
    * Rewrites a local copy of the numberRangeScope field, so later calls and toString() see the
    * configured scope.
    */
   public Long lookupDbSequenceNext(I_NumberRangeGenerate nrGenerator) {
      String numberRangeScope = this.numberRangeScope;
      if (numberRangeScope.length() == 0) {
        // An empty scope uses the single global sequence.
        numberRangeScope = "GLOBAL";
      }
      boolean isLegacy = false;
      // "COMPANY" becomes "COMPANY_${companyToken}", giving the name NUMBER_RANGE_SEQ_COMPANY_
      // followed by the token.
      if (numberRangeScope.equals("COMPANY")) {
        // numberRangeScope=COMPANY
      	numberRangeScope = ReplaceVariable.replaceAll(numberRangeScope, "COMPANY", "COMPANY_${companyToken}");
      	isLegacy = true;
      }
      else if (numberRangeScope.startsWith("COMPANY_") && !numberRangeScope.contains("${")) {
          // eg. numberRangeScope=COMPANY_xyz
          numberRangeScope = "GLOBAL";
          isLegacy = true;
      }
      else if (numberRangeScope.startsWith("ACCOUNT")) {
      	// Any scope starting with ACCOUNT gets "_${loginName}" after every "ACCOUNT", giving one
      	// counter per login.
      	numberRangeScope = ReplaceVariable.replaceAll(numberRangeScope, "ACCOUNT", "ACCOUNT_${loginName}");
        isLegacy = true;
      }
      else if (numberRangeScope.startsWith("PRIVATE")) {
          // numberRangeScope=PRIVATE or numberRangeScope=PRIVATE_xyz
          numberRangeScope = ReplaceVariable.replaceAll(numberRangeScope, "PRIVATE", "${companyToken}_PRIVATE");
          isLegacy = true;
      }
      else if (numberRangeScope.equals("lukasStelleNr")) {
        numberRangeScope = ReplaceVariable.replaceAll(numberRangeScope, "lukasStelleNr", "LUKAS_${lukasStelleNr}");
        isLegacy = true;
      }

      // Uses the same fallback token as lookupAccountProperty, so sequence names and
      // ${companyToken} replacements agree.
      String companyToken = null;
      if (this.account.hasCompanyToken()) {
         companyToken = this.account.getCompanyToken();
      }
      else {
         companyToken = "lraxx"; // you have no company
      }
      
      String seqName = null;
      if (numberRangeScope.equals("GLOBAL")) {
         // One sequence shared by all companies
         seqName = "NUMBER_RANGE_SEQ_GLOBAL";
      }
      else if (!numberRangeScope.contains("${")) {
          // eg. xyz
          if (numberRangeScope.startsWith(companyToken))
              seqName = "NUMBER_RANGE_SEQ_" + numberRangeScope;
          else
              seqName = "NUMBER_RANGE_SEQ_" + companyToken + "_" + numberRangeScope;
      }
      else {
          // Copied into a final local so the anonymous class below can read it.
          final boolean finalIsLegacy = isLegacy;
          ReplaceVariable replaceVariable = new ReplaceVariable();
          String tmpNumberRangeScope = replaceVariable.replace(numberRangeScope, new I_ReplaceVariable() {
            @Override
            public String get(String key) {
              String year = getYearByReplaceKey(key);
              if (year != null) {
                return year;
              }
              // An unknown key is used as its own value.
              String ret = lookupAccountProperty(key, key);
              ret = FennetroConstants.makeValidDatabaseSchemaName(ret);
              if (finalIsLegacy) {
                return ret;
              }
              // Non-legacy scopes prefix other values with their key, e.g. ${region} with value
              // north gives "region_north".
              if (!key.equals("companyToken") && !key.equals("loginName")) {
                return key + "_" + ret;
              }
              return ret;
            }});
          if (isLegacy) {
            seqName = "NUMBER_RANGE_SEQ_" + tmpNumberRangeScope;
          }
          else if (tmpNumberRangeScope.startsWith("GLOBAL_")) {
            seqName = "NUMBER_RANGE_SEQ_" + tmpNumberRangeScope;
          }
          else if (tmpNumberRangeScope.startsWith(companyToken)) {
            seqName = "NUMBER_RANGE_SEQ_" + tmpNumberRangeScope;
          }
          else {
            seqName = "NUMBER_RANGE_SEQ_" + companyToken + "_" + tmpNumberRangeScope;
          }
      }

      Long next = nrGenerator.getNextNumberRangeSequence(seqName, false); // Throws RtE 
      // Only -3 triggers the second call that creates the sequence; every other value is returned
      // as is. The generator must not return null here.
      if (next.longValue() == -3L) {
        // -3: retry and let the generator create the sequence
        Long next2 = nrGenerator.getNextNumberRangeSequence(seqName, true); // Throws RtE 
        log.info("Generated new sequence " + seqName);
        return next2;
      }
      return next;
   }
   
   private String getYearByReplaceKey(String key) {
     String year = null;
     if (key.equals("Y")) {
       // substring(3) keeps the last digit of a four-digit year and substring(2) the last two.
       year = ("" + Calendar.getInstance(this.account.getTimezoneObj()).get(Calendar.YEAR)).substring(3);
     }
     else if (key.equals("YY")) {
       year = ("" + Calendar.getInstance(this.account.getTimezoneObj()).get(Calendar.YEAR)).substring(2);
     }
     else if (key.equals("YYYY")) {
       year = "" + Calendar.getInstance(this.account.getTimezoneObj()).get(Calendar.YEAR);
     }
     return year;
   }

   /**
    * @param nrGenerator Interface to the database providing atomic increasing 1
    * @param doThrow if true a failure of the sequence lookup is rethrown, if false the tag is kept
    * @return "" if no template is configured, else the template with all variables replaced,
    *         sequence numbers furnished with leading zeroes
    */
   public String generateDbSequenceName(I_NumberRangeGenerate nrGenerator, boolean doThrow) throws FennetroRtException {
      String numberRange = isIntegralType() ? "" + new Timestamp().getTimestamp() : UUID.randomUUID().toString();
      
      if (numberRangeTemplate.length() == 0) {
         return "";
      }
      
      log.info("Generating numberRange for {} numberRangeTemplate={} numberRangeScope={} numberDataType={}",
              "yyy", numberRangeTemplate, numberRangeScope, numberDataType);
      final StringBuilder sb = new StringBuilder();
      ReplaceVariable r = new ReplaceVariable();
      r.setAllowRecursive(true);

      return r.replace(this.numberRangeTemplate,
        new I_ReplaceVariable() {
          @Override
          public String get(String key) {
            String year = getYearByReplaceKey(key);
            if (year != null) { 
              sb.append(year);
              return year;
            }
            // Any key that begins and ends with 'N' is a sequence tag. Its length is the minimum
            // width: ${NNNN} with 42 gives "0042", and 12345 stays "12345".
            if (key.startsWith("N") && key.endsWith("N")) {
             // Generate a number
              int len = key.length();
              try {
                String incrementedNumber = String.format("%0" + len + "d", lookupDbSequenceNext(nrGenerator));
                return incrementedNumber;
              } catch (Throwable e) {
                log.warn(e.toString());
                // Without doThrow, the bare key, e.g. "NNNN", is returned as the replacement
                // instead of a number.
                if (doThrow) {
                  throw e;
                }
                else {
                  return key;
                }
              }
            }
            else {
              String s = null;
              // "${xx=}" falls back to "" and "${xx}" falls back to "xx".
              if (key.endsWith("=")) {
               // key="xx=" means use an empty default if nothing is found
                key = key.substring(0, key.length()-1);
                s = lookupAccountProperty(key, "");
              }
              else {
                s = lookupAccountProperty(key, key);
              }
              sb.append(s);
              return s;
            }
          }
        });
    }
   
    /**
     * Currently supported propertyKey is:
     * <ul>
     *  <li>loginName</li>
     *  <li>email</li>
     *  <li>accountId or accountGuid</li>
     *  <li>companyToken, kuerzel or companyId</li>
     *  <li>any other account property or account attribute</li>
     * </ul>
     * @param propertyKey
     * @param defaultValue
     * @return The property or defaultValue
     */
   private String lookupAccountProperty(final String propertyKey, String defaultValue) {
      // Built-in keys are matched case-insensitively and skip the property lookup below.
      if (propertyKey.equalsIgnoreCase("loginName")) {
         return this.account.getLoginName();
      }
      else if (propertyKey.equalsIgnoreCase("email")) {
         return this.account.getEmail();
      }
      else if (propertyKey.equalsIgnoreCase("accountId") || propertyKey.equalsIgnoreCase("accountGuid")) {
         return "" + this.account.getGuid();
      }
      else if (propertyKey.equalsIgnoreCase("companyToken") || propertyKey.equalsIgnoreCase("kuerzel") || propertyKey.equalsIgnoreCase("companyId")) {
         // Same fallback token as lookupDbSequenceNext.
         if (this.account.hasCompanyToken()) {
            return this.account.getCompanyToken();
         }
         else {
            return "lraxx"; // you have no company
         }
      }
      else if (propertyKey.equals("poiConfigId")) {
          // Only logs; the key still goes through the general property lookup below.
          log.error("${poiConfigId} not supported, please use the hard coded poiUniqueId");
      }

      // Account properties win over account attributes. An empty value counts as missing and gives
      // defaultValue.
      String value = this.account.getAccountPropertyValue(propertyKey, null);
      if (value == null) {
        value = this.account.getAccountAttributeValue(propertyKey, "");
      }
      defaultValue = (value == null || value.length() == 0) ? defaultValue : value;
      return defaultValue;
   }

   @Override
   public String toString() {
      CsvBuffer sb = new CsvBuffer(256);
      if (this.account != null) {
         sb.append("companyToken", this.account.getCompanyToken());
      }
      sb.append("numberRangeScope", this.numberRangeScope);
      sb.append("numberDataType", this.numberDataType);
      sb.append("numberRangeTemplate", this.numberRangeTemplate);
      return sb.toString();
   }
}
