package net.fennetro.gis.kml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fennetro.gis.kml.util.WebImageCache;

/**
 * Icon of points: image (as bytes or as href), scale, heading and hot spot.
 */
public class IconStyle extends ColorStyle {

	/** Icons loaded by href, shared by all styles. */
	public static WebImageCache mIconCache = new WebImageCache(100);

	public float mScale = 1.0f;
	public float mHeading = 0.0f;
	public HotSpot mHotSpot;
	public String mHref;
	/** The image itself, null if only the href is known. */
	public byte[] mIcon;

	public IconStyle() {
	}

	/**
	 * @param href a URL, a "data:" URI or a path relative to the KML file
	 * @param containerFullPath the KML file a relative href starts from, may be null
	 * @param kmzContainer the KMZ archive holding a relative href, may be null
	 * @param loadNow if true the image is loaded into mIcon at once
	 */
	public void setIcon(String href, File containerFullPath, ZipFile kmzContainer, boolean loadNow) {
		mHref = href;
		if (!loadNow || href == null) {
			return;
		}
		try {
			if (kmzContainer != null) {
				ZipEntry entry = kmzContainer.getEntry(href);
				if (entry != null) {
					try (InputStream in = kmzContainer.getInputStream(entry)) {
						mIcon = in.readAllBytes();
						return;
					}
				}
			}
			if (containerFullPath != null && !href.contains(":")) {
				File file = new File(containerFullPath.getParentFile(), href);
				if (file.exists()) {
					mIcon = java.nio.file.Files.readAllBytes(file.toPath());
					return;
				}
			}
			mIcon = mIconCache.get(href);
		} catch (IOException e) {
			mIcon = null;
		}
	}

	/**
	 * Writes the icon into a new file of dir, loading it by its href if needed.
	 * @return the absolute path of the file, null if there is no icon
	 */
	public String downloadIconHref(File dir) throws IOException {
		byte[] data = mIcon != null ? mIcon : (mHref == null ? null : mIconCache.get(mHref));
		if (data == null) {
			return null;
		}
		String name = UUID.randomUUID() + ".png";
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file.getAbsolutePath();
	}

	@Override
	public void writeAsKML(Writer writer) {
		try {
			writer.write("<IconStyle>\n");
			super.writeAsKML(writer);
			writer.write("<scale>" + mScale + "</scale>\n");
			writer.write("<heading>" + mHeading + "</heading>\n");
			if (mHref != null) {
				writer.write("<Icon><href>" + KmlFeature.escape(mHref) + "</href></Icon>\n");
			}
			if (mHotSpot != null) {
				mHotSpot.writeAsKML(writer);
			}
			writer.write("</IconStyle>\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object inOther) {
		if (!(inOther instanceof IconStyle)) return false;
		IconStyle o = (IconStyle) inOther;
		return super.equals(o) && mScale == o.mScale && mHeading == o.mHeading
				&& java.util.Objects.equals(mHref, o.mHref) && java.util.Arrays.equals(mIcon, o.mIcon)
				&& java.util.Objects.equals(mHotSpot, o.mHotSpot);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + java.util.Objects.hashCode(mHref);
	}
}
