/*
 * Converts between dp, sp, millimetres and pixels using the application's current display metrics,
 * and reports the screen size in pixels. It also reports whether the physical diagonal is at least
 * 7 inches, which is how it decides "tablet".
 */
package net.fennetro.android.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import net.fennetro.android.FennetroApplication;

public class ScreenDpi {
	public static int dpToPixel(int dp) {
		// The cast truncates: 10 dp at density 2.625 gives 26.25, which becomes 26 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, FennetroApplication.instance().getResources().getDisplayMetrics());
	}

	public static int pixelToDp(int pixel) {
		// Divides by the pixel size of 1 dp and truncates: 26 px / 2.625 = 9.9, which becomes 9. A
		// round trip from dp can therefore lose one unit.
		return (int) (pixel / getDpToPixelScaleFactor());
	}

	public static float getDpToPixelScaleFactor() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, FennetroApplication.instance().getResources().getDisplayMetrics());
	}

	public static int spToPixel(float value) { // sp = scale-independent pixel
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,FennetroApplication.instance().getResources().getDisplayMetrics());
	}

	public static int mmToPixel(float mm) {
		// densityDpi / 25.4 gives pixels per millimetre: at 420 dpi that is about 16.54, so 10 mm
		// becomes 165 px.
		return (int) (FennetroApplication.instance().getResources().getDisplayMetrics().densityDpi / 25.4 * mm);
	}

	public static int mmToDp(float mm) {
		return pixelToDp(mmToPixel(mm));
	}

	public static boolean isTablet() {
		DisplayMetrics metrics = FennetroApplication.instance().getResources().getDisplayMetrics();
		float minDimen = 7.0f;
		// Each axis is converted to physical inches using its own dpi. The diagonal then follows
		// from Pythagoras: 3 by 4 inches gives 5, which is below 7, so not a tablet.
		float hScreenInch = metrics.heightPixels / metrics.ydpi;
		float wScreenInch = metrics.widthPixels / metrics.xdpi;
		double diagInch = Math.sqrt(wScreenInch * wScreenInch + hScreenInch * hScreenInch);

		return diagInch >= minDimen;
	}

	public static int getScreenWidthPx() {
		return FennetroApplication.instance().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPx() {
		return FennetroApplication.instance().getResources().getDisplayMetrics().heightPixels;
	}
}
