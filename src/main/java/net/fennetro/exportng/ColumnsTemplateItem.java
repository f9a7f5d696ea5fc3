package net.fennetro.exportng;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.PathId;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.UserTag;
import net.fennetro.xbservice.account.AccountTO;

/**
 * represents the strings like "${in0:percent}" or "in0:percent=squared"
 */
public final class ColumnsTemplateItem {

	private PoiConfigManager poiConfigManager;

	private PoiConfig poiConfig;

	/**
	 * e.g. "${in0:percent}"
	 */
	private String rawStr;
	/**
	 * not necessarily identical to rawStr, because rawStr could use ${windSpeed}, whereas pathId
	 * is taken from the matching PoiAttribConfig
	 */
	private final PathId pathId;
	private final PathId pathIdProbablyWithFormatModifier;

	/**
	 * might be null if no mapping to a PoiAttribConfig was carried out
	 */
	private PoiAttribConfig poiAttribConfig;



	/**
	 * pathIdProbablyWithFormatModifier must not be null. The config's path id wins over the given
	 * one when a config is passed. poiConfig stays null.
	 */
	public ColumnsTemplateItem(
				PathId pathIdProbablyWithFormatModifier
				, PoiAttribConfig poiAttribConfig
				, PoiConfigManager poiConfigManager
	) {
		this.poiConfigManager = poiConfigManager;

		// store "${in3:percent}" or "${in3:percent=true}"
		this.pathIdProbablyWithFormatModifier = pathIdProbablyWithFormatModifier;
		setRawStr(pathIdProbablyWithFormatModifier.toString());

		PathId pathId_ = null;
		if (poiAttribConfig != null) {
			pathId_ = poiAttribConfig.getPathId();
		} else {
			pathId_ = pathIdProbablyWithFormatModifier;
		}
		this.pathId = pathId_;
		this.poiAttribConfig = poiAttribConfig;
	}


	public ColumnsTemplateItem(
				PathId pathIdProbablyWithFormatModifier
				, PoiConfig poiConfig
				, PoiConfigManager poiConfigManager
	) {
		this.poiConfigManager = poiConfigManager;
		this.poiConfig = poiConfig;

		// store "${in3:percent}" or "${in3:percent=true}"
		this.pathIdProbablyWithFormatModifier = pathIdProbablyWithFormatModifier;
		setRawStr(pathIdProbablyWithFormatModifier.toString());

		pathIdProbablyWithFormatModifier.isParent();

		PathId pathId_ = pathIdProbablyWithFormatModifier;
		if (poiConfig != null) {
			// poiAttribConfig stays null when the search finds nothing.
			PoiAttribConfig paConfig = poiConfig.getPoiAttribConfigSearch(pathIdProbablyWithFormatModifier);
			if (paConfig != null) {
				pathId_ = paConfig.getPathId();
			}
			this.poiAttribConfig = paConfig;
		}
		this.pathId = pathId_;
	}

	/**
	 * poiAttribConfig must not be null. Raw string, path id and path with modifier all come from
	 * it.
	 */
	public ColumnsTemplateItem(
			PoiAttribConfig poiAttribConfig
			, PoiConfigManager poiConfigManager
	) {
		this.poiConfigManager = poiConfigManager;
		this.poiAttribConfig = poiAttribConfig;
		PathId pathId_ = poiAttribConfig.getPathId();
		this.pathId = pathId_;
		setRawStr(pathId_.toString());
		this.pathIdProbablyWithFormatModifier = pathId_;
	}


	/**
	 * maps ids of image, signature and audio columns like {@code signatureCsv1} to {@code signature}
	 * and {@code imageCsv2} to {@code image2}
	 * @return the mapped id, or the input if it doesn't match
	 */
	public static String mostUglyHack(String str) {
		// An id starting with "${" never matches, so wrapped ids pass through unchanged.
		boolean startMatches = str != null
                && (str.startsWith("image")
                || str.startsWith("signature")
                || str.startsWith("audio"));
        if (startMatches) {
            int index = str.indexOf("Csv");
            if (index > 0) {
                // Only one character after "Csv" is kept. For example "imageCsv12" becomes
                // "image1" and "audioCsv3x" becomes "audio3".
                String strAfterCsv = str.substring(index + "Csv".length(), index + "Csv".length()+ 1);
                // Index 1 maps to the plain name: "signatureCsv1" becomes "signature".
                if (strAfterCsv.equals("1")) {
                    strAfterCsv = "";
                }
                String res = str.substring(0, index) + strAfterCsv;
                if (str.endsWith("}")) {
                    return res + "}";
                } else {
                    return res;
                }
            }
        }
        return str;
    }

