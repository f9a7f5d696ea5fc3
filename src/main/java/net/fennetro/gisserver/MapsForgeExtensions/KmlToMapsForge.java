/*
 * Reads a KML or KMZ stream, copies every visible placemark geometry into an in-memory OGR layer,
 * and writes a Mapsforge render theme whose rules select on a __style attribute carried by each
 * feature. The constructor unpacks and parses the document and registers a default style.
 * process() must run next, because it builds the OGR data source that getMapsForgeDataStore()
 * wraps, and it also writes the stylesheet. The stylesheet is cached as a file in the per-instance
 * temporary resource directory, which cleanup() deletes. Polygon features get their style name
 * suffixed with _closed, so they match the closed-way rules emitted for the same style.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fennetro.gis.kml.Color;
import net.fennetro.gis.kml.ColorStyle;
import net.fennetro.gis.kml.IconStyle;
import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlFeature;
import net.fennetro.gis.kml.KmlFolder;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlMultiGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.gis.kml.LineStyle;
import net.fennetro.gis.kml.Style;
import net.fennetro.gis.kml.StyleSelector;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.io.IOUtils;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.gdal.osr.osrConstants;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * Converter to read a KML document and convert the contained geometries to a Mapsforge stylesheet as well
 * as MapsforgeDataStore access class.
 */
public class KmlToMapsForge {

	/**
	 * Key of the fallback style registered by the constructor and given to placemarks whose mStyle
	 * is null.
	 */
	private static final String DEFAULT_STYLE_NAME = "__defaultStyle";
	/**
	 * Can be overridden with the KML_DEFAULT_ICON system property; used by the default style and
	 * by icon styles that have no href.
	 */
	private static final String DEFAULT_ICON = System.getProperty("KML_DEFAULT_ICON", "https://assets.example/runtime/images/default-point.png");

	/**
	 * Assigned by the constructor on both the KMZ and KML paths; a KMZ without a root document
	 * throws instead, so it is non-null after construction.
	 */
	private KmlDocument kmlRootDocument;
	/**
	 * Per-instance directory holding extracted KMZ resources, downloaded icons and the generated
	 * stylesheet.
	 */
	private File resourceDir;
	/**
	 * Stays null until process() runs.
	 */
	private DataSource ogrDataSource;

	
	/**
	 * Goes through the buffering constructor so the header can be peeked and rewound.
	 */
	public KmlToMapsForge(File kmz_or_kml) throws IOException {
		this(new FileInputStream(kmz_or_kml));
	}
	
	/**
	 * Wrapping provides the mark/reset support needed to sniff the first bytes.
	 */
	public KmlToMapsForge(InputStream in) throws IOException {
		this(new BufferedInputStream(in));
	}
	
