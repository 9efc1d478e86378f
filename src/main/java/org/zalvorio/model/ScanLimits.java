package org.zalvorio.model;

/** Scan image boundaries for rows, columns and indexes. */
public final class ScanLimits {

	/** Minimum allowed row value in scan */
	public long rowMinimum = 0;

	/** Maximum allowed row value in scan */
	public long rowMaximum = 0;

	/** Minimum allowed coulum value in scan */
	public long columnMinimum = 0;

	/** Minimum return value */
	public int returnMinimum = 0;

	/** Maximum return value */
	public int returnMaximum = 0;

	/** Minimum value defined */
	public double minimumValue = 0;

	/** Maximum value defined */
	public double maximumValue = 0;

} // ScanLimits
