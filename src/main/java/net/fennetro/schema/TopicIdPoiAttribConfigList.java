/*
 * Parses and builds topic ids of the form company.{token}.PoiAttribConfigList.{inputId}, holding
 * the company token and the input id. A topic string goes through parse, which takes the token
 * from the second dot-separated segment and the input id from everything after the
 * PoiAttribConfigList marker. getTopicId reassembles the string from the two fields.
 * isValidListsyncTopicId is a stricter standalone check for list-sync topics.
 */
package net.fennetro.schema;

import java.util.regex.Pattern;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroRtException;

public class TopicIdPoiAttribConfigList
{
   public static final String AUTO_LIST_SYNC_PREFIX = "listsync_";

   private String kuerzel;
   private String inputId;

   public TopicIdPoiAttribConfigList( String topicId )
   {
      parse( topicId );
   }

   public TopicIdPoiAttribConfigList( String companyToken, String inputId )
   {
      this.kuerzel = companyToken;
      // The input id is normalized by PoiKey.toInputIdStripped, so getTopicId need not return the
      // exact id passed in.
      this.inputId = PoiKey.toInputIdStripped( inputId );
   }

   /**
    * @param topicId e.g.
    *         company.{companyId}.PoiAttribConfigList.{listId}
    * @return the parsed topic id
    */
   public static TopicIdPoiAttribConfigList parseTopicId( String topicId )
   {
      return new TopicIdPoiAttribConfigList( topicId );
   }

   private void parse( String topicId )
   {
      if (topicId == null || topicId.length() == 0) throw new FennetroRtException( ErrorCode.INTERNAL_ILLEGALARGUMENT, "Invalid topicId=" + topicId );

      // String.split takes a regex, so the dot is quoted to split on literal dots.
      String[] splitArray = topicId.split( Pattern.quote( "." ) );
      // Only the segment count is checked here; for example x.y.z.w passes, giving token y and an
      // empty input id because the marker is absent.
      if (splitArray.length < 4) throw new FennetroRtException( ErrorCode.INTERNAL_ILLEGALARGUMENT, "Invalid topicId=" + topicId );       // expecting "company.{companyToken}.PoiAttribConfigList.{inputId or blobGuid}"

      this.kuerzel = splitArray[1];
      // The input id is cut from the raw string rather than taken from splitArray[3], so dots
      // inside it survive: company.abc.PoiAttribConfigList.a.b gives a.b.
      this.inputId = getInputIdFromTopicId( topicId );
   }

   public static String getInputIdFromTopicId( String topicId )
   {
      if (topicId == null || topicId.length() == 0) return "";

      int idx = topicId.indexOf( ".PoiAttribConfigList." );
      if (idx < 0) return "";
      // Uses the first occurrence of the marker; bad input yields the empty string, not null.
      return topicId.substring( idx + ".PoiAttribConfigList.".length() );
   }

   public String getTopicId()
   {
      return "company." + kuerzel + ".PoiAttribConfigList." + inputId;
   }

   /**
    * valid: company.{companyToken}.PoiAttribConfigList.listsync_{name}, company token with at least 3 characters
    */
   public static boolean isValidListsyncTopicId( String topicId )
   {
      if (topicId==null || topicId.length()==0) return false;

         String[] splitArray = topicId.trim().split( "\\." );
         // Exactly four segments are required, so a list-sync name containing a dot is rejected; a
         // trailing dot also fails, because split drops trailing empty segments.
         if (splitArray.length != 4) return false;
         // These concatenations amount to plain equality of the first segment with company and of
         // the third with PoiAttribConfigList.
         if (!"company.".equals( splitArray[0] + "." )) return false;
         if (splitArray[1].length() < 3) return false;
         if (!".PoiAttribConfigList.".equals( "." + splitArray[2] + "." )) return false;
         // An empty name passes: company.abc.PoiAttribConfigList.listsync_ is valid.
         if (!splitArray[3].startsWith( AUTO_LIST_SYNC_PREFIX )) return false;

      return true;
   }

   public String getCompanyToken()
   {
      return kuerzel;
   }

   public String getInputId()
   {
      return inputId;
   }

   @Override
   public String toString()
   {
      return getTopicId();
   }
}
