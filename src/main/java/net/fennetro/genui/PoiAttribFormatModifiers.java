/*
 * Splits an attribute input id of the form "attribName.modifier0.modifier1", which may carry a
 * "//"-qualified key in front, into a base id and an ordered list of at most two trimmed format
 * modifiers. The constructor does all the parsing. After that, the query methods only read the
 * modifier list, and the two remove methods are the only way it shrinks. getInputId rebuilds an id
 * from the base and whatever modifiers remain, so removals show up in its result.
 */
package net.fennetro.genui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * The modifiers for converting the value.
 */
public final class PoiAttribFormatModifiers {
	
	public static final String FORMAT_SEP = ".";
	
	/**
	 * Kept in parse order with no empty or blank entries and at most two of them. Index 0 is what
	 * the "1" accessors read and index 1 is what the "2" accessors read.
	 */
	private List<String> formatModifiers = new ArrayList<String>();

	private final String inputIdOrig;

	/**
	 * Starts equal to the original and is narrowed only when both a name and a modifier segment
	 * were found.
	 */
	private String inputIdBase;

	public PoiAttribFormatModifiers(String inputId) {
		if (inputId == null) inputId = "";
		this.inputIdOrig = inputId;
		this.inputIdBase = inputId;
		if (inputId.contains(FORMAT_SEP)) {
			String formatModifiers01 = "";
			String formatModifiers02 = "";
			String inputIdCompare = inputId;
			// For a "//" id the modifiers come from the inputId part of the parsed key, not the
			// whole string, so dots elsewhere in the key are not taken for separators.
			if (inputId.contains("//")) {
				PoiKey poiKey = PoiKey.parseInputIdWithFallback(inputId, null);
				inputIdCompare = poiKey.getInputId();
			}
			if (inputIdCompare.contains(FORMAT_SEP)) {
				PathId.parse(inputIdCompare, null);
				String[] arr = ReplaceVariable.toArray(inputIdCompare, FORMAT_SEP);
				// Segments are read by position: the first is the name and the second and third
				// are modifiers. Any later segment is not read.
				int len1 = 2; // "attribName.modifier0.modifier1"
				if (arr.length >= len1) {
					String attribName = arr[0];
					String formatModifier0 = arr[1];
					String formatModifier1 = null;
					if (arr.length > len1) {
						formatModifier1 = arr[2];
						if (formatModifier1 != null && formatModifier1.length() == 0) {
							// for example: attribName.toLowerCase.
							formatModifier1 = null;
						}
					}
					if (formatModifier0 != null && formatModifier0.length() == 0) {
						// the case: attribName..
						formatModifier0 = null;
					}
					// Keeps the original prefix up to and including the first "//" followed by the
					// name, so a qualified key keeps its qualifier and loses only the modifier
					// suffix.
					if (inputIdOrig.contains("//")) {
						String attribVal = "//" + attribName;
						int pos = inputIdOrig.indexOf(attribVal);
						inputIdBase = inputIdOrig.substring(0, pos + attribVal.length());
					}
					else {
						inputIdBase = attribName;
					}
					formatModifiers01 = formatModifier0;
					formatModifiers02 = formatModifier1;
				}
			}
			// Trimming stores " trim " as "trim" and drops blank segments, so "name..trim" gives
			// base "name" and the single modifier "trim".
			if (formatModifiers01 != null && formatModifiers01.trim().length() > 0) {
				formatModifiers.add(formatModifiers01.trim());
			}
			if (formatModifiers02 != null && formatModifiers02.trim().length() > 0) {
				formatModifiers.add(formatModifiers02.trim());
			}
		}
	}

	public String getInputIdBase() {
		return this.inputIdBase;
	}

	public boolean hasFormatModifier() {
		return this.formatModifiers.size() > 0;
	}

	public boolean hasFormatModifier(String modifier) {
		return this.formatModifiers.contains(modifier);
	}