	public ColumnsTemplateItem(String id, PoiConfig poiConfig, PoiConfigManager poiConfigManager) {
		id = mostUglyHack(id);
		this.poiConfig = poiConfig;
		this.poiConfigManager = poiConfigManager;
		this.rawStr = id;
		String idBase = trimBraces(id);

		boolean isGuessLegal = false;
		boolean isGuessLegalAncestor = idBase.startsWith("@");
		PathId.Opts opts = new PathId.Opts(isGuessLegal, false, true);
		if (poiConfig != null) {
			// Legacy ancestors are guessed only when both config and manager are present.
			if (poiConfigManager != null) {
				String poiUniqueId = poiConfig.getPoiUniqueId();
				opts.setGuessLegacyAncestors(poiUniqueId, poiConfigManager);
			}
		}
		this.pathIdProbablyWithFormatModifier =  new PathId(idBase, opts);

		// With a format modifier no PoiAttribConfig is looked up. poiAttribConfig stays null, so
		// getMaximumFractionDigits returns 2.
		if (this.pathIdProbablyWithFormatModifier.hasFormatModifier()) {
			this.pathId = this.pathIdProbablyWithFormatModifier.getPathIdNoFormatModifier();
			return;
		}
		PathId pathId_ = this.pathIdProbablyWithFormatModifier;
		if (poiConfig != null) {
			if (pathIdProbablyWithFormatModifier.isParent()) {
				if (poiConfigManager != null) {
					// An "@" id is first looked up directly by its base id. If found, the search
					// below is skipped.
					if (isGuessLegalAncestor) {
						// try to resolve it rather ugly
						poiAttribConfig = poiConfig.getPoiAttribConfig(idBase);
					}
					// here we actually do the resolution of hidden ancestors
					PoiAttribConfig ancestor = poiConfigManager.getAncestorPoiAttribConfig(poiConfig.getPoiUniqueId(), pathIdProbablyWithFormatModifier);
					if (ancestor != null) {
						// e.g. "${@poiReference}#poiAttributes.batteryPercentage
						String pathStr = pathIdProbablyWithFormatModifier.toString();
						PathId reached = ancestor.getPathId();
						// The path up to and including the last "parent." is kept, and the
						// ancestor's path is appended after it.
						int indexLastAtParent = pathStr.lastIndexOf("parent.");
						if (indexLastAtParent >= 0) {
							pathStr = pathStr.substring(0, indexLastAtParent+"parent.".length());
						}
						pathId_ = new PathId(pathStr + reached.toString());
					}
				}
			}
			// A config found by search replaces any path resolved through the ancestor above.
			if (poiAttribConfig == null) {
				PoiAttribConfig paConfig = poiConfig.getPoiAttribConfigSearch(pathIdProbablyWithFormatModifier);
				poiAttribConfig = paConfig;
				if (paConfig != null) {
					pathId_ = paConfig.getPathId();
				}
			}
		}
		this.pathId = pathId_;
	}


