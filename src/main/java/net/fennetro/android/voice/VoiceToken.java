/*
 * One voice command: a list of trigger phrases, an attached object, the kind of content expected
 * after the phrase, optional value-to-readback mappings, and a listener that performs the action.
 * Contexts create tokens and add them to a tokenizer. The runner calls execute with the matched
 * content and treats a true result as a handled command that it reads back.
 */
package net.fennetro.android.voice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceToken
{
    /**
     * The runner reads back ONE_OF and ONE_OF_OR_FREE values through the possible-content map;
     * other types are read back as given.
     */
    public enum ContentType {NONE, FREETEXT, NUMERIC, DATE, TIME, DATETIME, ONE_OF, ONE_OF_OR_FREE}

    public interface OnExecutedListener
    {
        /**
         * Called when the token has been spoken.
         * @return true if token executes, false if token can't execute
         */
        boolean onExecuted(VoiceToken token, String content);
    }

    private List<String> triggerCommands;
    private Object userObj;
    private ContentType contentType;
    /**
     * Flag exposed through isSingleMatch(); the main context sets it on its create tokens.
     */
    private boolean isSingleMatch;
    /**
     * Maps content values to their readback text; used for ONE_OF and ONE_OF_OR_FREE
     */
    private Map<String, String> possibleContent;
    private OnExecutedListener onExecutedListener;

    public VoiceToken(List<String> triggerCommands, Object userObj, ContentType contentType, OnExecutedListener onExecutedListener)
    {
        this(triggerCommands, userObj, contentType, null, onExecutedListener);
    }

    public VoiceToken(List<String> triggerCommands, Object userObj, ContentType contentType, Map<String, String> possibleContent, OnExecutedListener onExecutedListener)
    {
        this.triggerCommands = triggerCommands;
        this.userObj = userObj;
        this.contentType = contentType;
        this.possibleContent = possibleContent;
        this.onExecutedListener = onExecutedListener;
    }

    public void setSingleMatch(boolean isSingleMatch)
    {
        this.isSingleMatch = isSingleMatch;
    }

    public boolean isSingleMatch()
    {
        return isSingleMatch;
    }

    public Object getUserObj()
    {
        return userObj;
    }

    public void setUserObj(Object userObj)
    {
        this.userObj = userObj;
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(ContentType contentType)
    {
        this.contentType = contentType;
    }

    public List<String> getTriggerCommands()
    {
        return triggerCommands;
    }

    public void setTriggerCommands(List<String> triggerCommands)
    {
        this.triggerCommands = triggerCommands;
    }

    public Map<String, String> getPossibleContent()
    {
        // A null map is replaced by a new empty map, so callers can look values up without a null
        // check, but puts into that returned map are not kept.
        return this.possibleContent != null ? this.possibleContent : new HashMap<>();
    }

    public void setPossibleContent(Map<String, String> possibleContent)
    {
        this.possibleContent = possibleContent;
    }

    public void setOnExecutedListener(OnExecutedListener onExecutedListener)
    {
        this.onExecutedListener = onExecutedListener;
    }

    /**
     * Without a listener, execute returns false, so the runner treats the token as not matched.
     */
    public boolean execute(String match)
    {
        if (onExecutedListener != null)
            return onExecutedListener.onExecuted(this, match);
        return false;
    }

    public String toString()
    {
        // Every phrase is quoted and followed by ", ", so ["a","b"] prints as ["a", "b", ].
        StringBuilder sb = new StringBuilder("[");
        for(String s : triggerCommands)
          sb.append("\""+s+"\", ");
        sb.append("]");
        return sb.toString();
    }
}
