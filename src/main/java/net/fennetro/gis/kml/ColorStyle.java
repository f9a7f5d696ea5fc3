package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

/**
 * Color of a KML style. KML writes colors as "aabbggrr" hex, the code keeps them as ARGB ints.
 */
public class ColorStyle {

	/** ARGB */
	public int mColor = Color.WHITE;

	public ColorStyle() {
	}

	public ColorStyle(int color) {
		mColor = color;
	}

	/** @return the color to draw with */
	public int getFinalColor() {
		return mColor;
	}

	/**
	 * @param sColor KML color "aabbggrr", with or without a leading '#'
	 * @return ARGB, opaque black for text that is no color
	 */
	public static int parseKMLColor(String sColor) {
		if (sColor == null) {
			return Color.BLACK;
		}
		String s = sColor.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		try {
			long abgr = Long.parseLong(s, 16);
			if (s.length() <= 6) {
				abgr |= 0xFF000000L;
			}
			int a = (int) ((abgr >> 24) & 0xFF);
			int b = (int) ((abgr >> 16) & 0xFF);
			int g = (int) ((abgr >> 8) & 0xFF);
			int r = (int) (abgr & 0xFF);
			return Color.argb(a, r, g, b);
		} catch (NumberFormatException e) {
			return Color.BLACK;
		}
	}

	/** @return KML color "aabbggrr" of an ARGB color */
	public static String colorAsKMLString(int aColor) {
		int a = (aColor >> 24) & 0xFF;
		int r = (aColor >> 16) & 0xFF;
		int g = (aColor >> 8) & 0xFF;
		int b = aColor & 0xFF;
		return String.format("%02x%02x%02x%02x", a, b, g, r);
	}

	/** @return "#aarrggbb" */
	public static String colorAsAndroidString(int aColor) {
		return String.format("#%08x", aColor);
	}

	public String colorAsKMLString() {
		return colorAsKMLString(mColor);
	}

	public String colorAsAndroidString() {
		return colorAsAndroidString(mColor);
	}

	/** Writes the color element; the caller writes the enclosing style tag. */
	public void writeAsKML(Writer writer) {
		try {
			writer.write("<color>" + colorAsKMLString() + "</color>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object inOther) {
		if (!(inOther instanceof ColorStyle)) return false;
		return mColor == ((ColorStyle) inOther).mColor;
	}

	@Override
	public int hashCode() {
		return mColor;
	}
}