	/**
	 * @return the label of the column, translated where possible
	 */
	public String getLabel(Locale locale, Translations translations, AccountTO account) {
		PathId pathId = this.getPathId();
		String inputIdBase = this.getInputIdBase();
		String uid = null;
		if (this.poiConfig != null) {
			uid = this.poiConfig.getPoiUniqueId();
		}
		String language = FennetroConstants.getLanguageComplete(locale, null);

		if (account != null && inputIdBase != null && inputIdBase.startsWith("userTag_")) {
			String tagName = UserTag.toUserTagName(inputIdBase);
			String tagLabel = account.getUserTagLabel(tagName, tagName);
			return tagLabel;
		}

		if (translations != null && this.isTranslatable()) {
			String mapKey = "AbstractWriter." + inputIdBase;
			String translation = translations.getTranslation(locale, mapKey, null);
			if (translation != null && translation.length() > 0) {
				return translation;
			}
		}
		if (translations != null && this.isTranslatable()) {
			String mapKey = "poi_" + inputIdBase;
			String translation = translations.getTranslation(locale, mapKey, null);
			if (translation != null && translation.length() > 0) {
				return translation;
			}
		}
		if (this.poiAttribConfig != null) {
			String t = this.poiAttribConfig.getLabelTranslated(language, null);
			if (t != null) {
				return t;
			}
		}
		if (this.poiConfig != null) {
			PoiAttribConfig paConfig = poiConfig.getPoiAttribConfig(pathId);
			if (paConfig != null) {
				String t = paConfig.getLabelTranslated(language, null);
				if (t != null) {
					return t;
				}
			}
		}
		if (this.poiConfigManager != null) {
			PoiAttribConfig paConfig = this.poiConfigManager.lookupPoiAttribConfig(uid, pathId, locale);
			String t = paConfig.getLabelTranslated(language, null);
			if (t != null) {
				return t;
			}
		}
		return inputIdBase;
	}

	/**
	 * e.g. in "${@poiReference}#poiAttributes.BatteryPercentage", the attribute refers to the poiReference.
	 * @return the PoiAttribConfig of the ancestor, or null
	 */
	public PoiAttribConfig getPoiAttribConfigAncestor() {
		// Items built from a PoiAttribConfig or a PathId with attribute config have no poiConfig,
		// so this returns null for them.
		if (poiAttribConfig == null) {
			return null;
		}
		if (this.poiConfig == null || poiConfigManager == null) {
			return null;
		}
		String poiUniqueId = this.poiConfig.getPoiUniqueId();
		PoiAttribConfig paAncestor = poiConfigManager.getAncestorPoiAttribConfig(poiUniqueId, this.pathId);
		return paAncestor;
	}

	/**
	 * @return the path id of the ancestor, or null
	 */
	public PathId getPathIdAncestor() {
		PoiAttribConfig paAncestor = this.getPoiAttribConfigAncestor();
		if (paAncestor != null) {
			return paAncestor.getPathId();
		}
		return null;
	}

	private void setRawStr(String rawStr) {
		this.rawStr = rawStr;
		// For example "ts" is stored as "${ts}". A string already starting with "${" is kept as
		// is.
		boolean tryGuessPureId = rawStr.startsWith("${");
		if (!tryGuessPureId) {
			rawStr = "${" + rawStr + "}";
			this.rawStr = rawStr;
		}
	}

	public String getRawStr() {
		return rawStr;
	}

	public String getPathIdStr() {
		return pathId.toString();
	}

	public String getPathIdProbablyWithFormatModifierStr() {
		return pathIdProbablyWithFormatModifier.toString();
	}

	/**
	 *
	 * @return e.g. "2" if the columnItem with an id like "in0:percent" was configured with a decimal precision of 2
	 */
	public int getMaximumFractionDigits() {
		// Default precision when no attribute config is attached.
		if (this.poiAttribConfig == null) {
			// we lost the information
			return 2;
		}
		return this.poiAttribConfig.getMaximumFractionDigits();
	}

	/**
	 * Extracts the content of the first ${...} (or uses the input if there are no braces)
	 * and strips everything from the equal-sign on.
	 * <p>Trimming whitespace is <i>not</i> the responsibility of this function.
	 */
	public static String trimBraces(String id) {
		// For example "${in0:percent=squared}" gives "in0:percent" and "in0=5" gives "in0". Only
		// the first ${...} is used. A leading "=" is kept because only an index above 0 cuts.
		String returnValue;

		/* Here we tolerate braces. */
		String hasBracePat = "\\$\\{(.*?)\\}";
		Matcher m = Pattern
			.compile(hasBracePat)
			.matcher(id);
		if (m.find()) {
			returnValue = m.group(1);
		} else {
			returnValue = id;
		}

		if (returnValue != null) {
			// also strip the defaultValue
			int iDefaultStart = returnValue.indexOf("=");
			if (iDefaultStart > 0) {
				returnValue = returnValue.substring(0, iDefaultStart);
			}
		}

		return returnValue;
	}