	/**
	 * Load kml document and resources from stream. Source file is KMZ or KML.
	 * Resources of a KMZ are extracted into resourceDir, which gets a random name.
	 * 
	 * @param in
	 * @throws IOException 
	 */
	public KmlToMapsForge(BufferedInputStream in) throws IOException {
		// The random UUID keeps the directories of concurrent instances apart.
		resourceDir = new File("/tmp/KmlMapsForge/" + UUID.randomUUID().toString());
		resourceDir.mkdirs();
		// The mark covers exactly the three sniffed bytes, so reset hands the full content to the
		// parser or to ZipInputStream.
		in.mark(3);
		// Extract kmz into resourceDir or parse kml directly
		boolean isZip = in.read() == 'P' && in.read() == 'K' && in.read() == 3;
		in.reset();
		if(isZip){
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry ze = zin.getNextEntry();
			byte[] buffer = new byte[1024*1024];
			while(ze!=null){
				String fileName = ze.getName();
				
				// Only a .kml entry at the archive root is parsed; if several exist, the last one
				// replaces the earlier ones. Every other entry is extracted as a resource.
				if(! fileName.contains("/") && ! fileName.contains("\\") && fileName.endsWith(".kml")){
					kmlRootDocument = new KmlDocument();
					// ZipInputStream signals end of stream at the end of the current entry, so
					// only this entry's bytes are read.
					kmlRootDocument.parseAutodetect(IOUtils.toByteArray(zin));
					ze = zin.getNextEntry();
					continue;
				}
				
				File newFile = new File(resourceDir, fileName);
				// Skips entries whose canonical path lands outside resourceDir, for example a name
				// starting with ../.
				if(! isInsideResourceDir(newFile)){
					ze = zin.getNextEntry();
					continue;
				}
				// Creates intermediate directories for nested entries such as images/icon.png.
				newFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zin.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				ze = zin.getNextEntry();
			}
			zin.closeEntry();
			zin.close();
			
			// Raised only after every entry has been extracted, so resourceDir still needs
			// cleanup().
			if(kmlRootDocument == null){
				throw new FileNotFoundException("KML Root document not found in zip");
			}
		}else{
			kmlRootDocument = new KmlDocument();
			byte[] kml = IOUtils.toByteArray(in);
			in.close();
			kmlRootDocument.parseAutodetect(kml);
		}
		
		// Default style for placemarks without own style
		Style defaultStyle = new Style(DEFAULT_STYLE_NAME);
		defaultStyle.mLineStyle = new LineStyle();
		defaultStyle.mLineStyle.mColor = 0xFF0000FF;
		// With the 0.1 factor in generateMapsforgeStylesheet this becomes stroke-width 0.8.
		defaultStyle.mLineStyle.mWidth = 8;
		defaultStyle.mPolyStyle = new ColorStyle();
		defaultStyle.mPolyStyle.mColor = Color.argb(100, 200, 200, 255);
		defaultStyle.mIconStyle = new IconStyle();
		defaultStyle.mIconStyle.mColor = Color.argb(255, 0, 0, 0);
		defaultStyle.mIconStyle.mHref = DEFAULT_ICON;
		// Registering it makes the stylesheet emit rules for __defaultStyle and
		// __defaultStyle_closed, which unstyled placemarks are tagged with.
		kmlRootDocument.putStyle(DEFAULT_STYLE_NAME, defaultStyle);
	}
	
	private boolean isInsideResourceDir(File file) throws IOException {
		// Canonical paths resolve .. segments before the comparison. Path.startsWith compares
		// whole name elements, so a sibling directory whose name merely begins the same way does
		// not match.
		return file.getCanonicalFile().toPath().startsWith(resourceDir.getCanonicalFile().toPath());
	}

	/**
	 * Skips a directory that is already gone, so it can be called more than once; failures are
	 * only printed.
	 */
	public void cleanup(){
		// Remove kml and icon cache
		try{
			if(resourceDir != null && resourceDir.exists()){
				FennetroConstants.deleteDirectory(resourceDir);
			}
		}catch(Throwable ohwell){
			ohwell.printStackTrace();
		}
	}

	/**
	 * Actually parse the KML.
	 *  
	 * @throws FennetroRtException
	 */
	public void process() throws FennetroRtException {
		// Registers the OGR drivers so the MEMORY driver lookup below succeeds.
		ogr.RegisterAll();
		try {
			// The MEMORY driver keeps all features in this process; the data source gets an empty
			// name.
			ogrDataSource = ogr.GetDriverByName("MEMORY").CreateDataSource("");

			SpatialReference spRef = new SpatialReference();
			spRef.ImportFromEPSG(4326);
			// Makes the layer take x as longitude and y as latitude, the same order as the GeoJSON
			// that toOgrGeometry feeds it.
			spRef.SetAxisMappingStrategy(osrConstants.OAMS_TRADITIONAL_GIS_ORDER); // GeoJSON: longitude first
			Layer layer = ogrDataSource.CreateLayer("geom", spRef);

			// Add all placemarks to layer 
			List<KmlFeature> items = new ArrayList<>();
			// Copied into a growing list and walked by index, so folder children appended during
			// the loop are visited breadth-first without a ConcurrentModificationException.
			// Children of an invisible folder are never appended.
			items.addAll(kmlRootDocument.mKmlRoot.mItems);
			for (int loop = 0; loop < items.size(); ++loop) {
				KmlFeature item = items.get(loop);
				if (! item.mVisibility)
					continue;
				if (item instanceof KmlFolder) {
					KmlFolder folder = (KmlFolder) item;
					items.addAll(folder.mItems);
				} else if (item instanceof KmlPlacemark) {
					KmlPlacemark placemark = (KmlPlacemark) item;
					addPlacemarkToLayer(layer, placemark);					
				}
			}
			
			// create a mapsforge stylesheet
			generateMapsforgeStylesheet(); 

		} catch (Throwable thr) {
			// Any failure, including GDAL errors and stylesheet I/O, is reported as an
			// illegal-argument user error.
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Failed to parse KML document", thr);
		}
	}

