package org.zalvorio.model;

/** Orientation of the scan as a quaternion. */
public final class Rotation {

	/** Quaternion w component */
	public double w = 1f;

	/** Quaternion x component */
	public double x = 0f;

    /** Quaternion y component */
    public double y = 0f;

    /** Quaternion z component */
    public double z = 0f;

} // Rotation