	public String getInputIdBase() {
		return this.pathId.guessAttribId("");
	}

	public String getInputIdWithModifier() {
		String tail = pathIdProbablyWithFormatModifier.getTailAllStr();
		return tail;
	}

	/**
	 * Without an explicit modifier, whatever the path with modifier has beyond pathId counts as
	 * the modifier. So hasFormatModifier can be true even when PathId.hasFormatModifier is false.
	 */
	public String[] getFormatModifier() {
		if (this.pathIdProbablyWithFormatModifier.hasFormatModifier()) {
			return this.pathIdProbablyWithFormatModifier.getFormatModifiers();
		} else {
			return this.pathIdProbablyWithFormatModifier.getTailStr(this.pathId);
		}
	}

	/**
	 * These overload rather than override Object.equals, so List.contains and List.remove use
	 * identity. ColumnsTemplate therefore searches by hand.
	 */
	public boolean equals(ColumnsTemplateItem other) {
		return this.equals(other, false);
	}

	/**
	 * @param abandonFormatModifier if the raw strings and the path ids with format modifier
	 * don't match, the path ids without format modifier are compared
	 * @return true if the raw strings or the pathIdProbablyWithFormatModifier are equal
	 */
	public boolean equals(ColumnsTemplateItem other, boolean abandonFormatModifier) {
		if (other == null) {
			return false;
		}
		boolean ret;
		// True if either the raw strings or the paths with modifier match. The paths without
		// modifier are compared only when abandonFormatModifier is set.
		ret = this.rawStr.equals(other.rawStr)
			|| this.pathIdProbablyWithFormatModifier.equals(other.pathIdProbablyWithFormatModifier);
		if (ret || !abandonFormatModifier) {
			return ret;
		} else {
			ret = this.pathId.equals(other.pathId);
		}
		return ret;
	}


	public boolean equals(String idBase) {
		// The other item has no config, so its path id is the one parsed from the string.
		ColumnsTemplateItem other = new ColumnsTemplateItem(idBase, null, null);
		if (this.equals(other, true)) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	public String toString() {
		return rawStr + " -> " + pathIdProbablyWithFormatModifier.toString();
	}

	public boolean hasFormatModifier() {
		return this.getFormatModifier().length > 0;
	}


	/**
	 * @return true if the column item is translatable (numeric inputs, analog inputs and
	 * items formatted as key or label are not)
	 */
	public boolean isTranslatable() {
		// Bare numbered inputs are excluded by length. For example "in3", "out1" and "win2" are
		// not translatable, but "in12" is.
		String id = getInputIdBase();
		if (id.startsWith("inAnalog")) {
			return false;
		}
		//HACK
		if (id.length() == 3 && id.startsWith("in")) {
			return false;
		}
		if (id.length() == 4 && id.startsWith("out")) {
			return false;
		}

		if (id.length() == 4 && id.startsWith("win")) {
			return false;
		}

		String[] str = this.getFormatModifier();

		if (str.length == 0) {
			return true;
		}
		// Only the last modifier decides. "key", "label" and "key+label" output ids or labels, not
		// translations.
		String last = str[str.length - 1];
		if ("key".equals(last) ||
			"key+label".equals(last) ||
			"label".equals(last)) {
			return false;
		}
		return true;
	}

	public PoiAttribConfig getPoiAttribConfig() {
		return poiAttribConfig;
	}

	public void setPoiAttribConfig(PoiAttribConfig poiAttribConfig) {
		this.poiAttribConfig = poiAttribConfig;
	}

	public PathId getPathId() {
		return pathId;
	}

	public PathId getPathIdProbablyWithFormatModifier() {
		return pathIdProbablyWithFormatModifier;
	}

}