	public boolean hasFormatModifierIgnoreCase(String modifier) {
		Iterator<String> iterator = this.formatModifiers.iterator();
		while (iterator.hasNext()) {
			String modifierStored = iterator.next();
			if (modifierStored.equalsIgnoreCase(modifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returning right after the removal ends the loop, so the iterator never advances over the
	 * changed list. Only the first case-insensitive match is removed.
	 */
	public boolean removeFormatModifierIgnoreCase(String modifier) {
		Iterator<String> iterator = this.formatModifiers.iterator();
		while (iterator.hasNext()) {
			String modifierStored = iterator.next();
			if (modifierStored.equalsIgnoreCase(modifier)) {
				this.formatModifiers.remove(modifierStored);
				return true;
			}
		}
		return false;
	}
	
	public boolean removeFormatModifier(String modifier) {
		return this.formatModifiers.remove(modifier);
	}
	
	public boolean has_toBool() {
		boolean hasBool = this.formatModifiers.contains("toBool");
		return hasBool;
	}

	public boolean has_toIntegral() {
		boolean hasIntegral = this.formatModifiers.contains("toIntegral");
		return hasIntegral;
	}

	public boolean has_toDecimal() {
		boolean hasDecimal = this.formatModifiers.contains("toDecimal");
		return hasDecimal;
	}

	/**
	 * All three checks are case-sensitive, so a modifier written "tobool" counts for none of them.
	 */
	public boolean hasTypeConverter() {
		return has_toBool() || has_toIntegral() || has_toDecimal();
	}
	
	/**
	 * Converts a String to Upper case 
	 */
	public boolean has_toUpperCase() {
		boolean hasToUpperCase = this.formatModifiers.contains("toUpperCase");
		return hasToUpperCase;
	}

	/**
	 * Converts a String to have all characters lower case
	 */
	public boolean has_toLowerCase() {
		boolean hasToLowerCase = this.formatModifiers.contains("toLowerCase");
		return hasToLowerCase;
	}
	
	/**
	 * Trim the value
	 */
	public boolean has_trim() {
		boolean hasTrim = this.formatModifiers.contains("trim");
		return hasTrim;
	}

	public boolean hasFormatModifier1() {
		return this.formatModifiers.size() > 0;
	}

	/**
	 * Returns "" rather than null when there are no modifiers, so the string comparisons in the
	 * isFormatModifier1 methods are then simply false.
	 */
	public String getFormatModifier1() {
		String ret = "";
		if (this.formatModifiers.size() > 0)
			ret = this.formatModifiers.get(0);
		return ret;
	}
	
	/**
	 * The first modifier that FennetroConstants.toLocale turns into a locale wins, whatever its
	 * position.
	 */
	public Locale getFormatModifierLocale(Locale defaultLocale) {
		String[] formatModifiers = getFormatModifierArr();
		for (String formatModifier : formatModifiers) {
			Locale locale = FennetroConstants.toLocale(formatModifier, null);
			if (locale != null) {
				return locale;
			}
		}
		return defaultLocale;
	}
	
	/**
	 * Returns the first modifier that Integer.valueOf accepts, so modifiers ["toDecimal", "2"]
	 * give 2. "2.5" is skipped, and if no modifier parses, defaultVal is returned.
	 */
	public int getFormatModifierNumeric(int defaultVal) {
		String[] formatModifiers = getFormatModifierArr();
		for (String formatModifier : formatModifiers) {
			try {
				return Integer.valueOf(formatModifier);
			} catch (NumberFormatException ex) {
				continue;
			}
		}
		return defaultVal;
	}
	
	/**
	 * Whether the "UTC" modifier is given (case insensitive).
	 */
	public boolean hasFormatModifierUTC() {
		return hasFormatModifierIgnoreCase("UTC");
	}

	/**
	 * Looks only at the first modifier and leaves out "humanReadableLabel".
	 */
	public boolean hasFormatModifier1List() {
		boolean isListed = isFormatModifier1Label() || isFormatModifier1Key() || isFormatModifier1KeyLabel();
		return isListed;
	}
	
	public boolean isFormatModifier1HumanReadableLabel() {
		return "humanReadableLabel".equals(getFormatModifier1());
	}
	
	public boolean isFormatModifier1Label() {
		return "label".equals(getFormatModifier1());
	}
	
	public boolean isFormatModifier1Key() {
		return "key".equals(getFormatModifier1());
	}
	
	public boolean isFormatModifier1KeyLabel() {
		return "key+label".equals(getFormatModifier1());
	}
	
	public boolean hasFormatModifier2() {
		return this.formatModifiers.size() > 1;
	}

	public String getFormatModifier2() {
		String ret = "";
		if (this.formatModifiers.size() > 1)
			ret = this.formatModifiers.get(1);
		return ret;
	}
	
	public String[] getFormatModifierArr() {
		String[] ret = new String[this.formatModifiers.size()]; 
		formatModifiers.toArray(ret);
		return ret;
	}

	/**
	 * An overload taking a String, not Object.equals. It parses the argument and compares only the
	 * modifier lists, order included, so "a.trim" matches "b.trim" but "a.trim.UTC" does not match
	 * "a.UTC.trim".
	 */
	public boolean equals(String inputId) {
		PoiAttribFormatModifiers tmp = new PoiAttribFormatModifiers(inputId);
		return this.formatModifiers.equals(tmp.formatModifiers);
	}
	
	public String getInputIdOrig() {
		return this.inputIdOrig;
	}
	
	/**
	 * Joins the base and the remaining modifiers with the separator through
	 * StringPairTokenizer.arrayToCSV. With no modifiers, the base alone is returned.
	 */
	public String getInputId() {
		String ret = "";
		if (!hasFormatModifier())
			ret = getInputIdBase();
		else
			ret = getInputIdBase() + FORMAT_SEP + StringPairTokenizer.arrayToCSV(this.getFormatModifierArr(), FORMAT_SEP);
		return ret;
	}

	public String toString() {
		return getInputId() + this.formatModifiers.toString();
	}

}
