/*
 * Names the kinds of filter conditions and converts strings to them with a default instead of an
 * exception.
 */
package net.fennetro.model.rules;

public enum FilterTypeEnum {
	CRON, FROM, TO, POITASK_JS_BOOL_EXPRESSION, INVALID;

	/**
	 * Matching is by exact constant name; a null s still throws NullPointerException, since only
	 * IllegalArgumentException is caught.
	 */
	public static FilterTypeEnum valueOf(String s, FilterTypeEnum de) {
		try {
			return FilterTypeEnum.valueOf(s);
		} catch (IllegalArgumentException iae) {
			return de;
		}
	}

	public static boolean exists(String s) {
		try {
			FilterTypeEnum.valueOf(s);
			return true;
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

	public String toFullString() {
		return this.toString();
	}

	public static void main(String[] args) {
		FilterTypeEnum[] all = FilterTypeEnum.values();
		for (FilterTypeEnum lt : all) {
			System.out.printf("%16.16s \n", lt);
		}
	}

	public boolean equals(FilterTypeEnum when) {
		return this == when;
	}
}
