/*
 * Writes a KML LabelStyle element around the inherited color output with an optional scale, and
 * compares label styles by inherited fields and scale.
 */
package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

/**
 * 支持するLabelStyleの子要素<br />
 * color<br />
 * ColorMode<br />
 * scale<br />
 */
public class LabelStyle extends ColorStyle {

	//
	// SUB ELEMENTS
	//

	public float mScale = 1.0f;

	@Override
	public void writeAsKML(Writer writer) {
		try {
			writer.write("<LabelStyle>\n");
			super.writeAsKML(writer);
			// Scale is written only when it differs from the default 1.0, so an unscaled style
			// emits no scale element.
			if(mScale != 1.0f) writer.write("<scale>" + mScale + "</scale>\n");
			writer.write("</LabelStyle>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object inOther) {
		// The instanceof test also rejects null before the cast below.
		if(!(inOther instanceof LabelStyle)) return false;
		else if(this == inOther) return true;
		else {
			LabelStyle ls = (LabelStyle) inOther;
			return super.equals(ls) && mScale == ls.mScale;
		}
	}
}