	/**
	 * Add a placemark to a layer of a Mapsforge datastore.
	 * 
	 * @param layer
	 * @param placemark
	 */
	private void addPlacemarkToLayer(Layer layer, KmlPlacemark placemark) {
		// Each geometry becomes its own OGR feature; members of a multigeometry share the
		// placemark's attributes and style.
		Map<String, Object> extendedData = placemark.getExtendedData();
		List<KmlGeometry> geoms;
		if(placemark.mGeometry instanceof KmlMultiGeometry){
			geoms = ((KmlMultiGeometry) placemark.mGeometry).mItems;
		}else{
			geoms = new ArrayList<>();
			// A placemark without geometry adds null here, which ends the loop below without
			// adding a feature.
			geoms.add(placemark.mGeometry);
		}
		
		for(KmlGeometry geom : geoms){
			Geometry ogrGeom = toOgrGeometry(geom);
			
			// A null member also ends the loop, so later members of the same multigeometry are not
			// added.
			if(geom == null){ // Abort if unsupported geometry
				break;
			}
			
			// Add style fields
			String style = placemark.mStyle == null ? DEFAULT_STYLE_NAME : placemark.mStyle;
			// For example, style lake becomes lake_closed, which only the closed="yes" rule in the
			// stylesheet matches.
			if(geom instanceof KmlPolygon){
				// Style selection works by adding a field __style with the style name as value
				// we turn closed geoms to lines by adding the suffix "_closed" to the style name
				style = style + "_closed";
			}
			// Stored in the placemark's extended-data map, so it becomes an ordinary field. The
			// datastore lowercases field names, and __style is already lowercase, so it matches
			// the rules' k attribute.
			extendedData.put("__style", style);
	
			// Create field defs in datastore
			for(Entry<String, Object> extendedDataEntry : extendedData.entrySet()){
				FieldDefn fDef = new FieldDefn(extendedDataEntry.getKey());
				// Each field name is created once per layer. The schema grows as new keys appear,
				// and features from earlier placemarks have no value for fields added later.
				if(layer.GetLayerDefn().GetFieldIndex(extendedDataEntry.getKey()) < 0){
					layer.CreateField(fDef);
				}
			}
	
			// Create feature and set fields
			Feature feature = new Feature(layer.GetLayerDefn());
			feature.SetGeometry(ogrGeom);
			for(Entry<String, Object> extendedDataEntry : extendedData.entrySet()){
				// Every value is stored as its string form, whatever its type.
				feature.SetField(extendedDataEntry.getKey(), extendedDataEntry.getValue().toString());
			}
			layer.CreateFeature(feature);
		}
	}

	private Geometry toOgrGeometry(KmlGeometry geom) {
		if(geom == null){
			return null;
		}
		// Goes through GeoJSON text, whose longitude-first order matches the layer's axis mapping.
		return Geometry.CreateFromJson(geom.asGeoJSON().toString());
	}
	
	/**
	 * Write a Mapsforge label tag into stylesheet
	 * 
	 * @param style
	 * @param svgWriter
	 * @param path if label is drawn along whole path (otherwise as caption)
	 * @param useDefaults if no explicit labelStyle is given, use default styling
	 * @param symbolId if label is drawn with icon
	 * @throws IOException
	 */
	private void writeLabelStyle(Style style, Writer svgWriter, boolean path, boolean useDefaults, String symbolId) throws IOException {
		// The symbol-id ties the caption to the symbol with the same id in the enclosing rule.
		String symbolIdAttribute = symbolId != null ? " symbol-id=\""+symbolId+"\" " : "";
		// Lines and polygons get labels only with an explicit LabelStyle. Point rules pass
		// useDefaults=true and are always captioned.
		if(! useDefaults && style.mLabelStyle == null){
			return;
		}
		String labelColor = ColorStyle.colorAsAndroidString(0xFF000000);
		if(style.mLabelStyle != null){
			labelColor = style.mLabelStyle.colorAsAndroidString();
		}
		if(path){
			// pathText draws the name along the line instead of at one point.
			svgWriter.write("<pathText k=\"name\" font-size=\"15\" stroke=\""+labelColor+"\" stroke-width=\"2.0\" />\n");				
		}else{
			svgWriter.write("<caption k=\"name\" "+symbolIdAttribute+" font-size=\"15\" stroke=\""+labelColor+"\" stroke-width=\"2.0\" />\n");
		}
	}

