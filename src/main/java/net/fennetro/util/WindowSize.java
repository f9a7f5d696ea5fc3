package net.fennetro.util;

import java.util.Comparator;

/**
 * This is for the case that you have one window with time axis and sorts the
 * images when new ones are coming. So we want to know, if we zoom out, what is
 * the biggest gap in space between the images. And if we go to that gap, that
 * there are no wholes for alignment
 *
 */

public class WindowSize {
	public static Comparator<WindowSize> COMPARE_BY_Y2_ASC = new Comparator<WindowSize>() {
		@Override
		public int compare(WindowSize o1, WindowSize o2) {
			if (o1.y2 > o2.y2) {
				return 1;
			} else if (o1.y2 < o2.y2) {
				return -1;
			}
			return 0;
		}
	};

	public static Comparator<WindowSize> COMPARE_BY_Y2_DESC = new Comparator<WindowSize>() {
		@Override
		public int compare(WindowSize o1, WindowSize o2) {
			if (o1.y2 < o2.y2) {
				return 1;
			} else if (o1.y2 > o2.y2) {
				return -1;
			}
			return 0;
		}
	};

	public static Comparator<WindowSize> COMPARE_BY_X2_ASC = new Comparator<WindowSize>() {
		@Override
		public int compare(WindowSize o1, WindowSize o2) {
			if (o1.x2 > o2.x2) {
				return 1;
			} else if (o1.x2 < o2.x2) {
				return -1;
			}
			return 0;
		}
	};

	public static Comparator<WindowSize> COMPARE_BY_X2_DESC = new Comparator<WindowSize>() {
		@Override
		public int compare(WindowSize o1, WindowSize o2) {
			if (o1.x2 < o2.x2) {
				return 1;
			} else if (o1.x2 > o2.x2) {
				return -1;
			}
			return 0;
		}
	};

	/**
	 * Package-private so that WindowGap can widen ranges in place.
	 */
	int x1;
	int x2;
	int y1;
	int y2;

	WindowSize() {
	}

	public WindowSize(WindowSize other) {
		copyFrom(other);
	}

	/**
	 * Reorders so that x1 <= x2 and y1 <= y2, e.g. (10, 2, 5, 1) gives 2-10,1-5. The copy
	 * constructor and the setters do not reorder.
	 */
	public WindowSize(int x1, int x2, int y1, int y2) {
		super();
		this.x1 = x1 < x2 ? x1 : x2;
		this.x2 = x2 > x1 ? x2 : x1;
		this.y1 = y1 < y2 ? y1 : y2;
		this.y2 = y2 > y1 ? y2 : y1;
	}

	public int getX1() {
		return x1;
	}

	public int getX2() {
		return x2;
	}

	public int getXDelta() {
		return x2 - x1;
	}

	public int getXavg() {
		// Midpoint rounded half up, e.g. 3 and 4 give 4.
		int px = (int) Math.round((double) (this.x2 + this.x1) / 2.0);
		return px;
	}
	
	public int getY1() {
		return y1;
	}

	public int getY2() {
		return y2;
	}

	public int getYDelta() {
		return y2 - y1;
	}

	public int getYavg() {
		int py = (int) Math.round((double) (this.y2 + this.y1) / 2.0);
		return py;
	}
	
	/**
	 * All zeros is also what a gap search returns when nothing was found, so a real 0-0,0-0
	 * rectangle reads as empty.
	 */
	public boolean isEmpty() {
		return x1 == 0 && x2 == 0 && y1 == 0 && y2 == 0;
	}
	
	public boolean hasX() {
		return x1 != 0 || x2 != 0;
	}
	
	public boolean hasY() {
		return y1 != 0 || y2 != 0;
	}

	void setX1(int x1) {
		this.x1 = x1;
	}

	void setX2(int x2) {
		this.x2 = x2;
	}

	void setY1(int y1) {
		this.y1 = y1;
	}

	void setY2(int y2) {
		this.y2 = y2;
	}

	/**
	 * Equal deltas return false.
	 */
	public boolean isXDeltaBigger() {
		return getXDelta() > getYDelta();
	}
	
	public void copyFrom(WindowSize other) {
		this.x1 = other.x1;
		this.x2 = other.x2;
		this.y1 = other.y1;
		this.y2 = other.y2;
	}
	
	public String toString() {
		return this.x1 + "-" + this.x2 + "," + this.y1 + "-" + this.y2;
	}
}
