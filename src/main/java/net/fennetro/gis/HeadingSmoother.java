package net.fennetro.gis;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fennetro.util.GnssInfoKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smooth/average heading differences.
 * 
 * <br/> <br/> Keeps the most recent considered heading readings and calculates
 * a weighted average, where newer readings get a greater weight. Readings from
 * the first and fourth quadrant are averaged across the 0/360 degree border.
 * 
 * <br/> <br/>
 * 
 * <pre>
 *   // Init smoother
 *   hs = HeadingSmoother(numberOfValues);
 * 
 *   // Update smoother with current receiver headingInfo
 *   hs.add(headingInfo)
 * 
 *   if (hs.isCurrentFIX())
 *     -- average heading from hs.getHeading()
 *   else
 *     -- use current position only
 * </pre>
 */
public class HeadingSmoother {
	private final Logger log = LoggerFactory.getLogger("HeadingSmoother");

	// Thread unsafe
	private Deque<HeadingInfo> lifo;
	/**
	 * Starts true, so the first considered reading does not clear the history.
	 */
	private boolean isMovingReliable = true;

	private final boolean DEBUG = false;
	/** Maximum length of FIFO. Set in ctor */
	private final int maxHeadings;

	public HeadingSmoother(int maxHeadings) {
		this.maxHeadings = maxHeadings;
		this.lifo = new ArrayDeque<>();
	}

	/**
	 * Adds to FIFO only when speedMS is reliable and a heading is delivered.
	 * 
	 * @param headingInfo The current reading
	 * @return The oldest entry now dropped out (or null)
	 */
	public HeadingInfo add(HeadingInfo headingInfo) {
		HeadingInfo dropped = null;
      if (headingInfo != null) {
			// Only Royal GPS readings change the reliability flag; tablet readings never clear the
			// history.
			if (headingInfo.isRoyalGps()) {
				// Restart the history when moving becomes reliable again
				if (!this.isMovingReliable && headingInfo.isConsidered())
               this.lifo.clear();
				this.isMovingReliable = headingInfo.isConsidered();
			}
         if (headingInfo.isConsidered()) {
            // Newest entries go to the head and the oldest is dropped from the tail once
            // maxHeadings is reached. The size() > 0 check means a maxHeadings of 0 or less still
            // keeps one entry.
            if (this.lifo.size() > this.maxHeadings - 1 && this.lifo.size() > 0) {
					dropped = this.lifo.removeLast();
				}
				this.lifo.addFirst(headingInfo);
			}
		}
		return dropped;
	}

	public int size() {
		return this.lifo.size();
	}

	/** @return The fix quality of the most recent entry */
	public GnssInfoKeys.FixQuality getFixQualityCurrent() {
		if (isEmpty())
			return GnssInfoKeys.FixQuality.INVALID;
		return this.lifo.getFirst().getFixQuality();
	}

	/** The head most recent heading */
	public float getCurrentHeading() {
		if (isEmpty())
			return 0f;
		return this.lifo.getFirst().getHeading();
	}

	/** The head most recent instance */
	public HeadingInfo getCurrentHeadingInfo() {
		if (isEmpty())
			return null;
		return this.lifo.getFirst();
	}

	/** True if the most recent entry is RTK FIX */
	public boolean isCurrentFIX() {
		if (isEmpty())
			return false;
		return this.lifo.getFirst().isRtkFIX();
	}

	/**
	 * True if any entry lies in the fourth quadrant. First quadrant headings
	 * are then shifted by 360 degrees for averaging (e.g. 350 and 10 become
	 * 350 and 370).
	 */
	public boolean hasHeadingFourthQuadrant() {
		for (HeadingInfo hi : this.lifo) {
			if (hi.isHeadingFourthQuadrant())
				return true;
		}
		return false;
	}

	/** Weighted average heading, newer entries get a greater weight */
	public float getHeadingWeightedAvg() {
		if (isEmpty())
			return 0f;
		// Evaluated over all entries, including ones the loop below may not reach.
		boolean hasHeadingFourthQuadrant = hasHeadingFourthQuadrant();
		// The newest entry gets weight size(), the next size()-1, and so on. Example: headings 10,
		// 20, 30 (newest first) give (30+40+30)/6 = 16.67.
		int weight = this.lifo.size();
		float maxHeading = 0f;
		float minHeading = 999f;
		int sum = 0;
		float headingSum = 0f;
		int teller = 0;
		boolean firstIsRoyalGps = false;
		// The first entry is always summed, so sum is never 0 at the division.
		for (HeadingInfo headingInfo : this.lifo) {
			// After a Royal GPS entry stop at a non Royal GPS entry
			if ((firstIsRoyalGps && !headingInfo.isRoyalGps())
				// or after three entries
				|| (firstIsRoyalGps && teller >= 3)) {
				break;
			}
			// Remember
			firstIsRoyalGps = headingInfo.isRoyalGps();

			float hp = headingInfo.getHeading(); // 0 ... 360
			if (hasHeadingFourthQuadrant && headingInfo.isHeadingFirstQuadrant()) {
				// 320 ... 7 -> 320 ... 367 for correct heading difference calculation
				hp += 360;
			}
			// Min and max are updated before the spread check, and an entry that breaks the loop
			// is not summed.
			if (hp < minHeading)
				minHeading = hp;
			if (hp > maxHeading)
				maxHeading = hp;
			// Stop if the spread of the headings gets too large
			if (maxHeading - minHeading >= 180f)
				break;
			headingSum += hp * weight; // entries with lesser index
			// get greater weight
			sum += weight;
			weight--;
			teller++;
		}
		float heading = headingSum / sum;
		// Values above 360 are wrapped back. Example: 10 (newest, as 370, weight 2) and 350
		// (weight 1) give 1090/3 = 363.33, which becomes 3.33.
		return heading > 360 ? heading - 360 : heading;
	}

	/**
	 * @return Weighted average heading or 0 in case FIFO is empty
	 */
	public float getHeading() {
		if (isEmpty())
			return 0f;
		return getHeadingWeightedAvg();
	}

	public boolean isValid() {
		return !isEmpty();
	}

	public boolean isEmpty() {
		return this.lifo.size() == 0;
	}

	/** Count all FIX entries */
	public int getCurrentFIXCount() {
		int sum = 0;
		for (HeadingInfo hi : this.lifo) {
			if (hi.isRtkFIX())
				sum++;
		}
		return sum;
	}

}
