package org.zalvorio.model;

/** Scan image boundaries for rows, columns and indexes. */
public final class IndexBounds {

	/** Minimum allowed row value in scan */
	public long rowMinimum = 0;

	/** Maximum allowed row value in scan */
	public long rowMaximum = 0;

	/** Minimum allowed column value in scan */
	public long columnMinimum = 0;

	/** Maximum allowed column value in scan */
	public int columnMaximum = 0;

	/** Return count */
	public int returnCount = 0;

} // IndexBounds
