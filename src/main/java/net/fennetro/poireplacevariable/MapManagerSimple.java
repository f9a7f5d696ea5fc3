/*
 * Fixed map manager whose zoom level is always 16.0.
 */
package net.fennetro.poireplacevariable;

public class MapManagerSimple implements I_MapManager
{
	@Override
	public double getZoom()
	{
		return 16.0;
	}


}
