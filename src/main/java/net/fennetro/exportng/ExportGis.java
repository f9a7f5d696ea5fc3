/*
 * Turns the CSV export into a GIS file with the ogr2ogr command. exportStart opens a CSV file in a
 * temp directory for this export, adds latitude and longitude columns, forces a comma separator
 * and lets ExportCsv write the rows there. When the subclass supports different geometry types,
 * exportData also saves each record's vector overlay blobs as .kml files in that directory.
 * exportEnd writes a VRT file that builds points from the lat/lon columns, converts it with the
 * subclass's driver, zips a directory result, appends the .kml files as layers and copies the
 * result to the caller's stream.
 */
package net.fennetro.exportng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fennetro.client.I_UserFeedback;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.poi.I_BlobResolver;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.ZipDirectory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;

/**
 * ExportGis writes csv data enriched with geometry data and converts it to a GIS file format using ogr2ogr
 */
public abstract class ExportGis extends ExportCsv {

   public final static String ROOT_PATH = "/tmp/ExportGis/";
   
   private static Logger log = LoggerFactory.getLogger(ExportGis.class);
   
   /**
    * The caller's stream; it gets bytes only in exportEnd, after the conversion produced an output
    * file.
    */
   private OutputStream finalOutStream;
   protected File tempDir;
   protected File csvFile;
   /**
    * Container id of the config; it names the CSV and VRT files and the VRT layer.
    */
   private String layerName;
   private FileOutputStream csvStream;
   protected Map<File, String> kmlFiles;
   private I_BlobResolver blobResolver;

   @Override
   public void exportStart(OutputStream out, PoiConfigManager poiConfigManager, String poiConfigId, ExportOptions options,
                           I_FennetroResolver resolver, I_BlobResolver blobResolver, I_UserFeedback feedback) throws FennetroRtException {
      finalOutStream = out;
      this.blobResolver = blobResolver;
      
      // Blob .kml files written to the temp directory, mapped to their layer name
      kmlFiles = new HashMap<>();
      
      // A non-null manager argument replaces the field; otherwise the config manager of an
      // existing poiContainerManager is used.
      if (poiConfigManager != null)
         this.poiConfigManager = poiConfigManager;
      
      if (this.poiConfigManager == null && poiContainerManager != null)
         this.poiConfigManager = poiContainerManager.getPoiConfigManager();
      
      // This local lookup runs before super.exportStart sets the poiConfig field, and is used to
      // name the layer and extend the column template.
      PoiConfig poiConfig = this.poiConfigManager.getPoiConfig(poiConfigId);
      
      if (poiConfig == null)
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "ExportCsv: no poiConfig found for poiConfigId: " + poiConfigId);
         
      layerName = poiConfig.getContainerId();
         
      // Temp directory for the .csv, the .vrt and all blob .kml files
      tempDir = new File(ROOT_PATH, UUID.randomUUID().toString());
      tempDir.mkdirs();
      
      csvFile = new File(tempDir, layerName + ".csv");
      
