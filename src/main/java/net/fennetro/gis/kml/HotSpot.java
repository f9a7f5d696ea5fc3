package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Point of an icon that sits on the position. x is counted from the left, y from the bottom.
 */
public class HotSpot {
	public enum Units {
		fraction, pixels, insetPixels;

		static Units parse(String s) {
			for (Units u : values()) {
				if (u.name().equals(s)) return u;
			}
			return fraction;
		}
	}

	public float mx = 0.5f;
	public float my = 0.0f;
	public Units mXUnits = Units.fraction;
	public Units mYUnits = Units.fraction;

	public HotSpot() {
	}

	public HotSpot(float x, float y, String xUnits, String yUnits) {
		mx = x;
		my = y;
		mXUnits = Units.parse(xUnits);
		mYUnits = Units.parse(yUnits);
	}

	/**
	 * @return the symbol position of a Mapsforge render theme that comes closest: "center",
	 *         "below", "above", "left", "right", "below_left" ... ; the hot spot at the bottom
	 *         puts the symbol above the point
	 */
	public String toMapsforgePosition() {
		String vertical = "";
		String horizontal = "";
		if (mYUnits == Units.fraction) {
			if (my < 0.25f) vertical = "above";
			else if (my > 0.75f) vertical = "below";
		}
		if (mXUnits == Units.fraction) {
			if (mx < 0.25f) horizontal = "right";
			else if (mx > 0.75f) horizontal = "left";
		}
		if (vertical.isEmpty() && horizontal.isEmpty()) return "center";
		if (vertical.isEmpty()) return horizontal;
		if (horizontal.isEmpty()) return vertical;
		return vertical + "_" + horizontal;
	}

	public void writeAsKML(Writer writer) throws IOException {
		writer.write(String.format(Locale.US, "<hotSpot x=\"%s\" y=\"%s\" xunits=\"%s\" yunits=\"%s\"/>\n", mx, my, mXUnits.name(), mYUnits.name()));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HotSpot)) return false;
		HotSpot h = (HotSpot) o;
		return mx == h.mx && my == h.my && mXUnits == h.mXUnits && mYUnits == h.mYUnits;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(mx) * 31 + Float.floatToIntBits(my);
	}
}
