/*
 * Looks up geoid correction values in a binary grid file and interpolates them for a coordinate.
 * createFromResources copies the bundled grid to the temp directory once and opens it. The
 * constructor reads a header of six little-endian degree/minute/second triples into the grid
 * bounds and spacing. callGeoidHeight finds the four surrounding grid points, reads each value
 * through readCellGeoidOffset, fills gaps with the average of the others, and writes the bilinear
 * result onto the coordinate. The RandomAccessFile stays open for the object's lifetime and is
 * shared by all lookups.
 */
package net.fennetro.gis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads geoid height correction values from a GCG2016 grid file.
 *
 * Example usage: 
 * Coordinate local = new Coordinate(9.30781533, 47.77765633, 455.204); // x = longitude, y = latitude, z = ellipsoid height 	
 * GeoidHeightFile gc = new GeoidHeightFile(geoidFile);
 * gc.callGeoidHeight(local);
 */
public class GeoidHeightFile {

	/**
	 * Six header values of three 4-byte ints each: 6 * 3 * 4 = 72 bytes. Grid values start right
	 * after.
	 */
	private static final int DATA_OFFSET = 72;

	private static Logger log = LoggerFactory.getLogger(GeoidHeightFile.class.getName()); 

	/**
	 * Guards the check-and-copy of the temp file, so concurrent callers in this JVM do not both
	 * write it.
	 */
	private static Object monitor = new Object();

