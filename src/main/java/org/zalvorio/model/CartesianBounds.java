package org.zalvorio.model;

/** X, Y, Z bounding box values. */
public final class CartesianBounds {

	/** Minimum allowed cartesianX value in scan */
	public double xMinimum = -Double.MAX_VALUE;

	/** Maximum allowed cartesianX value in scan */
	public double xMaximum = Double.MAX_VALUE;

	/** Minimum allowed cartesianY value in scan */
	public double yMinimum = -Double.MAX_VALUE;

	/** Maximum allowed cartesianY value in scan */
	public double yMaximum = Double.MAX_VALUE;

	/** Minimum allowed cartesianZ value in scan */
	public double zMinimum = -Double.MAX_VALUE;

	/** Maximum allowed cartesianZ value in scan */
	public double zMaximum = Double.MAX_VALUE;

} // CartesianBounds
