package org.zalvorio.model;

/**
 * Index limits and value range of the point data.
 */
public final class RangeLimits {

	/**
	 * Row limits are long but columnMaximum is int, so it cannot exceed Integer.MAX_VALUE.
	 */
	public long rowMinimum = 0;

	public long rowMaximum = 0;

	public long columnMinimum = 0;

	public int columnMaximum = 0;

	public int pointCount = 0;

	public double minimumValue = 0;

	public double maximumValue = 0;

	/** These values are used for ScaledInteger nodes */
	public double offset = 0;
    public double scale = 0;
    public double precision = 0;

} // RangeLimits