	/**
	 * Returns null on any failure. A missing resource leaves no file, so the constructor throws
	 * and the exception is caught here.
	 */
	public static GeoidHeightFile createFromResources() {
		synchronized(monitor) {
			try {
				final String fileName = "geoid_height_correction";
				File fLocalGeoid = new File(System.getProperty("java.io.tmpdir"), fileName); 
				if (!fLocalGeoid.exists()) {
					InputStream is1 = GeoidHeightFile.class.getResourceAsStream("/geoid/GCG2016");
					if (is1 != null) {
						// Writing to a ".part" file and then renaming it means the final name only
						// appears with a complete copy, so a later exists() check never picks up a
						// half-written file.
						File fPartial = new File(fLocalGeoid.getPath() + ".part");
						FileOutputStream fos = new FileOutputStream(fPartial);
						byte[] buf = new byte[4096];
						int len;
						while ((len = is1.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
						is1.close();
						fos.close();
						if (!fPartial.renameTo(fLocalGeoid))
							throw new IOException("could not rename " + fPartial + " to " + fLocalGeoid);
					}
				}
				return new GeoidHeightFile(fLocalGeoid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private double minx;
	private double maxx;
	private double miny;
	private double maxy;
	private double distx;
	private double disty;
	private int gridCellsX;
	private int gridCellsY;
	private RandomAccessFile geoidStream;

	/**
	 * parses the header data of the given file an can be used for correction of the ellipsoid height
	 * @param fin geoid file (= RandomAccessFile)
	 * @throws FennetroRtException
	 */
	public GeoidHeightFile(File fin) throws FennetroRtException {
		try {
			geoidStream = new RandomAccessFile(fin, "r");
			byte[] headerBuffer = new byte[DATA_OFFSET];
			geoidStream.read(headerBuffer);
			ByteBuffer headerByteBuffer = ByteBuffer.wrap(headerBuffer);
			headerByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			miny = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			maxy = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			minx = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			maxx = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			disty = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			distx = parseCoordDouble(headerByteBuffer.getInt(), headerByteBuffer.getInt(), headerByteBuffer.getInt());
			// Counts intervals per axis; each row holds one more value than that. For example,
			// minx 5, maxx 15 and distx 0.5 give 20 intervals and 21 values per row.
			gridCellsX = (int)Math.round((maxx - minx) / distx);
			gridCellsY = (int)Math.round((maxy - miny) / disty);
		} catch (Throwable err) {
			err.printStackTrace();
			throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, err.getMessage());
		}
	}

	/**
	 * read the geoid correction value from the given grid point
	 * @return the offset, or Double.MAX_VALUE if there is no data
	 */
	private synchronized double readCellGeoidOffset(int x0, int y0) throws IOException {
		// Synchronized because seek and read on the shared file must not interleave across
		// threads. Rows run from maxy downwards, each holding gridCellsX + 1 four-byte values. For
		// example, x0 3 and y0 2 with 21 values per row is value 45, at byte 72 + 180 = 252. The
		// stored integer is divided by 10000, so 475000 gives 47.5. A read error also yields
		// Double.MAX_VALUE.
		try {
			int offset = y0 * (gridCellsX + 1) + x0;
			offset = DATA_OFFSET + offset * 4;
			geoidStream.seek(offset);
			byte[] dataBuffer = new byte[4];
			geoidStream.read(dataBuffer);
			ByteBuffer buf = ByteBuffer.wrap(dataBuffer);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			int height = buf.getInt();
			if (height == 99999999)
				return Double.MAX_VALUE;
			return (height / 10.0 / 10.0 / 100.0);
		} catch (Throwable err) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * corrects the altitude of the given coordinate and adds heightQuasiGeoid, heightGeoid and geoidCalcMode=DHHN2016 !!! 
	 * if the coordinate lies within the geoid grid data range
	 */
	public Coordinate callGeoidHeight(Coordinate r) {
		try {
			// Coordinates outside the header bounds are returned with no geoid fields set.
			if (r.getLng() < minx || r.getLng() > maxx || r.getLat() < miny || r.getLat() > maxy)
				return r;

			// Fractional grid position: x counts eastwards from minx and y southwards from maxy,
			// matching the row order in the file.
			double fx = (r.getLng() - minx) / distx;
			double fy = (maxy - r.getLat()) / disty;

			int x0 = (int)fx;
			int y0 = (int)fy;

			double offsetVals[] = new double[4];

			offsetVals[0] = readCellGeoidOffset(x0, y0);
			offsetVals[1] = readCellGeoidOffset(x0 + 1, y0);
			offsetVals[2] = readCellGeoidOffset(x0, y0 + 1);
			offsetVals[3] = readCellGeoidOffset(x0 + 1, y0 + 1);

			// replace no data values with the average of all other values
			double avgVal = 0;
			int noOfGeoidDataVals = 0;
			for (int i=0; i<offsetVals.length; i++) {
				if (offsetVals[i] != Double.MAX_VALUE) {
					noOfGeoidDataVals++;
					avgVal += offsetVals[i];
				}
			}
			// With all four points missing, the coordinate is returned unchanged. Otherwise gaps
			// get the mean, e.g. 47, missing, 49, 50 gives 48.67.
			if (noOfGeoidDataVals == 0)
				return r;
			avgVal /= noOfGeoidDataVals;

			for (int i=0; i<offsetVals.length; i++) {
				if (offsetVals[i] == Double.MAX_VALUE)
					offsetVals[i] = avgVal;
			}

			// Bilinear weights: values 47, 48 in row y0 and 49, 50 in row y0+1, with fractions 0.6
			// and 0.25, give row values 47.6 and 49.6. Then 47.6 * 0.75 + 49.6 * 0.25 = 48.1.
			double distFromLeft = fx - x0;
			double distFromBottom = fy - y0;
			double geoidOffset = (offsetVals[0] * (1.0 - distFromLeft) + offsetVals[1] * distFromLeft) * (1.0 - distFromBottom) + 
					(offsetVals[2] * (1.0 - distFromLeft) + offsetVals[3] * distFromLeft) * distFromBottom;
			r.setHeightQuasiGeoid(geoidOffset);
			// The geoid height is the ellipsoid height minus the interpolated value.
			r.setHeightGeoid(r.getHeightEllipsoid() - geoidOffset);
			r.setGeoidCalcMode("DHHN2016");
		} catch (Throwable err) {
			// Errors are only printed; the coordinate is returned as far as it was updated.
			err.printStackTrace();
		}
		return r;
	}

	/**
	 * Compares grid-file results with the REST service for two sample points.
	 */
	public static void main(String[] args) throws IOException {
		File fin = new File("/home/watchee/watcheeutil/res/geoid/GCG2016");
		GeoidHeightFile gc = new GeoidHeightFile(fin);
		GeoidHeightRest gr = new GeoidHeightRest();
		Coordinate local = new Coordinate(7.475, 50.598, 500.0);
		Coordinate rest = new Coordinate(7.475, 50.598, 500.0);
		gc.callGeoidHeight(local);
		gr.callGeoidHeight(rest);
		log.info(local.toString() + " S\u00fcden Geoid height local: " + local.getHeightGeoid() + ", rest: " + rest.getHeightGeoid());
		
		local = new Coordinate(6.2770532, 51.8306333, 59.42);
		rest = new Coordinate(6.2770532, 51.8306333, 59.42);
		gc.callGeoidHeight(local);
		gr.callGeoidHeight(rest);
		log.info(local.toString() + " hEllips=" + local.getHeightEllipsoid() + " Emmerich Geoid height local: " + local.getHeightGeoid() + ", rest: " + rest.getHeightGeoid());
	}

	// seconds are given in millionths
	private double parseCoordDouble(int degrees, int minutes, int seconds) {
		// For example, 9, 15 and 36000000 give 9 + (15 + 0.6) / 60 = 9.26.
		return degrees + (minutes + seconds / 1E06 / 60.0) / 60.0;
	}
}
