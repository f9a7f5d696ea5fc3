/*
 * Splits spoken text into trigger phrases and the words that follow them, matching triggers
 * approximately rather than exactly. Triggers are registered through addToken under a lowercase
 * form with the spaces removed. tokenize walks the words and, at each position, asks
 * findLongestMatch for the longest run whose joined form scores at least 0.75 against a trigger by
 * normalized edit similarity. It then gathers the following words as content until another trigger
 * starts, normalizes that content through formatContent, and reports each token and content pair
 * to a callback. The list overload runs this over several inputs and merges the results per token
 * before reporting each token once.
 */
package net.fennetro.android.voice;

import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.util.FennetroConstants;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class VoiceTokenizer
{
    /**
     * Keyed by encoded trigger text. All triggers of one token map to that token, and a trigger
     * shared by two tokens keeps only the token added last.
     */
    private Map<String, VoiceToken> tokenMap;

    /**
     * Receives each matched token with its formatted content. The content may be empty, raw text,
     * a key from the token's possible content, or null for an unmatched ONE_OF.
     */
    public interface TokenizerCallback
    {
        public void onToken(VoiceToken token, String content);
    }

    public VoiceTokenizer()
    {
        tokenMap = new HashMap<String, VoiceToken>();
    }

    public void addToken(VoiceToken token)
    {
        for(String trig : token.getTriggerCommands())
        {
            // Removing spaces makes a phrase that the recognizer split differently, such as "turn
            // on" versus "turnon", compare as the same string.
            String encoded = encode(trig);
            tokenMap.put(encoded, token);
        }
    }

    private String encode(String str)
    {
        str = str.replace(" ", "");
        return str.toLowerCase();
    }

    private String encodeAll(String[] tokens)
    {
        // StringUtils.join without a separator concatenates the words, matching the space-free
        // form of the keys.
        String strToEncode = StringUtils.join(tokens);
        return encode(strToEncode);
    }

    private TreeMap<Double, String> findMatches(String[] tokenArr)
    {
        final double MIN_THRESHOLD = 0.75D;
        TreeMap<Double, String> triggerMatches = new TreeMap<Double, String>();

        // An empty window yields no matches, so findLongestMatch never records it.
        if(tokenArr.length == 0)
        {
            return triggerMatches;
        }

        String joined = encodeAll(tokenArr);

        for(Map.Entry<String, VoiceToken> entry : tokenMap.entrySet())
        {
            double dist = VoiceUtils.levenshteinNormalized(entry.getKey(), joined);
            if(dist >= MIN_THRESHOLD)
            {
                // Scores are the map keys, so two triggers with the same score keep only the one
                // seen later in HashMap order. Callers read lastEntry for the best score.
                triggerMatches.put(dist, entry.getKey());
            }
        }

        return triggerMatches;
    }

    // Extends the phrase starting at startFrom word by word while the match score keeps rising
    private Pair<String[], String> findLongestMatch(String[] tokens, int startFrom)
    {
        final double MIN_THRESHOLD = 0.75D;

        TreeMap<Double, String> longestMatch = null;
        String[] longestArr = null;
        double longestMatchIndex = 0.0D;
        // Example with trigger "turn on" (key "turnon") and the words turn, on, lights. The window
        // "turn" scores 1 - 2/6 ≈ 0.67 and is skipped. "turnon" scores 1.0 and is kept.
        // "turnonlights" scores 1 - 6/12 = 0.5, so the loop stops and returns the two words with
        // key "turnon".
        for (int k = startFrom; k < tokens.length;)
        {
            // Incrementing k first makes the window [startFrom, k) hold at least one word, because
            // the end index of subarray is exclusive.
            k++;
            String[] tokensToProcess = ArrayUtils.subarray(tokens, startFrom, k);
            TreeMap<Double, String> triggerMatches = findMatches(tokensToProcess);
            // lastEntry() is the highest qualifying score. Until some window matches, extending
            // continues; after that, the first window that does not raise the score ends the
            // search.
            if ((triggerMatches.size() > 0) && (triggerMatches.lastEntry().getKey().doubleValue() > longestMatchIndex))
            {
                longestMatchIndex = triggerMatches.lastEntry().getKey().doubleValue();
                longestMatch = triggerMatches;
                longestArr = tokensToProcess;
            }
            else if(longestMatch != null)
            {
                break;
            }
        }

        // longestArr stays null when no window reached the threshold, meaning no trigger starts at
        // startFrom.
        if((longestMatchIndex < MIN_THRESHOLD) || (longestArr == null))
        {
            return null;
        }

        // The second element is the encoded trigger key, which tokenize uses to look the token up
        // in tokenMap.
        return new Pair<String[], String>(longestArr, longestMatch.lastEntry().getValue());
    }

    private String findMatchingValue(VoiceToken token, String userInput)
    {
        String lastKeyMatched = null;
        // For choice tokens, every value of the possible-content map is scored against the input
        // and the key of the best value is kept. A tie keeps the earlier entry because the
        // comparison is strict.
        if((token.getContentType() == VoiceToken.ContentType.ONE_OF)
         || (token.getContentType() == VoiceToken.ContentType.ONE_OF_OR_FREE))
        {
            double lastMatchMax = 0.0D;
            for(Map.Entry<String, String> entry : token.getPossibleContent().entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                double lev = VoiceUtils.levenshteinNormalized(value, userInput);
                if(lev > lastMatchMax)
                {
                    lastKeyMatched = key;
                    lastMatchMax = lev;
                }
            }

            // ONE_OF needs a best score above 0.5, or the method returns null. ONE_OF_OR_FREE
            // needs at least 0.7 and otherwise falls back to the spoken text. Example: value
            // "kitchen" against input "kitchn" is one edit over seven characters, about 0.86, so
            // both kinds return the key.
            if(token.getContentType() == VoiceToken.ContentType.ONE_OF)
            {
                if(lastMatchMax > 0.5D)
                {
                    return lastKeyMatched;
                }
            }
            else
            {
                if(lastMatchMax >= 0.7D)
                {
                    return lastKeyMatched;
                }
                return userInput;
            }
        }
        else
        {
            return userInput;
        }
        return null;
    }

    private String formatContent(VoiceToken token, String content)
    {
        // Choice tokens always go through findMatchingValue, even when the content is empty.
        if((token.getContentType() == VoiceToken.ContentType.ONE_OF) || (token.getContentType() == VoiceToken.ContentType.ONE_OF_OR_FREE))
        {
            content = findMatchingValue(token, content);
        }
        else if((content != null) && (content.length() != 0))
        {
            if(token.getContentType() == VoiceToken.ContentType.NUMERIC)
            {
                // NUMERIC content that is not already numeric is handed to
                // FennetroConstants.toNumericStringRelaxed. Numeric content and the other
                // non-choice types are returned unchanged.
                if(!FennetroConstants.isStringNumeric(content))
                {
                    return FennetroConstants.toNumericStringRelaxed(content);
                }
            }
            else if(token.getContentType() == VoiceToken.ContentType.DATE)
            {

            }
        }
        return content;
    }

    public void tokenize(String input, TokenizerCallback cb)
    {
        // Splitting on single spaces means repeated spaces produce empty words, which add nothing
        // when joined for matching.
        String[] tokens = input.split(" ");

        for(int i = 0; i < tokens.length; i++)
        {
            Pair<String[], String> longestMatch = findLongestMatch(tokens, i);
            if(longestMatch == null)
            {
                // No trigger starts at i, so the loop increment moves on to the next word.
                continue;
            }
            else
            {
                StringBuilder phrase = new StringBuilder();
                // first forces the word right after the trigger into the content even if a trigger
                // could start there. Later words are taken only while no trigger starts at them.
                boolean first = true;
                // Skips past the matched trigger words so that i points at the first content word.
                i += longestMatch.first.length;
                VoiceToken token = tokenMap.get(longestMatch.second);

                // NONE tokens take no content, so their phrase stays empty.
                if(token.getContentType() != VoiceToken.ContentType.NONE)
                {
                    // collect the content words up to the next trigger
                    for(; i < tokens.length && (first || findLongestMatch(tokens, i) == null); i++)
                    {
                        if(!first)
                        {
                            phrase.append(" ");
                        }

                        phrase.append(tokens[i]);
                        first = false;
                    }
                }

                String content = formatContent(token, phrase.toString());

                cb.onToken(token, content);

                // The content loop leaves i on the word that begins the next trigger, or past the
                // end. Stepping back one lets the outer loop's i++ land exactly there.
                i--;
                // A single-match token ends tokenization after its first report.
                if(token.isSingleMatch())
                {
                    return;
                }
            }
        }
    }

    public void tokenize(final List<String> inputs, TokenizerCallback cb)
    {
        // LinkedHashMap keeps tokens in the order they were first seen, so the final callbacks
        // follow that order and report each token once.
        final LinkedHashMap<VoiceToken, String> tokens = new LinkedHashMap<VoiceToken, String>();

        for(String input : inputs)
        {
            tokenize(input, new TokenizerCallback()
            {
                @Override
                public void onToken(VoiceToken token, String content)
                {
                    // The first content seen for a token is kept unless a later input offers a
                    // replacement under the rules below.
                    if(!tokens.containsKey(token))
                    {
                        tokens.put(token, content);
                        return;
                    }

                    String first = tokens.get(token);

                    boolean firstNum = (first != null) && (first.length() > 0) && FennetroConstants.isStringNumeric(first);

                    // Numeric content from a later input replaces a stored value that was not
                    // numeric. For a NUMERIC token whose later content is not wholly numeric, only
                    // its first word is tried, so content "5 minutes" would store "5".
                    if((content != null) && (content.length() > 0) && FennetroConstants.isStringNumeric(content) && !firstNum)
                    {
                        tokens.put(token, content);
                    }
                    else if((token.getContentType() == VoiceToken.ContentType.NUMERIC) && (content != null) && (content.length() > 0) && !firstNum)
                    {
                        String trimmed = content.split(" ")[0];

                        if(FennetroConstants.isStringNumeric(trimmed))
                        {
                            tokens.put(token, trimmed);
                        }
                    }

                    // A ONE_OF token whose stored content is null, from an earlier unmatched
                    // choice, takes whatever later content arrives.
                    if((token.getContentType() == VoiceToken.ContentType.ONE_OF) && (first == null))
                    {
                        tokens.put(token, content);
                    }
                }
            });
            // Stops reading further inputs once the first token recorded is single-match.
            if((tokens.size() > 0) && tokens.keySet().iterator().next().isSingleMatch())
            {
                break;
            }
        }

        for(Map.Entry<VoiceToken, String> entry : tokens.entrySet())
        {
            cb.onToken(entry.getKey(), entry.getValue());
        }
    }
}
