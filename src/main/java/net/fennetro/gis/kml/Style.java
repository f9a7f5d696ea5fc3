package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

/**
 * A KML Style: icon, line, fill (poly) and label style, each optional.
 */
public class Style extends StyleSelector {

	public IconStyle mIconStyle;
	public LineStyle mLineStyle;
	/** Fill color of polygons. */
	public ColorStyle mPolyStyle;
	public LabelStyle mLabelStyle;

	public Style(String styleId) {
		super(styleId);
	}

	/**
	 * A style with all four parts set.
	 * @param icon image of the icon, may be null
	 * @param iconHref href of the icon, may be null
	 */
	public Style(byte[] icon, String iconHref, int outlineColor, float outlineWidth, int fillColor) {
		super(null);
		mIconStyle = new IconStyle();
		mIconStyle.mIcon = icon;
		mIconStyle.mHref = iconHref;
		mLineStyle = new LineStyle(outlineColor, outlineWidth);
		mPolyStyle = new ColorStyle(fillColor);
		mLabelStyle = new LabelStyle();
	}

	@Override
	public void writeAsKML(Writer writer) {
		try {
			writer.write("<Style" + (mStyleId == null ? "" : " id=\"" + KmlFeature.escape(mStyleId) + "\"") + ">\n");
			if (mLineStyle != null) mLineStyle.writeAsKML(writer);
			if (mPolyStyle != null) {
				writer.write("<PolyStyle>\n");
				mPolyStyle.writeAsKML(writer);
				writer.write("</PolyStyle>\n");
			}
			if (mIconStyle != null) mIconStyle.writeAsKML(writer);
			if (mLabelStyle != null) mLabelStyle.writeAsKML(writer);
			writer.write("</Style>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Equal when all parts are equal; the style id is not compared. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Style)) return false;
		Style s = (Style) o;
		return Objects.equals(mIconStyle, s.mIconStyle) && Objects.equals(mLineStyle, s.mLineStyle)
				&& Objects.equals(mPolyStyle, s.mPolyStyle) && Objects.equals(mLabelStyle, s.mLabelStyle);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mIconStyle, mLineStyle, mPolyStyle, mLabelStyle);
	}
}
