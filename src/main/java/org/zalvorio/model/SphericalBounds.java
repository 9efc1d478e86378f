package org.zalvorio.model;

/**
 * Range, elevation and azimuth boundaries; angles are in radians.
 */
public final class SphericalBounds {

	/** Range boundaries. */
	public double rangeMinimum = 0.0;
	public double rangeMaximum = Double.MAX_VALUE;

	/** Polar boundaries. */
	public double elevationMinimum = -Math.PI / 2.0;
	public double elevationMaximum = Math.PI / 2.0;

	/** Azimuth boundaries. */
	public double azimuthMinimum = -Math.PI;
	public double azimuthMaximum = Math.PI;

} // SphericalBounds
