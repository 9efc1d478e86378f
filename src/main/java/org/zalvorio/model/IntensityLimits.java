package org.zalvorio.model;

/** Limits for the scan's intensity range. */
public final class IntensityLimits {

	/** Minimum intensity */
	public double minimum = 0f;

	/** Maximum intensity */
	public double maximum = 0f;

} // IntensityLimits
