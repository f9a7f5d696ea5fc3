/*
 * String comparator that delegates to one NaturalComparator shared by all instances, or to plain
 * String.compareTo when natural ordering is turned off.
 */
package net.fennetro.util;

import com.plr.comparator.natural.NaturalComparator;

import java.util.Comparator;

public class FennetroNaturalComparator implements Comparator<String> {

	private static NaturalComparator comp;
	private boolean doNaturalCompare;

	public FennetroNaturalComparator() {
		doNaturalCompare = true;
		if (comp == null)
			comp = NaturalComparator.secondary();
	}

	public FennetroNaturalComparator(boolean doNaturalCompare) {
		this();
		this.doNaturalCompare = doNaturalCompare;
	}

	/**
	 * Configures the shared static comparator, so the change affects every instance and not just
	 * this one.
	 */
	public FennetroNaturalComparator real() {
		comp.real();
		return this;
	}

	@Override
	public int compare(String s0, String s1) {
		if (!doNaturalCompare) {
			return s0.compareTo(s1);
		}
		if (s0.length() == 0 && s1.length() == 0) {
			return 0;
		}
		return comp.compare(s0, s1);
	}

}
