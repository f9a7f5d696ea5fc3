/*
 * Abstract base for KML styles: holds a style id and requires KML output.
 */
package net.fennetro.gis.kml;

import java.io.Writer;

public abstract class StyleSelector {
	public StyleSelector(String mid) {
		mStyleId = mid;
	}

	public String mStyleId;
	public abstract void writeAsKML(Writer writer);
}
