/*
 * Holds an ordered pair of non-null dates and computes the inclusive overlap of two ranges,
 * measured in milliseconds.
 */
package net.fennetro.util;

import java.util.Date;

public class DateRange {
	private Date from;
	private Date to;

	public DateRange(Date from, Date to) {
		if (from == null) {
			throw new IllegalArgumentException("DateRange: from must not be null");
		}
		if (to == null) {
			throw new IllegalArgumentException("DateRange: to must not be null");
		}
		// Arguments in either order are accepted, and the earlier one becomes from; equal times
		// give a zero-length range.
		if (from.getTime() < to.getTime()) {
			this.from = from;
			this.to = to;
		} else {
			this.from = to;
			this.to = from;
		}
	}

	public Date getFrom() {
		return from;
	}

	public Date getTo() {
		return to;
	}

	/**
	 * Returns null for a null partner or when the ranges share no millisecond.
	 */
	public DateRange intersect(DateRange partnerRange) {
		if (partnerRange == null) {
			return null;
		}
		long[] longRange = intersectingRange(new long[] { from.getTime(), to.getTime() },
				new long[] { partnerRange.from.getTime(), partnerRange.to.getTime() });
		if (longRange == null) {
			return null;
		}
		return new DateRange(new Date(longRange[0]), new Date(longRange[1]));
	}

	/**
	 * Two inclusive ranges overlap when their lengths plus 2 exceed their joint span m. [0,10] and
	 * [5,20] give m=21 and n=27, so the result is [5,10]. [0,10] and [10,20] give n=22, so the
	 * result is [10,10]. [0,10] and [11,20] give n=21, not above m, so the result is null.
	 */
	private static long[] intersectingRange(long[] a, long[] b) {
		long b1 = Math.max(a[1], b[1]);
		long b0 = Math.min(a[0], b[0]);
		long m = b1 - b0 + 1;
		long lenA = a[1] - a[0];
		long lenB = b[1] - b[0];
		long n = lenA + lenB + 2;

		if (n > m) {
			return new long[] { Math.max(a[0], b[0]), Math.min(a[1], b[1]) };
		}
		return null;

	}

	@Override
	public String toString() {
		return "DateRange [from=" + from + ", to=" + to + "]";
	}

}
