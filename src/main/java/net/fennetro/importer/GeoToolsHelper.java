/*
 * Reads geodata files and turns each feature into a KmlPlacemark that is pushed to a callback.
 * readAllFeatures collects the sources, which are a single file or every supported file under a
 * directory. openAndRead then chooses a reader by extension: shapefile, GeoJSON and CSV through a
 * GeoTools DataStore, KML through a streaming parser, and zip by extracting it and reading it
 * again. Non-geometry attributes become extended data. The geometry is reprojected to WGS84 and
 * converted through GeoJSON into a KmlGeometry. Static state is shared by all instances: factories
 * registered once, and the target CRS decoded by the first constructor call.
 */
package net.fennetro.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlMultiGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.FeatureReader;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.DataUtilities;
import org.geotools.data.csv.CSVDataStoreFactory;
import org.geotools.data.geojson.GeoJSONWriter;
import org.geotools.data.geojson.store.GeoJSONDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.geometry.jts.JTS;
import org.geotools.gml3.GMLConfiguration;
import org.geotools.kml.v22.KML;
import org.geotools.kml.v22.KMLConfiguration;
import org.geotools.referencing.CRS;
import org.geotools.xsd.StreamingParser;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class GeoToolsHelper
{
    private final static transient Logger log = LoggerFactory.getLogger(GeoToolsHelper.class);

	// Target coordinate system (WGS84 lat/lon)
	private static CoordinateReferenceSystem CRS_LATLON;

	private enum ParserApi {
		DATASTORE,       // via GeoTools DataStoreFinder
		XML,             // via GeoTools GML/KML streaming parser
		ARCHIVE;         // zip archive, extracted and read recursively

	}
	
	private enum FORMAT {
		SHAPE("shp", ParserApi.DATASTORE), 
		GEOJSON("geojson", ParserApi.DATASTORE), 
		CSV("csv", ParserApi.DATASTORE),
		KML("kml", ParserApi.XML), 
		ZIP("zip", ParserApi.ARCHIVE);

		public final String extension;
		public final ParserApi api;
		
		FORMAT(String extension, ParserApi api) {
			this.extension = extension;
			this.api = api;
		}

		/**
		 * The match is exact and case-sensitive, so callers lowercase first ("SHP" becomes "shp",
		 * which gives SHAPE); an unknown extension gives null.
		 */
		public static FORMAT fromExtension(String extension) {

			for (FORMAT type : FORMAT.values()) {			
				if (type.extension.equals(extension)) {
					return type;
				}
			}			
			return null;
		}		
	}

	static {
		// Registers the GeoJSON and CSV stores so the url-based lookup in openAndRead can find a
		// store for those files.
		DataStoreFinder.registerFactrory(new GeoJSONDataStoreFactory());
		DataStoreFinder.registerFactrory(new CSVDataStoreFactory());
	}

	
	
	public GeoToolsHelper()
	{
		if (CRS_LATLON == null) {
			try {
				// The second argument asks for longitude-first axis order, so reprojected
				// coordinates come out as x=lon, y=lat.
				CRS_LATLON = CRS.decode("EPSG:4326", true);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public interface I_FeatureCallback
	{
		void onFeature(KmlPlacemark data) throws Exception;
	}

	/**
	 * A supported file is returned on its own. A directory is walked recursively, following
	 * symlinks. An unsupported or missing path gives an empty list. Zip files found in the walk
	 * are included and extracted later.
	 */
	public List<File> collectSupportedSources(File file) throws IOException
	{
		List<File> resultList = new ArrayList<>();
		if (file.isFile() && isFileSupported(file)) {
			resultList.add(file);
		} else if(file.isDirectory()) {
			// Recurse e.g. for zip/folder
			Files.walk(file.toPath(), FileVisitOption.FOLLOW_LINKS).forEach(filePath -> {
				File f = filePath.toFile();

				if ((f.isFile() && isFileSupported(f))) {
					resultList.add(f);
				}
			});
		} 
		return resultList;

	}

	public boolean isFileSupported(File f)
	{
		// A name without an extension gives null and so counts as unsupported.
		String format = FennetroConstants.getFileExtension(f.getName(), null);

		if (format != null) {
			FORMAT geotoolsFormat = FORMAT.fromExtension(format.toLowerCase());
			return geotoolsFormat != null;
		}
		return false;
	}

	private StreamingParser getStreamingParser(InputStream inputStream, String lowerCaseExtension) throws ParserConfigurationException, SAXException {
		// The KML parser yields Placemark elements and the GML parser yields SimpleFeature
		// objects; any other extension gives null.
		if (lowerCaseExtension.equals("kml")) 
			return new StreamingParser(new KMLConfiguration(), inputStream, KML.Placemark);
		
		else if (lowerCaseExtension.equals("gml")) 
			return new StreamingParser(new GMLConfiguration(), inputStream, SimpleFeature.class);
				
		return null;
	}
	
	public void openAndRead(File inputFile, GeoToolsHelper.I_FeatureCallback receiver)
	{
		// A file without an extension is skipped without reading and without an exception.
		String fileExtension = FennetroConstants.getFileExtension(inputFile.getName(), null);
		if(fileExtension!=null) {
			String format = fileExtension.toLowerCase();
			
			FORMAT geoFormat = FORMAT.fromExtension(format);
			if(geoFormat==null)
				throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Unsupported format " + format);
			
			if(geoFormat.api==ParserApi.ARCHIVE) {
				try {
					// The archive is read again through readAllFeatures, so nested zips are
					// extracted in turn; an archive without supported files makes that call throw.
					File extractedDir =  unzipComplete(inputFile);
					if (extractedDir.isDirectory()) {
						readAllFeatures(extractedDir,receiver);
					}
					FennetroConstants.deleteDirectory(extractedDir);
				}
				catch (Throwable e) {
					throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to read geometries", e);
				}
				
			} else if(geoFormat.api==ParserApi.DATASTORE) {
				try {
					Map<String, Object> objMap = new HashMap<>();
					// DataStoreFinder chooses the factory that accepts this url, for example the
					// shapefile store for a .shp file.
					objMap.put("url",inputFile.toURI().toURL());
					DataStore dataStore = DataStoreFinder.getDataStore(objMap);
					
					if(dataStore==null)
						throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to open "+inputFile);
					
					try {
						String[] typeName = dataStore.getTypeNames();
						for(String name:typeName) {
							// Each type name gets its own reader, closed after use; dispose in the
							// finally block releases the store even if a reader fails.
							try (FeatureReader<SimpleFeatureType, SimpleFeature> reader = DataUtilities.reader(dataStore.getFeatureSource(name).getFeatures())) {
								readFeatures(reader,receiver);
							}
						}
					}
					finally {
						dataStore.dispose();
					}
				}
				catch (Throwable e) {
					throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to read "+ inputFile, e);
				}
			}
			else {
				try (FileInputStream kmlStream = new FileInputStream(inputFile)) {
					StreamingParser source = getStreamingParser(kmlStream, format);
					while (true) {
						// parse() returns null at the end of the stream, which ends the loop.
						SimpleFeature feature = (SimpleFeature)source.parse();
						if (feature == null) {
							break;
						}
						// A parsed collection is flattened through readFeatures, and single
						// features are converted directly.
						if (feature instanceof SimpleFeatureCollection) {
							FeatureReader<SimpleFeatureType, SimpleFeature> reader = DataUtilities.reader((SimpleFeatureCollection)feature);
							readFeatures(reader,receiver);
						}
						else {
							KmlPlacemark placemark = featureToPlacemark(feature);
							if (placemark != null) {
								receiver.onFeature(placemark);
							}
						}
					}
				}
				catch (Throwable e) {
					throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to read "+ inputFile, e);
				}
			}
		}
	}
	
	
	private KmlPlacemark featureToPlacemark(SimpleFeature feature)
	{
		KmlPlacemark placemark = new KmlPlacemark();
		for (AttributeDescriptor attributeType : feature.getFeatureType().getAttributeDescriptors()) {
			// Geometry attributes are skipped here because the default geometry is handled
			// separately below.
			if (attributeType instanceof GeometryDescriptorImpl) {
				continue;
			}
			String name = attributeType.getLocalName();
			Object value = adaptValueObject(feature.getAttribute(attributeType.getName()));
			if (value == null) // Ignore null values, don't translate into 'null' string
				continue; 
				
			placemark.setExtendedData(name, value);
		}
		// The source CRS comes from the default geometry descriptor; it is null when the feature
		// has no such property or descriptor, and then no reprojection happens.
		CoordinateReferenceSystem appliedCrs = (feature.getDefaultGeometryProperty() == null || feature.getDefaultGeometryProperty().getDescriptor() == null) ? 
				null : feature.getDefaultGeometryProperty().getDescriptor().getCoordinateReferenceSystem();
		Object geom = feature.getDefaultGeometry();
		if (geom instanceof Geometry) {
			placemark.mGeometry = geometryToPlacemarkGeom((Geometry)geom, appliedCrs);
		}
		return placemark;
	}
	
	private Object adaptValueObject(Object srcValue)
	{
		if (srcValue == null)
			return null;
		// Numbers, strings and booleans pass unchanged; a Date becomes ISO-8601 instant text in
		// UTC; any other type is logged and returns null, so its attribute is dropped.
		if (srcValue instanceof Number || srcValue instanceof String || srcValue instanceof Boolean) {
			return srcValue;
		}
		if (srcValue instanceof Date) {
			return ((Date)srcValue).toInstant().toString();
		}
		
		log.info("Unknown type for value type " + srcValue.getClass().getName());
		return null;
	}

	private KmlGeometry geometryToPlacemarkGeom(Geometry geom, CoordinateReferenceSystem appliedCrs)
	{
		try {
			// The identity check skips reprojection only for the very same CRS instance; the
			// "true" flag lets GeoTools build a lenient transform when datum shift data is
			// missing.
			if (appliedCrs != null && appliedCrs != CRS_LATLON) {
				MathTransform transform = CRS.findMathTransform(appliedCrs, CRS_LATLON, true);
				if (transform != null) {
					geom = JTS.transform(geom, transform);
				}
				
			}
			String geoJSON = GeoJSONWriter.toGeoJSON(geom);
			KmlGeometry kmlGeom = KmlGeometry.parseGeoJSON(geoJSON);
			// An empty multi-geometry becomes null, and a multi-geometry with one item is
			// unwrapped to that item, for example a MultiPolygon holding one polygon.
			if (kmlGeom instanceof KmlMultiGeometry) {
				if (((KmlMultiGeometry)kmlGeom).mItems.size() == 0) {
					kmlGeom = null;
				}
				else if (((KmlMultiGeometry)kmlGeom).mItems.size() == 1) {
					kmlGeom = ((KmlMultiGeometry)kmlGeom).mItems.get(0);
				}
			}
			return kmlGeom;
		}
		catch (Throwable e) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to read/reproject geometry", e);
		}
	}

	/**
	 * Returns the files that were read without error. A failure in one file is logged and the rest
	 * are still read. If no file succeeded, including an empty directory or an unsupported single
	 * file, it throws.
	 */
	public List<File> readAllFeatures(File inputFile, GeoToolsHelper.I_FeatureCallback receiver) throws FennetroRtException 
	{
		List<File> resultList = new ArrayList<>();
		try {
			List<File> files = collectSupportedSources(inputFile);			
			for (File file : files) {
				try {
					openAndRead(file, receiver);
					resultList.add(file);
				}
				catch (Throwable e) {
					log.error("Opening file " + file + " failed: " + e.getMessage());
				}
			}
			
		}
		catch (IOException e) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to read data from " + inputFile.getName(), e);
		}

		if (resultList.size() == 0) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "No supported file found in " + inputFile.getName());
		}

		return resultList;
	}
	
	/**
	 * Reads nested collections recursively, so every leaf feature reaches the receiver as its own
	 * placemark.
	 */
	private void readFeatures(FeatureReader<SimpleFeatureType, SimpleFeature> reader, GeoToolsHelper.I_FeatureCallback receiver) throws Exception {
		while (reader.hasNext()) {
			SimpleFeature feature = reader.next();
			if (feature instanceof SimpleFeatureCollection) {
				FeatureReader<SimpleFeatureType, SimpleFeature> subReader = DataUtilities.reader((SimpleFeatureCollection)feature);
				readFeatures(subReader,receiver);				
			} else {				
				KmlPlacemark placemark = featureToPlacemark(feature);
				if (placemark != null) {
					receiver.onFeature(placemark);
				}
			}
		}
	}

	/**
	 * Extracts into a new temporary directory that the caller has to delete. Files.copy fails on
	 * an entry name that already exists, because no replace option is given.
	 */
	private File unzipComplete(File zipfile) throws IOException
	{
		
		Path targetDir = Files.createTempDirectory("geotools-extract");

		FileInputStream fis;

		fis = new FileInputStream(zipfile);

		try (final ZipInputStream zipStream = new ZipInputStream(fis)) {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				final Path extractedFile = targetDir.resolve(entry.getName()).normalize();

				if (!extractedFile.startsWith(targetDir)) {
					// Reject entries escaping the target directory (zip slip)
					throw new RuntimeException("Entry with an illegal path: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(extractedFile);
				} else {
					// Parent directories are created because entries can come before their
					// directory entries, or without them.
					Files.createDirectories(extractedFile.getParent());
					Files.copy(zipStream, extractedFile);
				}
			}
		}
		return targetDir.toFile();
	}
}
