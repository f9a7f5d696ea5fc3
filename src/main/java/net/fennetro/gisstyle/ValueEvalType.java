package net.fennetro.gisstyle;

public enum ValueEvalType {
	/**
	 * Evaluate with ECMAScript (Rhino)
	 */
	JS,                  

	/**
	 * Evaluate with String expression: "text ${variable} text"
	 */
	REPLACE,                  

	/**
	 * Evaluate anywhere in String or JS
	 */
	REPLACE_JS,

	/**
	 * Evaluate if found ${ or Js expression eg. '==' 
	 */
	AUTO, 
	NONE;   // no evaluation

	public static ValueEvalType getDefault() { return REPLACE; }
	
	public boolean isEvalAuto() {
		return this == AUTO;
	}

	public boolean isEvalJs() {
		// AUTO and REPLACE_JS count as both JS and replacement, and NONE counts as neither.
		return this == JS || this == REPLACE_JS || this == AUTO; 
	}
	
	public boolean isEvalReplace() {
		return this == REPLACE || this == REPLACE_JS || this == AUTO; 
	}

	/**
	 * @param type If null or empty return def
	 * @param def
	 * @return The enum using ignore case, def is returned if not equal
	 */
	public static ValueEvalType valueOf(String type, ValueEvalType def) {
		// Matching ignores case, so "js" gives JS. Null, empty or unknown names return def.
		if (type != null && type.length() != 0) {
			for (ValueEvalType t : ValueEvalType.values()) {
				if (t.name().equalsIgnoreCase(type)) {
					return t;
				}
			}
		}
		return def; 
	}
}
