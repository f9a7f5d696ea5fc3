/*
 * Declares lookups of one GpsData by unique id and of GpsDatas for related children or parents.
 */
package net.fennetro.poi;

import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;

public interface I_GpsDataResolver {
	public GpsData resolve(String uniqueId);
	
	public GpsDatas resolveChildrenRecursive(String uniqueId);
	
	public GpsDatas resolveParentsRecursive(String uniqueId);
}
