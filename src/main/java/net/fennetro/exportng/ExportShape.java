/*
 * Configures ExportGis for the OGR driver "ESRI ShapeFile": UTF-8 layer encoding, no extra output
 * extension, binary output and a single geometry type per layer.
 */
package net.fennetro.exportng;

public class ExportShape extends ExportGis {

	@Override
	protected String[] getLayerCreationOptions() {
		return new String[] {"ENCODING=UTF-8"};
	}
	@Override
	protected String getOgrDriverName() {
		return "ESRI ShapeFile";
	}
	@Override
	protected String getOutFileExtension() {
		return "";
	}

	@Override
	public boolean isBinary() {
		return true;
		
	}
	@Override
	protected boolean supportsDifferentGeometryTypes() {
		return false;
	}
	

}
