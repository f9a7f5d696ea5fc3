/*
 * Three namespace scopes, each with a fixed priority (account 9, company 5, global 1).
 */
package net.fennetro.genui;

public enum NameSpaceScope {
	account(9), company(5), global(1);
	
	private final int prio;
	
	NameSpaceScope(int prio) {
		this.prio = prio;
	}
	
	/**
	 * case-insensitive lookup by name, valueIfNotFound if no match<br> 
	 */
	public static NameSpaceScope valueOf(String str, NameSpaceScope valueIfNotFound) {
		// Unlike fromString in CompareVariant, the input is not trimmed, so " global" does not
		// match and the default is returned.
		if (str == null || str.length() == 0) {
			return valueIfNotFound;
		}
		NameSpaceScope[] types = NameSpaceScope.values();
		for (NameSpaceScope type : types) {
			if (type.toString().equalsIgnoreCase(str)) {
				return type;
			}
		}

		return valueIfNotFound;
	}
	
	public int getPrio() {
		return prio;
	}
}
