package org.zalvorio.model;

/** Scan image boundaries for rows, columns and indexes. */
public final class GridLimits {

	/** Minimum allowed row value in scan */
	public long rowMinimum = 0;

	/** Maximum allowed row value in scan */
	public long rowMaximum = 0;

	/** Minimum allowed column value in scan */
	public long columnMinimum = 0;

	/** Maximum allowed column value in scan */
	public int columnMaximum = 0;

	/** Number of points in the scan. */
	public int pointCount = 0;

	/** Minimum color value */
	public double minimumValue = 0;

	/** Maximum color value */
	public double maximumValue = 0;

	/** Offset */
	public double offset = 0;

	/** Scale */
	public double scale = 0;

} // GridLimits