      try {
         // Any failure to open the file becomes a RESOURCE_FILEIO exception before ExportCsv is
         // started.
         csvStream = new FileOutputStream(csvFile);
         log.info("Writing to file " + csvFile);
      } catch (Throwable e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, "Unable to open temporary file " + csvFile + " for GIS Export");
      }
      
      // Enforce CSV separator to ',' and add geometry column
      ColumnsTemplate columnsTemplate = options.getColumnsTemplate(poiConfig, this.poiConfigManager);
      PoiAttribConfigFactory factory = new PoiAttribConfigFactory();
      String poiUniqueId = poiConfig.getPoiUniqueId();
      // Latitude and longitude are appended as the last columns; their labels are what the VRT
      // file points at.
      columnsTemplate.addItem(new ColumnsTemplateItem(factory.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_LAT), this.poiConfigManager));
      columnsTemplate.addItem(new ColumnsTemplateItem(factory.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_LON), this.poiConfigManager));
      options.setColumnsTemplate(columnsTemplate);
      // A comma separator is forced for the CSV file the VRT points at.
      options.put("export:separator", ",");
      
      // Hands the CSV file stream to ExportCsv as out, so the header and rows go to the temp file,
      // not to finalOutStream.
      super.exportStart(csvStream, poiConfigManager, poiConfigId, options, resolver, blobResolver, feedback); // write the CSV header line;
   }

   @Override
   public void exportData(GpsData gpsData) {
      super.exportData(gpsData); // Write the CSV data line
      
      /// Resolve the vector overlay data and create .kml file
      if (supportsDifferentGeometryTypes()) {
         if (blobResolver == null) {
            log.error("No blob resolver provided for ExportGis. Skipping embedded geometry resolving");
            return;
         }
      
         // Uses the poiConfig field set by super.exportStart.
         for (PoiAttribConfig config : poiConfig.getPoiAttribConfigArr()) {
            try {
               if (config.isVectorOverlay()) {
                  BlobInfo blobInfo = gpsData.getBlobInfo(config.getIdComplete());
                  // Only overlay attributes with a blob that has a non-empty guid are fetched.
                  if (blobInfo != null && blobInfo.getGuid() != null && blobInfo.getGuid().length() != 0) {
                     // fillBlobInfoSync loads the blob content. When it returns false, the overlay
                     // is only logged and skipped.
                     if (!blobResolver.fillBlobInfoSync(blobInfo)) {
                        log.error("Failed to load KML blob data for poi " + gpsData.getGuid() + "(" + gpsData.getPoiUniqueId() + "), blob: " + blobInfo.getGuid());
                     } else {
                        File kmlFile = new File(tempDir, UUID.randomUUID().toString() + ".kml");
                        FileOutputStream kmlBlobOut = new FileOutputStream(kmlFile);
                        kmlBlobOut.write(blobInfo.getBlob());
                        kmlBlobOut.close();
                        // The layer name is the attribute id with slashes turned into underscores,
                        // so "a/b" becomes "a_b". Several records with the same attribute add
                        // several files that map to the same layer name.
                        kmlFiles.put(kmlFile, config.getId().replace('/', '_'));
                     }
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public void exportEnd() {
      super.exportEnd(); //closes csvStream
      
      try {
         csvStream.close();
         
         // Create the .vrt file
         String latLabel = poiConfigManager.lookupPoiAttribConfig(poiConfig.getPoiUniqueId(), GnssInfo.KEY_LAT, options.getLocale()).getLabel();
         String lonLabel = poiConfigManager.lookupPoiAttribConfig(poiConfig.getPoiUniqueId(), GnssInfo.KEY_LON, options.getLocale()).getLabel();
         // Builds the VRT: one layer named layerName, read from the CSV's absolute path, with
         // WGS84 points taken from the longitude column as x and the latitude column as y.
         StringBuilder sb = new StringBuilder("<OGRVRTDataSource>\n<OGRVRTLayer name='");
         sb.append(layerName).append("'>\n<SrcDataSource>");
         sb.append(csvFile.getAbsolutePath()).append("</SrcDataSource>" +
                  "<GeometryType>wkbPoint</GeometryType>\n" +
                  "<LayerSRS>WGS84</LayerSRS>\n" +
                  "<GeometryField encoding='PointFromColumns' x='");
         sb.append(lonLabel).append("' y='").append(latLabel).append("' />\n" +
                  "</OGRVRTLayer>\n" +
                  "</OGRVRTDataSource>");
         
         File vrtFile = new File(tempDir, layerName + ".vrt");
         
         FileWriter fw = new FileWriter(vrtFile);
         fw.write(sb.toString());
         fw.close();
         
         log.info("Written " + vrtFile);
         
         File output = convertFromCsv(vrtFile); // null if failed
         // A directory result is zipped into one file; createZip returns null when the directory
         // has no files, which then fails below.
         if (output != null && output.isDirectory())
            output = createZip(output);

         // On failure nothing is copied to the caller's stream, and the caller gets the exception.
         if (output == null) {
            log.error("Conversion failed. Aborting");
            throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, "GIS conversion failed for " + vrtFile);
         }
         
         // Each collected overlay .kml is appended to the converted output under its attribute
         // layer name.
         for (Map.Entry<File, String> entry : kmlFiles.entrySet())
            mergeGisFiles(output, entry.getKey(), entry.getValue());
         
         FileInputStream fis = new FileInputStream(output);
         byte[] buf = new byte[1024*1024*4]; // 4 MB copy buffer
         int len;
         // Copies until read returns 0 or less, then closes both the file and the caller's stream.
         while((len=fis.read(buf)) > 0) {
            finalOutStream.write(buf, 0, len);
         }
         
         fis.close();
         finalOutStream.close();
      } catch (IOException e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.RESOURCE_FILEIO, e.getMessage(), e);
      }
      

   }

   /**
    * Zips every file found under the given directory or file into "<name>.zip" next to it. Returns
    * null when no file is found.
    */
   protected File createZip(File sourceDirOrFile) {
      // Put the directory to a temporary zip file
      List<File> fileList = new ArrayList<>();
      ZipDirectory.getAllFiles(sourceDirOrFile, fileList);
      
      if (fileList.size() == 0) {
         log.warn("No files found in " + sourceDirOrFile.getAbsolutePath());
         return null;
      }
      
      File output = new File (sourceDirOrFile.getParent(), sourceDirOrFile.getName() + ".zip");
      int nrEntries = ZipDirectory.writeZipFile(sourceDirOrFile, output.getAbsolutePath(), fileList);
      log.info("Created zip file " + output.getAbsolutePath() + " with " + nrEntries + " entries");
      return output;
   }

   /**
    * Append sourceFile to targetFile
    * @param targetFile
    * @param sourceFile
    * @param layerName the layer name the source is appended as
    * @return true on success
    */
   protected boolean mergeGisFiles(File targetFile, File sourceFile, String layerName) {
      // Call the conversion
      int exitValue = -1;
      // The executable comes from the global property ogr2ogrExe, with a fixed default path.
      String ogr2ogrExe = Global.instance().getProperty().get("ogr2ogrExe", "/usr/bin/ogr2ogr");
      try {
         List<String> commands = new ArrayList<String>();
         commands.add(ogr2ogrExe);
         commands.add("-f");
         commands.add(getOgrDriverName());
         // -update and -append make ogr2ogr add to the existing target file instead of creating a
         // new one.
         commands.add("-update");
         commands.add("-append");
         
         String targetSrs = options.get("export:targetSrs", null);
         // Reprojection is requested only when a target SRS is set and differs from EPSG:WGS84.
         if (targetSrs != null && !targetSrs.equals("EPSG:WGS84"))
         {
            commands.add("-t_srs");
            commands.add(targetSrs);
         }
         
         String[] layerCreationOptions = getLayerCreationOptions();
         if (layerCreationOptions != null) {
            for (String lco : layerCreationOptions) {
               commands.add("-lco");
               commands.add(lco);
            }
         }
         
         // -nln sets the name of the layer the appended data goes into.
         commands.add("-nln");
         commands.add(layerName);

         // ogr2ogr takes the destination before the source.
         commands.add(targetFile.getAbsolutePath());
         commands.add(sourceFile.getAbsolutePath());
         
         ProcessBuilder pb = new ProcessBuilder(commands.toArray(new String[commands.size()]));
         pb.directory(tempDir);
         log.info("Appending " + sourceFile.getName() + " to " + targetFile.getName() + " layer " + layerName);
         // Merging stderr into stdout and reading it fully before waitFor keeps the child from
         // blocking on a full pipe; the separate error stream then has nothing left to read.
         pb.redirectErrorStream(true);
         Process process = pb.start();

         BufferedReader reader = new BufferedReader(new InputStreamReader( process.getInputStream()));
         String line;
         while ((line = reader.readLine())!= null) log.info(line);
         
         process.waitFor();

         BufferedReader errReader = new BufferedReader(new InputStreamReader( process.getErrorStream()));
         while ((line = errReader.readLine())!= null) log.info(line);
         
         try {
            exitValue = process.exitValue();
         }
         catch (Throwable e) {
            e.printStackTrace();
            return false;
         }
         try {
            String cmdStr = null;
            log.info(cmdStr + " exitValue=" + exitValue);
            process.destroy();
            // Success means exit code 0; any other code gives false.
            return exitValue == 0;
         }
         catch (Throwable e) {
            e.printStackTrace();
            return false;
         }
      }
      catch (Throwable e) {
         // Failures to start or read the process are logged, and the method falls through to
         // return false.
         log.warn("Couldn't convert file " + null + " exitValue=" + exitValue + ": " + e.toString());
         log.info("Install 'zypper install gdal' (OpenSuSE) or 'apt-get install gdal-bin' (Debian)");
      }
      return false;
   }

   /**
    * Converts the .csv file to GIS file format 
    * @param vrtFile the virtual file used to generate the GIS file. The format also parses the .csv file. 
    * @return null on failure
    */
   protected File convertFromCsv(File vrtFile) {
      // Call the conversion
      int exitValue = -1;
      // Same command layout as mergeGisFiles, but it creates the output from the VRT instead of
      // appending.
      String ogr2ogrExe = Global.instance().getProperty().get("ogr2ogrExe", "/usr/bin/ogr2ogr");
      try {
         // The result goes into a separate "out" subdirectory of tempDir, named after the
         // container id plus the subclass extension.
         File outDir = new File(tempDir, "out");
         outDir.mkdirs();
         
         File output = new File(outDir, poiConfig.getContainerId() + getOutFileExtension());
         
         List<String> commands = new ArrayList<String>();
         commands.add(ogr2ogrExe);
         commands.add("-f");
         commands.add(getOgrDriverName());
         
         String targetSrs = options.get("export:targetSrs", null);
         if (targetSrs != null && !targetSrs.equals("EPSG:WGS84"))
         {
            commands.add("-t_srs");
            commands.add(targetSrs);
         }
            
         String[] layerCreationOptions = getLayerCreationOptions();
         if (layerCreationOptions != null) {
            for (String lco : layerCreationOptions) {
               commands.add("-lco");
               commands.add(lco);
            }
         }
         
         commands.add(output.getAbsolutePath());
         commands.add(vrtFile.getAbsolutePath());
         
         ProcessBuilder pb = new ProcessBuilder(commands.toArray(new String[commands.size()]));
         // The process runs with outDir as its working directory.
         pb.directory(outDir);
         log.info("Converting CSV to GIS: " + String.join(" ", commands));
         pb.redirectErrorStream(true);
         Process process = pb.start();
         
         // Spit out the process output and error
         BufferedReader reader = new BufferedReader(new InputStreamReader( process.getInputStream()));
         String line;
         while ((line = reader.readLine())!= null) log.info(line);
         
         process.waitFor();

         BufferedReader errReader = new BufferedReader(new InputStreamReader( process.getErrorStream()));
         while ((line = errReader.readLine())!= null) log.info(line);
         
         try {
            exitValue = process.exitValue();
         }
         catch (Throwable e) {
            e.printStackTrace();
            return null;
         }
         try {
            String cmdStr = null;
            log.info(cmdStr + " exitValue=" + exitValue);
            process.destroy();
            // The output file is returned only on exit code 0; every other path returns null, and
            // exportEnd then throws.
            if (exitValue == 0) {
               return output;
            }
            return null;
         }
         catch (Throwable e) {
            e.printStackTrace();
            return null;
         }
      }
      catch (Throwable e) {
         log.warn("Couldn't convert file " + null + " exitValue=" + exitValue + ": " + e.toString());
         log.info("Install 'zypper install gdal' (OpenSuSE) or 'apt-get install gdal-bin' (Debian)");
      }
      return null;
   }

   /**
    * When true, exportData saves vector overlay blobs as .kml files, and exportEnd appends them as
    * extra layers.
    */
   protected abstract boolean supportsDifferentGeometryTypes();

   /**
    * The file extension of the output file, e.g. ".kml"
    * @return
    */
   protected abstract String getOutFileExtension();

   /**
    * The LCO options of ogr2ogr
    * @return null if no LCO options are used, else the LCO options to be used
    */
   protected abstract String[] getLayerCreationOptions();
   
   /**
    * The driver name of the driver to be used as the output format
    * @return
    */
   protected abstract String getOgrDriverName();
   
}
