package net.fennetro.xbservice;

import java.util.HashMap;
import java.util.Map;

import org.zenviVex.util.StringPairTokenizer;

/**
 * UserTag holds the configured properties of a user tag, for example its key and labels.
 */
public class UserTag {
	/**
	 * Replaced by the constructor's parse result.
	 */
	private Map<String, String> tagProperties = new HashMap<String, String>();

	/**
	 * A userTag has the form: key:value;key2:value2,key:value;key2:value2
	 * 
	 * @param spec
	 */
	public UserTag(String spec) {
		// Inside one tag, pairs are split on ';', key and value on ':', and '"' is passed as the
		// quote character, e.g. "key:a;label:Alarm" gives key=a and label=Alarm.
		tagProperties = StringPairTokenizer.CSVToMap(spec, ';', '"', ':');
	}

	/**
	 * @param userTagsConfigured = userTag0,userTag1,...
	 * @return Map: key:userTag0 value: userTag0 object
	 */
	public static Map<String, UserTag> getUserTagsConfigured(String userTagsConfigured) {
		if (userTagsConfigured == null || userTagsConfigured.length() == 0)
			return new HashMap<String, UserTag>();
		// Tags are split on ',' before parsing, so a tag value cannot contain a comma.
		String[] userTagsDefined = userTagsConfigured.split(",");
		Map<String, UserTag> ret = new HashMap<String, UserTag>();
		for (String tagStr : userTagsDefined) {
			UserTag userTag = new UserTag(tagStr);
			// A tag without "key" is stored under "", and a later tag with the same key replaces
			// the earlier one.
			ret.put(userTag.getKey(""), userTag);
		}
		return ret;
	}

	/**
	 * Strips a leading "userTag_" or "@userTag_" from the given name.
	 * 
	 * @param userTagName
	 * @return The name without the prefix, "" for null or empty input
	 */
	public static String toUserTagName(String userTagName) {
		if (userTagName == null || userTagName.length() == 0)
			return "";
		if (userTagName.startsWith("userTag_"))
			return userTagName.substring("userTag_".length());
		if (userTagName.startsWith("@userTag_"))
			return userTagName.substring("@userTag_".length());
		return userTagName;
	}

	public String getKey(String defaultKey) {
		return tagProperties.getOrDefault("key", defaultKey);
	}

	public String getLabel(String defaultLabel) {
		return tagProperties.getOrDefault("label", defaultLabel);
	}

	public String getLabelNegated(String defaultLabelNegated) {
		return tagProperties.getOrDefault("labelNegated", defaultLabelNegated);
	}

	public String toString() {
		return getKey("");
	}
}