	/**
	 * This method explicitly creates a Mapsforge stylesheet with the info found in the KML.
	 * StylesIds are mapped to stylename tags. Icons are resolved and rendered into the stylesheet.
	 * 
	 * @return the stylesheet file in resourceDir
	 * @throws IOException
	 */
	public File generateMapsforgeStylesheet() throws IOException {
		// An existing file is returned unchanged, so style changes made after the first call are
		// not reflected.
		File stylesheetFile = new File(resourceDir, "mapsforgeStyle.xml");
		if(stylesheetFile.exists()){
			return stylesheetFile;
		}
		FileWriter out = new FileWriter(stylesheetFile);
		// On any exception complete stays false and the finally block deletes the partial file, so
		// the next call regenerates it instead of returning a truncated theme.
		boolean complete = false;
		try {

		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+

		"<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
		"    xsi:schemaLocation=\"http://mapsforge.org/renderTheme renderTheme-v5.xsd\" version=\"5\">\n");

		// Gives each icon symbol an id that is unique within the theme: 1, 2, and so on.
		int symbolId = 0;
		for(Entry<String, StyleSelector> styleEntry : kmlRootDocument.getStyles().entrySet()){
			String styleName = styleEntry.getKey();
			StyleSelector styleSelector = styleEntry.getValue();

			// Selectors that are not plain Style instances are skipped, so features naming them
			// match no rule.
			if(! (styleSelector instanceof Style)){
				continue;
			}
			net.fennetro.gis.kml.Style style = (Style)styleSelector;

			// point style
			out.write("<rule e=\"node\" k=\"__style\" v=\"" + styleName + "\">\n");
			// Stays null when there is no icon, so the caption gets no symbol-id.
			String idAttr = null;
			if (style.mIconStyle != null) {
				if (style.mIconStyle.mHref == null || style.mIconStyle.mHref.length() == 0) {
					style.mIconStyle.setIcon(DEFAULT_ICON, null, null, true);
				}
				idAttr = ""+ ++symbolId;
				// For example, mScale 1.5 gives 150; fractions of a percent are truncated.
				int scalePercent = (int) (100 * style.mIconStyle.mScale);
				String position = "center";
				if(style.mIconStyle.mHotSpot != null){
					position = style.mIconStyle.mHotSpot.toMapsforgePosition();
				}
				// The icon is fetched into resourceDir. The returned value replaces mHref and is
				// written after a file: prefix.
				String fileUrl = style.mIconStyle.downloadIconHref(resourceDir);
				style.mIconStyle.mHref = fileUrl;
				out.write(String.format(Locale.US, "<symbol id=\"%s\" src=\"file:%s\" symbol-percent=\"%d\" position=\"%s\" display=\"always\" />\n",
						idAttr, style.mIconStyle.mHref, scalePercent, position));
			} else if (style.mIconStyle != null) {
				out.write("<circle fill=\"" + style.mIconStyle.colorAsAndroidString() + "\" radius=\"5\" />\n");
			}
			writeLabelStyle(style, out, false, true, idAttr);
			out.write("</rule>\n");

			// line style
			if(style.mLineStyle != null){
				// closed="no" matches only open ways. The datastore nudges closed linestrings
				// apart, so they still land here and not in the polygon rule.
				out.write("<rule e=\"way\" k=\"__style\" v=\"" + styleName + "\" closed=\"no\">\n");
				// The KML width is scaled by 0.1, for example width 4 becomes stroke-width 0.4.
				out.write("<line stroke=\"" + style.mLineStyle.colorAsAndroidString() + "\" stroke-width=\""
						+ (style.mLineStyle.mWidth*0.1) + "\" />\n");
				writeLabelStyle(style, out, true, false, null);
				out.write("</rule>\n");
			}

			// polygon style
			out.write("<rule e=\"way\" k=\"__style\" v=\"" + styleName + "_closed\" closed=\"yes\">\n");
			// The _closed rule is written for every style, even when it ends up with no area or
			// line.
			if (style.mPolyStyle != null){
				out.write("<area fill=\"" + style.mPolyStyle.colorAsAndroidString() + "\" />\n");
			} 
			if (style.mLineStyle != null){
				out.write("<line stroke=\"" + style.mLineStyle.colorAsAndroidString() + "\" stroke-width=\""
						+ (style.mLineStyle.mWidth*0.1) + "\" />\n");
			}
			writeLabelStyle(style, out, false, false, null);
			out.write("</rule>\n");

		}

		out.write("</rendertheme>");
		// Set only after the closing tag is written, so only a complete document survives the
		// finally block.
		complete = true;
		} finally {
			out.close();
			if(! complete){
				stylesheetFile.delete();
			}
		}
		return stylesheetFile;
	}
	
	/**
	 * process() must have run first, otherwise a null data source is handed over.
	 */
	public MapDataStore getMapsForgeDataStore(){
		return new OgrMapsforgeDataStore(ogrDataSource);
	}

	public ExternalRenderTheme getRenderTheme() throws IOException{
		// Reuses the cached stylesheet file if it already exists.
		return new ExternalRenderTheme(generateMapsforgeStylesheet());
	}
	
	public RenderThemeFuture getRenderThemeFuture(GraphicFactory graphicFactory, DisplayModel displayModel) throws IOException{
		RenderThemeFuture future = new RenderThemeFuture(graphicFactory, getRenderTheme(), displayModel);
		// run() loads the theme in the calling thread, so the returned future is already resolved.
		future.run();
		return future;
	}
	
	/**
	 * Test method, rendering map area for a set of kml files
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException{
		// Arguments: the KML directory and the output directory, by default these two
		File dir = new File(args.length > 0 ? args[0] : System.getenv("HOME") + "/watcheeweb/track/source/kml/");
		// Output images go here, one PNG per input file.
		File targetDir = new File(args.length > 1 ? args[1] : "/tmp/mapsforge-render/");
		targetDir.mkdirs();
		
		for(File file : dir.listFiles()){
			if(file.isFile()){
				if(! file.getName().endsWith(".kml") && ! file.getName().endsWith(".kmz")){
					continue;
				}
				KmlToMapsForge converter = new KmlToMapsForge(file);
				converter.process();
				// Returns the stylesheet process() already wrote.
				File themeStyle = converter.generateMapsforgeStylesheet();
				MapDataStore mapsforgeDataStore = converter.getMapsForgeDataStore();
				
				ExternalRenderTheme renderTheme = new ExternalRenderTheme(themeStyle);
				DisplayModel displayModel = new DisplayModel();
				displayModel.setFixedTileSize(512);
				RenderThemeFuture renderThemeFuture = new RenderThemeFuture(
					    AwtGraphicFactory.INSTANCE, renderTheme,
					    displayModel);
				renderThemeFuture.run();
				
				BoundingBox area = mapsforgeDataStore.boundingBox();
				// A data source with no layer extent yields null, and the file is skipped.
				if(area == null){
					continue;
				}
				// Enlarges the rendered area by a margin factor of 2 around the data.
				area = area.extendMargin(2.f);
				
				FennetroMapsforgeRenderer fennetroMapsforgeRenderer = new FennetroMapsforgeRenderer(mapsforgeDataStore, AwtGraphicFactory.INSTANCE, renderThemeFuture);
				
				Bitmap resultBitmap = fennetroMapsforgeRenderer.renderBox(area, 2048, 2048, -1, displayModel, 1.0f, true, false);

				// The output is named after the input file with .png appended.
				resultBitmap.compress(new FileOutputStream(new File(targetDir, file.getName()+".png")));
				
			}
		}
	}
}
