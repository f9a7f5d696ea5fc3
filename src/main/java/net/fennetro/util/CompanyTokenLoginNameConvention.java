/*
 * Derives and rewrites login names, and converts account relation lists between a comma-separated
 * wildcard template and an anchored regular expression, the two conversion methods translating in
 * opposite directions. validateAccountRelationTemplate checks a template against
 * PATTEN_ACCOUNTLIST. All methods are static and share only the logger and the compiled pattern.
 */
package net.fennetro.util;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyTokenLoginNameConvention
{
    /**
     * User-facing German text stating the template rules: letters, digits, hyphens, the wildcards
     * '*' and '?', at least four characters, no wildcard among the first four.
     */
    public static final String ERROR_TEXT_VALDATION_ACCOUNT_RELATION_TEMPLATE = "Die zus\u00e4tzlichen Anmeldenamen d\u00fcrfen lediglich Buchstaben, Zahlen, Bindestriche (-) sowie die Platzhalter '*' und/oder '?' beinhalten.\n Sie m\u00fcssen aus mindestens 4 Zeichen bestehen. \nEin Platzhalter ('*', '?') darf nicht innerhalb der ersten 4 Zeichen verwendet werden.";

    private transient static Logger log = LoggerFactory.getLogger(CompanyTokenLoginNameConvention.class);

    /**
     * Each prefix needs a hyphen after at least one character and puts four characters before any
     * wildcard, e.g. "abc-", "ab-c", "a-bc".
     */
    private static final String REGEX_ABC_ = "([a-z0-9_-]{3,}-)";
    private static final String REGEX_AB_C = "([a-z0-9_-]{2,}-[a-z0-9_-])";
    private static final String REGEX_A_BC = "([a-z0-9_-]{1,}-[a-z0-9_-]{2,})";
    private static final String REGEX_ACCOUNT = "("+REGEX_ABC_+"|"+REGEX_AB_C+"|"+REGEX_A_BC+")([a-z0-9_-]|\\*|\\?)*";
    /**
     * Lowercase only, optional whitespace around commas: "k-ab*, xy-z?" matches, "ab*c" does not.
     */
    private static final String REGEX_ACCOUNTLIST = "^"+ REGEX_ACCOUNT +"(\\s*[,]\\s*"+ REGEX_ACCOUNT + ")*$";
    private static final Pattern PATTEN_ACCOUNTLIST = Pattern.compile(REGEX_ACCOUNTLIST);

    public static String guessKuerzelFromLoginName(String fullLoginName)
    {
        if (fullLoginName==null)
        {
            return null;
        }
        int indexOfAT = fullLoginName.indexOf("@");
        int lastIndexOfPunkt = fullLoginName.lastIndexOf(".");
        if ((indexOfAT != -1) && (lastIndexOfPunkt != -1) && (lastIndexOfPunkt > indexOfAT + 1))
        {
            //Anmeldename ist eine e-mail. Wir wollen den Teil zwischen den Zeichen '@' und dem letzten '.'
            return fullLoginName.substring(indexOfAT + 1, lastIndexOfPunkt);
        }
        else
        {
            //Anmeldename ist KUERZEL-PERS-MITTEL
            //Einige Spezialfaelle
            int cntAnzMinus=0;
            for (int i=0;i<fullLoginName.length();i++)
            {
                if (fullLoginName.charAt(i)=='-')
                {
                    cntAnzMinus++;
                }
            }
            // Names starting k-, p- or o- with a second hyphen keep everything up to it: "k-abc-x"
            // gives "k-abc"; "k-x" falls through and yields null.
            if (
                 ((fullLoginName.startsWith("k-")) || (fullLoginName.startsWith("p-")) || (fullLoginName.startsWith("o-"))   )
                 && (fullLoginName.length()>2) && (cntAnzMinus>1)
               )
            {
                int indexMinusnachFirstPart = fullLoginName.indexOf("-",2);
                if (indexMinusnachFirstPart>0)
                {
                    return fullLoginName.substring(0, indexMinusnachFirstPart);
                }
            }

            int indexFirstMinus = fullLoginName.indexOf("-");
            if (indexFirstMinus==-1)
            {
                if (fullLoginName.length()<2)
                {
                    return null;
                }
                return fullLoginName;
            }
            String ret = fullLoginName.substring(0, indexFirstMinus);
            // Prefixes under two characters yield null, e.g. "a-b".
            if (ret.length()<2)
            {
                return null;
            }

            return ret;
        }
    }

    public final static String replaceLoginNamePostfix(String fullLoginName, String newPostfix)
    {
        // A name already ending with the postfix comes back unchanged, so repeated calls do not
        // stack it.
        if ((fullLoginName==null) || (fullLoginName.length()==0) || (newPostfix==null) || (newPostfix.length()==0) || (fullLoginName.endsWith(newPostfix)))
        {
            return fullLoginName;
        }
        // Everything from the first hyphen is replaced: "abc-old" with "-new" gives "abc-new";
        // "abc" gives "abc-new".
        int indexFirstMinus = fullLoginName.indexOf("-");
        if (indexFirstMinus==-1)
        {
            //kein Postfix vorhanden, wird einfach an den alten Anmeldenamen drangefuegt
            return fullLoginName + newPostfix;
        }
        else
        {
            return fullLoginName.substring(0, indexFirstMinus)+newPostfix;
        }
    }

    public static String getAccountRelationTemplateFromRegex(String regex)
    {
    	if(regex == null)
    		return null;
        // ".*" must be replaced before "." or it would become "?*": "^(ab-c.*)|(xy-.)$" gives
        // "ab-c*,xy-?".
        String ret = regex
        		.replace(")|(", ",")
        		.replace("(","")
        		.replace(")","")
        		.replace("^","")
        		.replace("$","")
        		.replace(".*","*")
        		.replace(".","?");
        log.info("getQueryTemplateFromRegex("+regex+") -> "+ret);
        return ret;
    }

    public static String getAccountRelationRegexFromTemplate(String template)
    {
    	if (template==null)
    	{
    		return null;
    	}
		final String DELIMITER_REGEX = "\\s*,\\s*";
		// Empty pieces, including trailing ones kept by the limit, are skipped by the loop.
		final String[] allStuff = template.split(DELIMITER_REGEX, Integer.MAX_VALUE);				
		StringBuilder sb = new StringBuilder();
		boolean bKlammern = false;
		for (int i=0;i<allStuff.length;i++)
		{
			if (allStuff[i].length()!=0)
			{
				if (sb.length()>0)
				{
					sb.append(")|(");
					bKlammern = true;
				}
				sb.append(allStuff[i].replace("*",".*").replace("?", "."));
			}
			
		}
		String ret;
		// Parentheses are added only for two or more entries: "ab-c*, xy-?" gives
		// "^(ab-c.*)|(xy-.)$", "ab-c*" gives "^ab-c.*$".
		if (bKlammern)
		{
			ret = "("+sb.toString()+")";
		}
		else
		{
			ret = sb.toString();
		}
		// An empty or comma-only template stays an empty string, without anchors.
		if (ret.length()>0)
		{
			ret = "^"+ret+"$";
		}
		log.info("getQueryRegexFromTemplate("+template+") -> "+ret);
    	return ret;
    }

    public static boolean validateAccountRelationTemplate(String sAccountRelationTemplate) throws FennetroRtException
    {
    	boolean ret = PATTEN_ACCOUNTLIST.matcher(sAccountRelationTemplate).matches();
    	if (!ret)
    	{
    		log.info("Validation failed for template "+sAccountRelationTemplate);
    	}
    	return ret;
    }

}
