package net.fennetro.util;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.genui.PoiConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
  * Path to an attribute inside a gpsData, split into tokens at PATH_SEP and optional format modifiers at FORMAT_SEP.
  *
  * Full notation: namespace'.'name(['.'name]...)
  * e.g. 'std' or 'parent.poi' or 'std.gp.battery' etc.
  *
  * Short notation (only parsed with Opts.parseLegacy): '@attrname' gets converted to either 'std' or 'poi' namespace,
  * '@@attrname' additionally gets a 'parent' prefix (or the ancestor path found by the poi config manager).
  *
  * This class offers quick builders to build pathIds (STD, STD_LOC, POI, PARENT_STD, PARENT_POI).
  */

 public final class PathId implements Comparable<PathId>{

	/**
	 * Separator between the path and its format modifiers. A piece like 'speed#km' gives the token
	 * 'speed' and the modifier 'km'.
	 */
	public static final String FORMAT_SEP = "#";
	public static final String PATH_SEP = ".";
	 
	/**
	 * Never null: initOpts replaces a null argument with the defaults.
	 */
	private final Opts opts;
    /**
     * Split path tokens, never null
     */
    private final String[] tokens;
	/** The full path string */
    private final String pathStr; 
	
	
	/**
	 * @param of can be a PathId instance or any object whose string form is parsed
	 * @param opts parsing options, defaults are used if null
	 */
	public PathId(Object of, Opts opts)  {
		this.opts = initOpts(opts);
		
		String inputStr = "";
		// A PathId input keeps its path string and shares its token array. Its format modifiers
		// are not carried over, so the copy reports none even if its path string still holds a '#'
		// part.
		if (of instanceof  PathId) {
			PathId sOf = (PathId) of;
			if (sOf.pathStr != null) {
				pathStr = sOf.pathStr;
			} else {
				pathStr = "";
			}
			// copy is already splitted
			if (sOf.tokens.length >0) {
				this.tokens = sOf.tokens;
			} else {
				this.tokens = new String[0];
			}
			formatModifiers = new String[0];
			return;
		}

		// A null input is parsed as the empty string.
		inputStr = of != null ? of.toString() : "";
		inputStr = inputStr.trim();

		if (this.opts.parseLegacy) {
			String legacyStr = inputStr;
			// Tested before anything is stripped. '@@name' also matches the single '@' test, so
			// both flags are true for it.
			boolean legacy2At = inputStr.startsWith("@@");
			boolean legacy1At = inputStr.startsWith("@");
			if (legacy1At)  {
				// example @distance
				String attrName = inputStr.substring(1);
				if (attrName.startsWith("@")) {
					attrName = attrName.substring(1);
				}
				// Only a slash after the first character cuts. '/gp/battery' becomes 'battery',
				// while '/battery' keeps its slash.
				int posSlash = attrName.lastIndexOf("/");
				if (posSlash > 0) {
					// remove prefixes like /gp/...
					attrName = attrName.substring(posSlash + 1);
				}
				if (this.opts.guessNamespace) {
					// guess if its a std or poi namespace
					String namespace = "poi.";
					// A name with a std formatter goes to 'std', every other name goes to 'poi'.
					if (GpsDataKeys.FORMATTERS_STD.get(attrName) != null) {
						namespace = "std.";
					}
					inputStr = namespace + attrName;
				} else {
					// all legacy to poi
					inputStr = "poi." + attrName;
				}
				// Without a config manager, '@@' always means 'parent'. With one, the lookup gets
				// the raw '@@' string; if it finds no ancestor, the path stays without any parent
				// prefix.
				if (legacy2At) {
					if (this.opts.poiConfigManager == null) {
						// assume parent by default
						inputStr = "parent." +  inputStr;
					} else {
						// best guess the ancestor path of the poi from the poi config data
						PathId ancestorPath = this.opts.poiConfigManager.findAncestorPathLegacy(this.opts.poiUniqueId, legacyStr);
						if (ancestorPath != null) {
							inputStr = ancestorPath.append(inputStr).toString();
						}
					}
				}
			} else {
				// This is a plain prefix test with no separator, so any string beginning with
				// these letters is kept as written.
				if (inputStr.startsWith("std") || inputStr.startsWith("poi") || inputStr.startsWith("parent")) {
					//ok no change here - already non-legacy namespace
				} else {
					if (inputStr.equals(GnssInfoKeys.KEY_LAT) || inputStr.equals(GnssInfoKeys.KEY_LON)) {
						inputStr = "std.loc" + "." + inputStr;
					} else {
						if (this.opts.guessNamespace) {
							// guess if its a std or poi namespace
							String namespace = "poi.";
							if (GpsDataKeys.FORMATTERS_STD.get(inputStr) != null) {
								namespace = "std.";
							}
							inputStr = namespace + inputStr;
						} else {
							// Without guessing, plain names go to 'std', while '@' names above go
							// to 'poi'.
							inputStr = "std." + inputStr;
						}
					}
				}
			}
		}
		// The stored path string keeps any '#' modifier part, so toString, equals and hashCode see
		// it even though the tokens do not.
		this.pathStr = inputStr;

		// This local shadows the field. It is the same string as the one just stored.
		String pathStr = inputStr.toString();
		// Empty input throws with the default options. With doThrow off it yields an empty path
		// with no tokens.
		if (pathStr == null || pathStr.isEmpty()) {
			if (this.opts.doThrow) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "PathId string is empty");
			} else  {
				this.tokens = new String[0];
				formatModifiers = new String[0];
			}
		} else {
			// The check runs on the whole string, so a separator that appears only in the modifier
			// part also passes.
			if (this.opts.atLeastOneSep && pathStr.indexOf(PATH_SEP) == -1) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,"PathId must contain path separator '" + PATH_SEP + "'");
			}

			ArrayList<String> tokensList = new ArrayList<>();
			ArrayList<String> modifierList = new ArrayList<>();

			List<String> tokArr = FennetroConstants.splitFormatModifiers(pathStr);
			for (String tok : tokArr) {
				// Once a modifier has been seen, every later piece is taken as a modifier.
				if (modifierList.size() > 0) {
					modifierList.add(tok);
				} else {
					//see if we reached a format redefinition with #:
					String FSEP = "#";
					int iMod = tok.indexOf(FSEP);
					// The test is for '> 0', so a piece that starts with '#' stays a path token as
					// a whole.
					if (iMod > 0) {
						String subToken = tok.substring(0, iMod);
						tokensList.add(subToken);
						subToken = tok.substring(iMod + 1);
						modifierList.add(subToken);
					} else {
						tokensList.add(tok);
					}
				}
			}

			this.tokens = tokensList.toArray(new String[0]);
			formatModifiers = modifierList.toArray(new String[0]);
		}

	}
	
	public PathId(Object of) {
		this(of, new Opts());
	}

    /**
     * Explicit constructor from tokens. Note that the string given by toString() is a MERGE of the tokens again, 
     * and will not be same in case the token array contained dots inside a token as well!!
     * @param tokens split internal tokens
     */
    public PathId(String[] tokens) {
    	// The given array is stored as is, without a copy.
    	this.opts = initOpts(null);
        this.tokens = tokens != null ? tokens : new String[0];
        formatModifiers = new String[0];
        pathStr = String.join(PATH_SEP, this.tokens);
    }

    /**
     * A path stays as it is, anything else is put into the poi namespace.
     */	
	public static PathId PARSE_DEFAULT_POI(String name) {
		if (isPath(name)) {
			return new PathId(name);
		} else {
			return POI(name);
		}
	}	
	
			
	   
	public static PathId STD(String name)  {
		if (name == null) return null;
		name = name.trim();
		if (name.length() == 0) return null;
		// An existing 'std.' prefix is not doubled.
		if (name.startsWith("std" + PATH_SEP)) {
			return new PathId(name);
		} else {
			return new PathId("std" + PATH_SEP + name);
		}
	}	
	
	
	
	public static PathId STD_LOC(String name)  {
		if (name == null) return null;
		name = name.trim();
		if (name.length() == 0) return null;
		// Built as the std path of the location key with the name appended.
		return STD(GnssInfoKeys.KEY_LOC).append(name);
	}		

	public static PathId POI(String name)  {
		if (name == null) return null;
		name = name.trim();
		if (name.length() == 0) return null;
		if (name.startsWith("poi" + PATH_SEP)) {
			return new PathId(name);
		} else {
			return new PathId("poi" + PATH_SEP + name);
		}
	}	
	
	public static PathId PARENT_STD(String name)  {
		if (name == null) return null;
		name = name.trim();
		if (name.length() == 0) return null;
		// A name that already starts with 'parent.' is used as is, with no 'std' inserted.
		if (name.startsWith("parent" + PATH_SEP)) {
			return new PathId(name);
		} else {
			return new PathId("parent" + PATH_SEP + "std" + PATH_SEP + name);
		}
	}	
	
	public static PathId PARENT_POI(String name)  {
		if (name == null) return null;
		// Unlike the other builders, the name is used as given, without trimming.
		if (name.length() == 0) return null;
		if (name.startsWith("parent" + PATH_SEP)) {
			return new PathId(name);
		} else {
			return new PathId("parent" + PATH_SEP + "poi" + PATH_SEP + name);
		}
	}
	

	public static PathId append(PathId prefix, String middle)  {
		if (prefix == null) return null;
		// Here the middle part is not trimmed, unlike in the instance append.
		if (middle == null || middle.length() == 0) return prefix;
		return new PathId(prefix.getPathStr() + PATH_SEP + middle) ;
	}	

	
	private boolean usesFormatSep() {
		String str = this.pathStr.toString();
		return str.contains(FORMAT_SEP);
	}
	
	/**
	 * @param name middle token to append
	 * @return appended PathId from the input
	 */
	public PathId append(String name)  {
		if (name != null) {
			name = name.trim();
			if (name.length() != 0) {
				// Parsed again with default options, so the modifiers are rebuilt from the joined
				// string.
				String  path_new = this.getPathStr() + PATH_SEP + name;
				return new PathId (path_new);
			} 
		}
		return this;
	}
	
	/**
	 * @return the new stripped path
	 */
	public PathId stripFirst()  {
		String thisStr = this.getPathStr();
		if (thisStr.length() == 0) return null;

		// Works on the path string, so a '#' modifier part stays in the result. A path with no
		// separator yields null.
		int i = thisStr.indexOf(PATH_SEP);
		if (i < 0) return null;
		
		return new PathId(thisStr.substring(i+1));
	}

	/**
	 * @return the new stripped path that has no parent at the beginning
	 */
	public PathId getStrippedParents()  {
		if (!isParent()) {
			return this;
		}

		PathId result = new PathId(this.toString());

		// A path made only of parents ends as null. For example, 'parent.parent' becomes 'parent',
		// which then becomes null.
		while (result != null && result.isParent()) {
			result = result.stripFirst();
		}

		return result;
	}

    Opts initOpts(Opts opts)  {
        if (opts == null) return new Opts();
        else return opts;
    }


    public boolean equals(PathId pid) {
        String str = this.getPathStr();
        // An empty path never equals anything, not even another empty path.
        if (str.length() == 0) return false;
        if (pid == null) return false;
        return pathStr.equals(pid.getPathStr());
    }

    @Override
    public boolean equals(Object o) {
    	if (o instanceof PathId) {
    		return equals((PathId) o);
    	} else {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
        // Based on the same path string as equals, so the two stay consistent.
        return pathStr.hashCode();
    }

    public boolean equalsIgnoreCase(PathId pid) {
        String str = this.getPathStr();
        if (str.length() == 0) return false;
        if (pid == null) return false;
        return pathStr.equalsIgnoreCase(pid.getPathStr());
    }

    public boolean equals(String str) {
        String thisPathStr = this.getPathStr();
        if (thisPathStr.length() == 0) return false;
        if (str == null) return false;
        return pathStr.equals(str);
    }

    public boolean equalsIgnoreCase(String str) {
        String thisPathStr = this.getPathStr();
        if (thisPathStr.length() == 0) return false;
        if (str == null) return false;
        return pathStr.equalsIgnoreCase(str);
    }

	 /**
	  * Supports next to single tokens:
	  * - absolute pathstr
	  * - short '@' notation converted to the poi namespace and compared again
	  * - short relative one token 'attribName' compared to the last element
	 * @param attribId either the long pathId 'std.loc.lat' or short 'lat' will match
	 * @return true if everything matches
	 */
	public boolean equalsAttribId(String attribId) {
		if (attribId == null) return false;
		attribId = attribId.trim();
		
		// long pathId
		if (this.equals(attribId)) return true;

		// if singular name and starts with a @
		if (!attribId.contains(PATH_SEP) && attribId.startsWith("@")) {
			return this.equals(POI(attribId.substring(1)));
		}
		
		// A short name matches the last token. For example, 'lat' matches 'std.loc.lat'.
		return getLastStr("").equals(attribId);
	}	

	 /**
	  * Supports next to single tokens:
	  * - absolute pathstr
	  * - single token converted to the poi ('@') or std namespace and compared again
	  * - otherwise compared to the last element
	 * @param attribId either the long pathId 'std.loc.lat' or short 'lat' will match
	 * @return true if everything matches, ignoring case
	 */
	public boolean equalsIgnoreCaseAttribId(String attribId) {
		if (attribId == null) return false;
		attribId = attribId.trim();
		
		// long pathId
		if (this.equalsIgnoreCase(attribId)) return true;

		// if singular name
		if (!attribId.contains(PATH_SEP)) {
			if (attribId.startsWith("@")) {
				if (this.equalsIgnoreCase(POI(attribId.substring(1)))) return true;
				
			} else {
				if (this.equalsIgnoreCase(STD(attribId))) return true;
			}
		}
		
		return getLastStr("").equalsIgnoreCase(attribId);
	}	

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Token access
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isValid() {
		return pathStr.length() > 0;
	}

	public boolean hasMoreThanOne() {
		return tokens.length > 1;
	}

    public String[] getTokens() {
        // This is the internal array, not a copy.
        return tokens  ;
    }
    
    public boolean containsRootTagsOnly()  {
    	// A path with more than one token must start with 'parent', and every later token must be
    	// a root tag. 'parent.std' is true, while 'std.poi' is false.
    	if (tokens.length <= 1) return true; //ok (could be literal)
    	if (!tokens[0].equals("parent")) return false; //nok (no parent on head)
    	for (int i=1;i<tokens.length;i++) { //nok (all subsequent tokens have only parent,std or poi)
    		String token = tokens[i];
    		if (token.equals("parent") || token.equals("std") || token.equals("poi")) {
    			//ok
    		} else {
    			return false;
    		}
    	}
    	//in total sum all tokens have only parent,std or poi
    	return true;
    }

	public int count() {
		return tokens.length;
	}

	public String getPathStr() {
		if (pathStr == null) return "";
		return pathStr;
	}

	public String getFirstStr(String subst) {
		return tokens.length > 0 ? tokens[0] : subst;
	}
	
	/**
	 * @return true if the path starts with 'parent'
	 */
	public boolean isParent() {
		return "parent".equals(this.getFirstStr(""));
	}

	/**
	 * @return true if the path starts with 'std'
	 */
	public boolean isStd() {
		return "std".equals(this.getFirstStr(""));
	}

	/**
	 * @return true if the path starts with 'poi'
	 */
	public boolean isPoi() {
		return "poi".equals(this.getFirstStr(""));
	}	
	
	public PathId getFirst(PathId subst) {
		String substStr = subst != null ? subst.getPathStr() : null;
		String str = getFirstStr(substStr);
		return str != null ? new PathId(str) : null;
	}	
	
	public String getFirstStr() {
		return getFirstStr("");
	}		

	public PathId getFirst() {
		return getFirst(null);
	}

	/**
	 * This is a checker to make sure the result really is the first (which means
	 * it contains no PATH_SEP).
	 * @return Will be a token without PATH_SEP
	 */
	public PathId getFirstSave() {
		PathId result = getFirst();
		
		// Tokens from the array constructor may contain separators themselves.
		if (result.getPathStr().indexOf(PATH_SEP) >= 0) {
			log.error("Unexpected PATH_SEP . found in getFirst() '" + result.getPathStr() + "' " + FennetroConstants.getStackTraceStr("DEBUG STACK TRACE"));
			String first = result.getPathStr();
			String save = toSaveToken(first);
			result = new  PathId(save);
		}
		return result;
	}
	
	/**
	 * Tries the best to return a save token of the given one.
	 * Cuts at '(' or otherwise at PATH_SEP
	 * @param first token to check
	 * @return the part before the cut
	 */
	private static String toSaveToken(String first) {
		String save;
		int j = first.indexOf(PATH_SEP);
		if (j < 0) {
			save = first;
		} else if (j == 0){
			save = "";
		} else {
			save = null;
			// prefer interpreting an array index '('
			int k = first.indexOf("(");
			if (k >= 0) {
				save = first.substring(0, k);
			} else {
				// next take a PATH_SEP
				save = first.substring(0, j);
			}
		}
		return save;
	}		
	
	// PathId from the point of view of the parent
	public String getHeadAllStr(String subst) {
		String str = "";
		// Joins all but the last token. 'std.loc.lat' gives 'std.loc'. For 0 or 1 tokens the
		// result is subst.
		for (int i=0;i<tokens.length-1;i++) {
			if (str.length() > 0) str += PATH_SEP;
			str += tokens[i];
		}
		if (str.length() == 0) str = subst;
		return str;
	}

	public String getHeadAllStr() {
		return getHeadAllStr(null);
	}
	
	public PathId getHeadAll(PathId subst) {
		String substStr = subst != null ? subst.getPathStr() : null;
		String str = getHeadAllStr(substStr);
		return str != null ? new PathId(str) : null;
	}

	// PathId from the point of view of the parent
	public PathId getHeadAll() {
		return getHeadAll(null);
	}

	/**
	 * @param str the string to check against the first element
	 * @return true if it equals, false otherwise
	 */
	public boolean isFirstStr(String str) {
		return getFirstStr("").equals(str);
	}


	public String[] getTailStr(PathId relTo) {
		List<String> result = new ArrayList<>();
		if (relTo == null) return getTokens();

		// Only the token count of relTo is used; its token values are not compared with this path.
		int i=relTo.getTokens().length;
		while (i < tokens.length) {
			String name = tokens[i];
			result.add(name);
			i++;
		}

		return result.toArray(new String[result.size()]);
	}

	public PathId getTail(PathId relTo) {
		return new PathId(getTailStr(relTo));
	}

	public PathId getWithoutParentRefs() {
			PathId result = new PathId(this);

			while (result != null && result.isParent()) {
				// A path made only of parents ends as null.
				result = result.getTailAll();
			}

			return result;
	}
	
	
	
	public String getTailAllStr(String subst) {
		String str = "";
		
		int maxlen = tokens.length;
		int i;
		// Skips the first token. 'std.loc.lat' gives 'loc.lat', and fewer than two tokens give
		// subst.
		for (i=1;i<(maxlen); i++) {
			if (i>1) str += PATH_SEP;
			str += tokens[i];
		}
		if (str.length() == 0) str = subst;
		return str;
	}
	
	public String getTailAllStr() {
		return getTailAllStr(null);
	}	
	
	public PathId getTailAll() {
		String str = getTailAllStr(null); // must allow here null to get null in case to avoid PATH_SEP in recursive loop
		return str != null ? new PathId(str) : null;
	}

	/**
	 * Returns a result for didtype.tags -> tags, or an empty PathId if there is no tail
	 * @return never null
	 */
	public PathId getTailAllNotNull() {
		PathId result = getTailAll();
		if (result != null) return result;

		// doThrow is off so that the empty string does not throw.
		Opts opts = new Opts(false,false);
		result = new PathId("", opts);
		return result;
	}	
	
	public String getLastStr(String subst) {
		return tokens.length > 0 ? tokens[tokens.length-1] : subst;
	}

    /**
     * Tries to gets the most probable poi attribute id from this path id (last token, or the first
     * token if the path does not start with a namespace)
     * @param subst returned if no token fits
     * @return the guessed attribute id
     */
	public String guessAttribId(String subst) {
		String result = null;

		// A path with a format part always yields its last token. 'poi.speed#km' gives 'speed'.
		if (usesFormatSep()) {
			if (tokens.length > 0) {
				result = tokens[tokens.length -1];
			} else {
				result = subst;
			}
		} else  if (isParent() || isPoi() || isStd()) {
			// A bare namespace such as 'poi' has no attribute and yields subst. A path without a
			// namespace yields its first token, so 'speed.avg' gives 'speed'.
			if (tokens.length > 1) {
				result = tokens[tokens.length -1];
			} else {
				result = subst;
			}
		} else {
			result = tokens.length > 0 ? tokens[0] : subst;
		}

		return result;
	}
	
	public String getLastStr() {
		return getLastStr(null);
	}		
	
	
	/**
	 * This function get the last token in a path that is split at PATH_SEPs
	 * @param subst used if there is no token
	 * @return the last token as PathId, or null
	 */
	public PathId getLast(PathId subst) {
		String substStr = subst != null ? subst.getPathStr() : null;
		String str = getLastStr(substStr);
		return str != null ? new PathId(str): null;
	}	
	
	
	
	
	public PathId getLast() {
		return getLast(null);
	}

	

	public static PathId clone(PathId pathId)  {
		// Parses the path string again with default options, so an empty path throws here.
		return new PathId(pathId.pathStr);
	}
	
	
	/**
	 * Returns the object itself if it is already a PathId, otherwise parses it
	 * @param o PathId or object to parse
	 * @param opts parsing options
	 * @return the PathId
	 */
	public static PathId parse(Object o, Opts opts)  {

		// A PathId is returned as the same instance, and opts are ignored.
		if (o != null && o instanceof PathId) return (PathId)o;
		return new PathId(o, opts);
	}	
	
	public static PathId parseAtLeastOneSep(Object o, Opts opts)  {
		// The flag is set on the passed options object itself.
		opts.atLeastOneSep = true;
		if (o != null && o instanceof PathId) {
			PathId pathId = (PathId) o;
			// For a PathId the test is on the token count, not on the presence of a separator in
			// the string.
			if (opts.atLeastOneSep && !pathId.hasMoreThanOne()) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,"PathId must contain path separator '" + PATH_SEP + "'");
			} else {
				return (PathId)o;
			}
		}
		return new PathId(o, opts);
	}

	public static PathId parseAtLeastOneSep(Object o)  {
		return parseAtLeastOneSep(o, Opts.DEFAULT);
	}
		
	public void checkIfIsPath()  {
		if (!isPath()) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,"PathId must contain path separator '" + PATH_SEP + "'");
		}
	}	

	public boolean isPath() {
		return isPath(pathStr);
	}
	
	/**
	 * Returns TRUE if the string contains a PATH_SEP outside of parentheses and is not in '@' notation
	 * @param str string to check
	 * @return true if it is a path
	 */
	public static boolean isPath(String str) { 
		if (str == null) return false;
		boolean isPathElem = str.contains(PATH_SEP)  && !str.startsWith("@");  // ensure if its not legacy
		
		//check if the path sep is not only within parentheses

		if (isPathElem) {
			int iFormatStart = str.indexOf("(");
			if (iFormatStart >= 0) {
				int iFormatEnd = str.indexOf(")");
				if (iFormatEnd > iFormatStart) {
					//ok is there a PATH_SEP inside?
					int iPathSepIn = str.indexOf(PATH_SEP, iFormatStart);
					if (iPathSepIn > iFormatStart && iPathSepIn < iFormatEnd) {
						// then still ok if there is a PATH_SEP outside (before or after) the parentheses
						// .std.loc(llalalala.sep).lat --> to true
						int iPathSepBefore = str.indexOf(PATH_SEP);
						int iPathSepAfter = str.lastIndexOf(PATH_SEP);
						// For example, 'loc(a.b)' is false, while 'std.loc(a.b)' is true.
						if ((iPathSepBefore < iFormatStart) || (iPathSepAfter > iFormatEnd)) {
							// sep before or sep after of
							return true;
						} else {
							// PATH_SEPs only inside the parentheses
							return false;
						}
					}
				}
			}
		}
		return isPathElem;
	}


	// like is-path but also @ is not accepted
	public static boolean isPathStrict(String str) { 
		if (str == null) return false;
		// Needs a known namespace with something after it and no '/'. 'std.speed' is true, while
		// 'std.' and 'speed.avg' are false.
		boolean isPathElem = str.contains(PATH_SEP)  &&
				!str.startsWith("@") &&
				!str.contains("/") &&  // it should not be a local file path
				!"std".equals(str) &&  // starting with a namespace only is not ok
				!"poi".equals(str) &&
				!"parent".equals(str) &&
				((str.startsWith("std.") && str.length() > "std.".length())
				||
				(str.startsWith("poi.") && str.length() > "poi.".length())
				|| (str.startsWith("parent.")
						&& str.length() > "parent.".length()
					)
				)
				;
		return isPathElem;
	}
	

	public PathId getPathIdNoFormatModifier() {
		if (hasFormatModifier()) {
			// Rebuilt from the tokens, so the new path string loses its '#' part.
			return new PathId(tokens);
		} else {
			return this;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Modifier & Format Usage
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	 private final String[] formatModifiers;
	public final String[] getFormatModifiers() {
		return formatModifiers;
	}
	
	public boolean hasFormatModifier() {
		return formatModifiers.length > 0 ;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// std override functions
	//////////////////////////////////////////////////////////////////////////////////////////////////////

   
    @Override
	public int compareTo(PathId pathId) {
		// Orders by the plain path string, the same value that equals uses.
		return this.getPathStr().compareTo(pathId.getPathStr());
	}


	@Override
	public String toString() {
        return pathStr;
    }
	 
     public static final class Opts {
  	   /**
  	    * Defaults: throw on empty input, no legacy parsing, guess the namespace.
  	    */
  	   public static Opts DEFAULT = new Opts();
  	   boolean atLeastOneSep = false;
        boolean doThrow = true;
        boolean parseLegacy = false;
        boolean guessNamespace = true;
        PoiConfigManager poiConfigManager;
  	   String poiUniqueId  ;
  	   
  	   public Opts() {			
  		 
  	   }
  	   
 		public Opts(boolean atLeastOneSep, boolean doThrow) {
 			this(atLeastOneSep, doThrow, false);
 		}
		public Opts(boolean atLeastOneSep, boolean doThrow, boolean parseLegacy) {
			this.atLeastOneSep = atLeastOneSep;
			this.doThrow = doThrow;
			this.parseLegacy = parseLegacy;
			this.guessNamespace = true; //default
		}		
		
		public Opts(boolean atLeastOneSep, boolean doThrow, boolean parseLegacy, boolean guessNamespace) {
			this.atLeastOneSep = atLeastOneSep;
			this.doThrow = doThrow;
			this.parseLegacy = parseLegacy;
			this.guessNamespace = guessNamespace;
		}	  	   

		/**
		 * Used only for '@@' names while parseLegacy is on.
		 */
		public void setGuessLegacyAncestors(String poiUniqueId, PoiConfigManager poiConfigManager) {
			this.poiUniqueId = poiUniqueId;
			this.poiConfigManager = poiConfigManager;
		}
 		
 		@Override
 		public String toString() {
 			return "atLeastOneSep=" + atLeastOneSep 
 					+ ",doThrow=" + doThrow 
 					+ ",parseLegacy=" + parseLegacy 
 					+ ",guessNamespace=" + guessNamespace
 					;
 		}
 		
 	   
     }
     
     private static Logger log = LoggerFactory.getLogger("PathId");

	
}
