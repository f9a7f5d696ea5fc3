package mil.nga.sf.util.filter;

import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryType;
import mil.nga.sf.Point;
import mil.nga.sf.util.SFException;

/**
 * Finite point filter that filters out geometry points where the x and y
 * coordinates are not finite values
 * 
 */
public class PointFiniteFilter implements GeometryFilter {

	/**
	 * Finite filter type
	 */
	private FiniteFilterType type = FiniteFilterType.FINITE;

	/**
	 * Filter z coordinate
	 */
	boolean filterZ = false;

	/**
	 * Filter m coordinate
	 */
	boolean filterM = false;

	/**
	 * Constructor
	 */
	public PointFiniteFilter() {

	}

	/**
	 * Constructor
	 * 
	 * @param type
	 *            finite filter type
	 */
	public PointFiniteFilter(FiniteFilterType type) {
		setType(type);
	}

	/**
	 * Constructor
	 * 
	 * @param type
	 *            finite filter type
	 * @param filterZ
	 *            filter z
	 */
	public PointFiniteFilter(FiniteFilterType type, boolean filterZ) {
		setType(type);
		setFilterZ(filterZ);
	}

	/**
	 * Constructor
	 * 
	 * @param type
	 *            finite filter type
	 * @param filterZ
	 *            filter z
	 * @param filterM
	 *            filter m
	 */
	public PointFiniteFilter(FiniteFilterType type, boolean filterZ,
			boolean filterM) {
		setType(type);
		setFilterZ(filterZ);
		setFilterM(filterM);
	}

	/**
	 * Constructor
	 * 
	 * @param filterZ
	 *            filter z
	 */
	public PointFiniteFilter(boolean filterZ) {
		setFilterZ(filterZ);
	}

	/**
	 * Constructor
	 * 
	 * @param filterZ
	 *            filter z
	 * @param filterM
	 *            filter m
	 */
	public PointFiniteFilter(boolean filterZ, boolean filterM) {
		setFilterZ(filterZ);
		setFilterM(filterM);
	}

	/**
	 * Get the filter type
	 * 
	 * @return finite filter type
	 */
	public FiniteFilterType getType() {
		return type;
	}

	/**
	 * Set the filter type
	 * 
	 * @param type
	 *            finite filter type
	 */
	public void setType(FiniteFilterType type) {
		this.type = type;
	}

	/**
	 * Is z filtered
	 * 
	 * @return true if filtering z coordinates
	 */
	public boolean isFilterZ() {
		return filterZ;
	}

	/**
	 * Set the filter z value
	 * 
	 * @param filterZ
	 *            true to filter z
	 */
	public void setFilterZ(boolean filterZ) {
		this.filterZ = filterZ;
	}

	/**
	 * Is m filtered
	 * 
	 * @return true if filtering m coordinates
	 */
	public boolean isFilterM() {
		return filterM;
	}

	/**
	 * Set the filter m value
	 * 
	 * @param filterM
	 *            true to filter m
	 */
	public void setFilterM(boolean filterM) {
		this.filterM = filterM;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filter(GeometryType geometryType, Geometry geometry) {

		// Only filter point geometries
		if (geometry.getGeometryType() != GeometryType.POINT
				|| !(geometry instanceof Point)) {
			return true;
		}

		// Filter the point, true = keep, false = filter
		return filter((Point) geometry);
	}

	/**
	 * Filter the point, true = keep, false = filter
	 * 
	 * @param point
	 *            point
	 * @return true to keep, false to filter out
	 */
	private boolean filter(Point point) {
		return filter(point.getX()) && filter(point.getY()) && filterZ(point)
				&& filterM(point);
	}

	/**
	 * Filter a double value, true = keep, false = filter
	 * 
	 * @param value
	 *            value
	 * @return true to keep, false to filter out
	 */
	private boolean filter(double value) {

		boolean filter = false;

		switch (type) {
		case FINITE:
			filter = Double.isFinite(value);
			break;
		case FINITE_AND_INFINITE:
			filter = !Double.isNaN(value);
			break;
		case FINITE_AND_NAN:
			filter = !Double.isInfinite(value);
			break;
		default:
			throw new SFException("Unsupported filter type: " + type);
		}

		return filter;
	}

	/**
	 * Filter z if enabled, true = keep, false = filter
	 * 
	 * @param point
	 *            point
	 * @return true to keep, false to filter out
	 */
	private boolean filterZ(Point point) {
		return !filterZ || !point.hasZ()
				|| filter(point.getZ());
	}

	/**
	 * Filter m if enabled, true = keep, false = filter
	 * 
	 * @param point
	 *            point
	 * @return true to keep, false to filter out
	 */
	private boolean filterM(Point point) {
		return !filterM || !point.hasM()
				|| filter(point.getM());
	}

	/**
	 * Filter a double value, true = keep, false = filter
	 * 
	 * @param value
	 *            value
	 * @return true to keep, false to filter out
	 */
	private boolean filter(Double value) {
		return value == null || filter(value.doubleValue());
	}

}
