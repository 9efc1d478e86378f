package org.zalvorio.model;

/**
 * Position and orientation of the scan.
 */
public final class Pose {

	/** Rotation quaternion */
	public Rotation rotation = new Rotation();

	/** Translation vector */
	public Translation translation = new Translation();

} // Pose
