package org.zalvorio.model;

/** Scan image boundaries for rows, columns and returns. */
public final class IndexBounds {

	/** Minimum row index in scan */
	public long rowMinimum = 0;

	/** Maximum row index in scan */
	public long rowMaximum = 0;

	/** Minimum column index in scan */
	public long columnMinimum = 0;

	/** Maximum column index in scan */
	public long columnMaximum = 0;

	/** Minimum return index in scan */
	public long returnMinimum = 0;

	/** Maximum return index in scan */
	public long returnMaximum = 0;

} // IndexBounds
