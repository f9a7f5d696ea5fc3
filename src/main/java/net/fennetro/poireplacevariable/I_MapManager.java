/*
 * Gives callers the current map zoom level as a double.
 */
package net.fennetro.poireplacevariable;

public interface I_MapManager
{
	double getZoom();
}
