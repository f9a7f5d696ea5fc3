/*
 * Encodes and decodes point lists in the encoded polyline algorithm format. Each value is stored
 * as a delta from the previous point, made unsigned with its sign in the low bit, then split into
 * 5-bit chunks written as characters offset by 63. Microdegrees are divided by scaleE6 when
 * encoding and multiplied by it when decoding, so a scaleE6 of 10 keeps 5 decimal places. decode
 * can also read a third value per point as altitude in hundredths.
 */
package net.fennetro.gis.kml.util;

import java.util.ArrayList;

import net.fennetro.gis.kml.KmlGeoPoint;

public class PolylineEncoder {
	private static StringBuffer encodeSignedNumber(int num) {
		// Shifts left and inverts negatives so the sign ends up in the low bit, e.g. -1 becomes 1
		// and 1 becomes 2.
		int sgn_num = num << 1;
		if (num < 0) {
			sgn_num = ~(sgn_num);
		}
		return encodeNumber(sgn_num);
	}

	private static StringBuffer encodeNumber(int num) {
		StringBuffer encodeString = new StringBuffer();
		while (num >= 0x20) {
			// Every chunk except the last carries 0x20 as a continuation flag, e.g. 33 emits 96
			// ('`') and then 64 ('@').
			int nextValue = (0x20 | (num & 0x1f)) + 63;
			encodeString.append((char) (nextValue));
			num >>= 5;
		}
		num += 63;
		encodeString.append((char) (num));
		return encodeString;
	}

	public static String encode(ArrayList<KmlGeoPoint> pts, int scaleE6) {
		StringBuilder encodedPoints = new StringBuilder();

		int prev_lat = 0, prev_lng = 0;

		for (KmlGeoPoint p : pts) {
			// Integer division truncates toward zero, so precision finer than scaleE6 microdegrees
			// is dropped.
			int y = p.getLatitudeE6()/scaleE6;
			int x = p.getLongitudeE6()/scaleE6;
			encodedPoints.append(encodeSignedNumber(y - prev_lat));
			encodedPoints.append(encodeSignedNumber(x - prev_lng));
			prev_lat = y;
			prev_lng = x;
		}
		return encodedPoints.toString();
	}

	public static ArrayList<KmlGeoPoint> decode(final String encodedPath, int scaleE6, boolean altitude) {
		int len = encodedPath.length();
		final ArrayList<KmlGeoPoint> path = new ArrayList<KmlGeoPoint>(len / 3);
		int index = 0;
		int lat = 0;
		int lng = 0;
		int altd = 0;
		// The input must hold complete groups; a truncated string makes charAt throw.
		while (index < len) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Reverses the sign folding from encodeSignedNumber, e.g. 1 gives -1 and 2 gives 1.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encodedPath.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			if (altitude) {
				shift = 0;
				result = 0;
				do {
					b = encodedPath.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dalt = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				altd += dalt;
			}

			KmlGeoPoint p = new KmlGeoPoint(lat * scaleE6 / 1E6, lng * scaleE6 / 1E6, altd / 100.0);
			path.add(p);
		}
		return path;
	}
}
