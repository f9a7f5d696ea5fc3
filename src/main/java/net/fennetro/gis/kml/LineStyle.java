package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

/**
 * Color and width of lines and polygon outlines.
 */
public class LineStyle extends ColorStyle {

	public float mWidth = 1.0f;

	public LineStyle() {
	}

	public LineStyle(int color, float width) {
		super(color);
		mWidth = width;
	}

	@Override
	public void writeAsKML(Writer writer) {
		try {
			writer.write("<LineStyle>\n");
			super.writeAsKML(writer);
			writer.write("<width>" + mWidth + "</width>\n");
			writer.write("</LineStyle>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object inOther) {
		if (!(inOther instanceof LineStyle)) return false;
		return super.equals(inOther) && mWidth == ((LineStyle) inOther).mWidth;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Float.floatToIntBits(mWidth);
	}
}
