/*
 * Finds the largest empty band between rectangles along either axis. Rectangles are sorted and
 * merged into ranges, and the biggest space between neighbouring ranges is weighed against the
 * free border space within the given bounds. Getters sort the shared list in place, so its order
 * changes with each call.
 */
package net.fennetro.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This is for the case that you have one window with time axis and sorts the
 * images when new ones are coming. So we want to know, if we zoom out, what is
 * the biggest gap in space between the images. And if we go to that gap, that
 * there are no wholes for alignment
 */
public class WindowGap {

	private List<WindowSize> windowSizeList = new ArrayList<WindowSize>();

	public WindowGap() {
		super();
		this.windowSizeList = new ArrayList<WindowSize>();
	}

	/**
	 * The given list is stored without copying, so the sorts done here also reorder the caller's
	 * list.
	 */
	public WindowGap(List<WindowSize> windowSizeList) {
		super();
		if (windowSizeList != null) {
			this.windowSizeList = windowSizeList;
		} else {
			this.windowSizeList = new ArrayList<WindowSize>();
		}
	}

	public void add(WindowSize newRect) {
		if (newRect != null) {
			this.windowSizeList.add(newRect);
		}
	}

	public List<WindowSize> getRangeListY() {
		// Ranges are built top-down: each rectangle joins the first range whose y1 it reaches and
		// may lower that y1, or else starts a new range. Y spans 50-80, 40-60 and 10-20 give
		// ranges 40-80 and 10-20, and each range keeps its first rectangle's x.
		this.windowSizeList.sort(Comparator.comparing(WindowSize::getY2).reversed());
		List<WindowSize> rangeList = new ArrayList<WindowSize>();
		for (WindowSize newRect : this.windowSizeList) {
			boolean found = false;
			for (WindowSize r : rangeList) {
				if (newRect.y2 >= r.y1) {
					found = true;
					if (newRect.y1 < r.y1) {
						r.y1 = newRect.y1;
					}
					break;
				}
			}
			if (!found) {
				rangeList.add(new WindowSize(newRect));
			}
		}
		return rangeList;
	}

	public WindowSize getGapMaxY() {
		List<WindowSize> rangeList = getRangeListY();

		WindowSize gapMax = new WindowSize();
		int maxGap = 0;
		int maxGaps = rangeList.size();
		for (int i = 0; i < (maxGaps - 1); i++) {
			// The gap runs from the lower range's top to the upper range's bottom: 40 - 20 = 20 in
			// the example, giving the band 20-40. With fewer than two ranges or no positive gap,
			// an all-zero WindowSize is returned.
			int gap = rangeList.get(i).y1 - rangeList.get(i + 1).y2;
			if (gap > maxGap) {
				gapMax.x1 = rangeList.get(i).x1;
				gapMax.x2 = rangeList.get(i).x2;
				gapMax.y1 = rangeList.get(i + 1).y2;
				gapMax.y2 = rangeList.get(i).y1;
				maxGap = gap;
			}
		}
		return gapMax;
	}

	public WindowSize getGapMaxY(int h, int maxHeight) {
		WindowSize gapMax = getGapMaxY();
		// With no rectangles, the whole band from h to maxHeight is free.
		if (windowSizeList.size() == 0) {
			return new WindowSize(gapMax.x1, gapMax.x2, h, maxHeight);

		} else {

			this.windowSizeList.sort(Comparator.comparing(WindowSize::getY2).reversed());
			WindowSize topGapMax = windowSizeList.get(0);
			WindowSize topGap = new WindowSize(gapMax.x1, gapMax.x2, topGapMax.y2, maxHeight);
			int topGapDelta = maxHeight - topGapMax.y2;

			this.windowSizeList.sort(Comparator.comparing(WindowSize::getY1));
			WindowSize botGapMax = windowSizeList.get(0);
			WindowSize botGap = new WindowSize(gapMax.x1, gapMax.x2, h, botGapMax.y1);
			int botGapDelta = botGapMax.y1 - h;

			int ix = gapMax.getYDelta();
			// A border band wins only if it is strictly larger than both the other border and the
			// inner gap. With h 0 and maxHeight 100, the example gives top 20, bottom 10 and inner
			// 20, so band 20-40 is returned.
			if (botGapDelta > topGapDelta && botGapDelta > ix) {
				return botGap;
			}
			if (topGapDelta > botGapDelta && topGapDelta > ix) {
				return topGap;
			}

			return gapMax;
		}
	}

	public WindowSize getGapMax(int w, int maxWidth, int h, int maxHeight) {
		WindowSize xGapMax = getGapMaxX(w, maxWidth);
		WindowSize yGapMax = getGapMaxY(h, maxHeight);
		// The horizontal result supplies x and the vertical result supplies y.
		yGapMax.setX1(xGapMax.getX1());
		yGapMax.setX2(xGapMax.getX2());
		return yGapMax;
	}

	public List<WindowSize> getRangeListX() {
		this.windowSizeList.sort(Comparator.comparing(WindowSize::getX2).reversed());
		List<WindowSize> rangeList = new ArrayList<WindowSize>();
		for (WindowSize newRect : this.windowSizeList) {
			boolean found = false;
			for (WindowSize r : rangeList) {
				if (newRect.x2 >= r.x1) {
					found = true;
					if (newRect.x1 < r.x1) {
						r.x1 = newRect.x1;
					}
					break;
				}
			}
			if (!found) {
				rangeList.add(new WindowSize(newRect));
			}
		}
		return rangeList;
	}

	public WindowSize getGapMaxX() {
		List<WindowSize> rangeList = getRangeListX();

		WindowSize gapMax = new WindowSize();
		int maxGap = 0;
		int maxGaps = rangeList.size();
		for (int i = 0; i < (maxGaps - 1); i++) {
			// Mirrors getGapMaxY: the band runs from the left range's x2 to the right range's x1
			// and takes y from the right range.
			int gap = rangeList.get(i).x1 - rangeList.get(i + 1).x2;
			if (gap > maxGap) {
				gapMax.y1 = rangeList.get(i).y1;
				gapMax.y2 = rangeList.get(i).y2;
				gapMax.x1 = rangeList.get(i + 1).x2;
				gapMax.x2 = rangeList.get(i).x1;
				maxGap = gap;
			}
		}
		return gapMax;
	}

	public WindowSize getGapMaxX(int w, int maxWidth) {
		WindowSize gapMax = getGapMaxX();
		if (windowSizeList.size() == 0) {
			return new WindowSize(w, maxWidth, gapMax.y1, gapMax.y2);

		} else {

			this.windowSizeList.sort(Comparator.comparing(WindowSize::getX2).reversed());
			WindowSize W2Max = windowSizeList.get(0);
			WindowSize W2 = new WindowSize(W2Max.x2, maxWidth, gapMax.y1, gapMax.y2);
			int W2delta = maxWidth - W2Max.x2;

			this.windowSizeList.sort(Comparator.comparing(WindowSize::getX1));
			WindowSize W1Max = windowSizeList.get(0);
			WindowSize W1 = new WindowSize(w, W1Max.x1, gapMax.y1, gapMax.y2);
			int W1delta = W1Max.x1 - w;

			int iwd = gapMax.getXDelta();

			// As in the vertical case, a border band must beat both alternatives strictly, or the
			// inner gap is kept.
			if (W1delta > W2delta && W1delta > iwd) {
				return W1;
			}

			if (W2delta > W1delta && W2delta > iwd) {
				return W2;
			}

			return gapMax;
		}
	}

	@Override
	public String toString() {
		return windowSizeList.toString();
	}
}
