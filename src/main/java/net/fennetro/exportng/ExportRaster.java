/*
 * Renders every point of one export as a single map image instead of writing records as they
 * arrive. exportStart must be called first: it stores the stream, options and resolvers and builds
 * the ExportFileName from the file name template and the poi config. exportData only collects
 * GpsData in memory. exportEnd picks an account for the map access token, turns the raster options
 * into MapTileLoader settings, renders the image through generateMapViaKMLPost, writes it to the
 * stream, closes it and reports "DONE" feedback carrying the generated file name.
 */
package net.fennetro.exportng;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.client.I_UserFeedback;
import net.fennetro.client.UserFeedback;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.I_BlobResolver;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.xbservice.account.AccountTO;

public class ExportRaster implements I_ExportData {
	private ExportOptions options;
	/**
	 * Every point is held here until exportEnd; nothing reaches the stream before then.
	 */
	private List<GpsData> gpsDatas = new ArrayList<GpsData>();
	private OutputStream resultStream;
	private PoiConfigManager poiConfigManager;
	private I_BlobResolver blobResolver;
	private I_UserFeedback userFeedback;
	protected ExportFileName exportFileName;

	@Override
	public void exportStart(OutputStream iResultStream, PoiConfigManager iPoiConfigManager, String iPoiConfigId, ExportOptions iOptions, I_FennetroResolver iFennetroResolver, I_BlobResolver iBlobResolver, I_UserFeedback iUserFeedback) {
		resultStream = iResultStream;
		options = iOptions;
		poiConfigManager = iPoiConfigManager;
		blobResolver = iBlobResolver;
		userFeedback = iUserFeedback;
		new PoiContainerManager(iPoiConfigManager);
		PoiConfig poiConfig = iPoiConfigManager.getPoiConfig(iPoiConfigId);
		PoiReplaceOptions repOpts = new PoiReplaceOptions(false, false);
		// Variables in the file name template are resolved against this poi config, with both
		// replace flags false.
		PoiReplaceVariable2 fennetroResolver = new PoiReplaceVariable2(iFennetroResolver, poiConfig, repOpts);
		String fileNameTemplate = options.getFileNameTemplate();
		MimeTypeEnum mimeTypeEnum = options.getMimeTypeEnum();
		exportFileName = new ExportFileName(options, fennetroResolver, fileNameTemplate, mimeTypeEnum);
	}

	@Override
	public void exportData(GpsData iGpsData) {
		this.gpsDatas.add(iGpsData);
	}

	@Override
	public void exportEnd() {	
		
		// The admin account is preferred; the options must carry at least one account, because the
		// access token is read from it directly.
		AccountTO accountTO = options.getAccountTOAdmin();
		if(accountTO == null) {
			accountTO = options.getAccountTO();
		}
		String accessToken = accountTO.getAccountPropertyValue("map.access_token", null);
		MapTileLoader mapTileLoader = new MapTileLoader(accessToken);
		int width = options.get(ExportOptions.OPTION_IMAGE_WIDTH, 2048);
		int height = options.get(ExportOptions.OPTION_IMAGE_HEIGHT, 2048);
		MapTileLoader.Options tileOptions = new MapTileLoader.Options();
		tileOptions.setAddPoiItems(options.get(ExportOptions.OPTION_SHOW_POI_ICONS, true));
		// Defaults to "image/tif" and falls back to TIFF; the file name's type is replaced so that
		// it matches the rendered image rather than the type chosen in exportStart.
		String strMime = options.get(ExportOptions.OPTION_FORMAT, "image/tif");
		MimeTypeEnum mte = MimeTypeEnum.lookup(strMime, MimeTypeEnum.TIFF);
		tileOptions.setImageFormat(mte);
		exportFileName.setMimeTypeEnum(mte);
		
		
		
		
		// -1 means no zoom was given; the loader then picks the extent itself.
		int zoomLevel = options.get(ExportOptions.OPTION_MAP_ZOOM, -1);
		if(zoomLevel != -1) {
			tileOptions.setZoomLevel(zoomLevel);			
		} else {
			tileOptions.setAutoExtent(true);
		}
		String layersStr = options.get(ExportOptions.OPTION_MAP_BASELAYER, "base_mapnik");
		String overlaysStr = options.get(ExportOptions.OPTION_MAP_OVERLAYS, "");
		// base layer first, then the overlays, all comma separated
		String allLayersStr = layersStr;
		if(overlaysStr.length() > 0) {
			// For example, base "base_mapnik" and overlays "a;b" give "base_mapnik,a,b".
			allLayersStr = allLayersStr + "," + overlaysStr.replace(";", ",");	
		}
		tileOptions.setDisplayOsmUrls(accountTO != null ? accountTO.getAccountAttributeValue("&displayOsmUrls", null) : null);
		byte[] imageBytes = mapTileLoader.generateMapViaKMLPost(width, height, gpsDatas, poiConfigManager, tileOptions, null, allLayersStr, blobResolver);
		// A null or empty image writes nothing, leaves the stream open and sends no feedback.
		if(imageBytes != null && imageBytes.length > 0) {
			try {
				resultStream.write(imageBytes);
				// The stream is closed here, so exportEnd cannot run twice on the same instance.
				resultStream.close();
				String uniqueReportFileName = exportFileName.getFileName();
				// The reported count is the number of points collected, not the number drawn.
				UserFeedback userFeedback2 = new UserFeedback("DONE", "...", null, gpsDatas.size());
				userFeedback2.put("uniqueReportFileName", uniqueReportFileName);
				userFeedback.onFeedback(userFeedback2);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	@Override
	public boolean isBinary() {
		return true;
	}
}
