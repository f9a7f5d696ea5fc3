/*
 * Sets ExportGis to the KML driver and the .kml extension, with no layer creation options and with
 * vector overlay blobs appended as extra layers.
 */
package net.fennetro.exportng;

public class ExportKml extends ExportGis {

   @Override
   protected String getOutFileExtension() {
      return ".kml";
   }
   
   @Override
   protected boolean supportsDifferentGeometryTypes() {
      return true;
   }

   @Override
   protected String[] getLayerCreationOptions() {
      return null;
   }

   @Override
   public boolean isBinary() {
      return true;
   }

   @Override
   protected String getOgrDriverName() {
      return "KML";
   }

}
