package org.zalvorio.model;

/** Fields available in the point data. */
public final class PointFormat {

	/** XYZ if defined in the scan */
	public boolean hasCartesianX = false;
	public boolean hasCartesianY = false;
	public boolean hasCartesianZ = false;
	public boolean hasCartesianInvalidState = false;

	/** Normally used for storing spherical coordinate */
	public boolean hasSphericalRange = false;
	public boolean hasSphericalAzimuth = false;
	public boolean hasSphericalElevation = false;
	public boolean hasSphericalInvalidState = false;

	/** Range definitions for point range */
	public double sphericalRangeMinimum = -Double.MAX_VALUE;
	public double sphericalRangeMaximum = Double.MAX_VALUE;
	/**
	 * FLOAT is the default. PointBuffers rejects INTEGER here and replaces every type other than
	 * SCALED_INTEGER with DOUBLE.
	 */
	public NodeType sphericalRangeNodeType = NodeType.FLOAT;
	public double sphericalRangeOffset = 0.0;

	/** Range definitions for point azimuth */
	public double sphericalAzimuthMinimum = -Double.MAX_VALUE;
	public double sphericalAzimuthMaximum = Double.MAX_VALUE;
	public NodeType sphericalAzimuthNodeType = NodeType.FLOAT;
	public double sphericalAzimuthOffset = 0.0;

	/** (optional) Useful for data organized in a lattice */
	public boolean hasRowIndex = false;
	/**
	 * 0xffffffffL is 4294967295. It is kept in a long because an int cannot hold it.
	 */
	public long rowIndexMaximum = 0xffffffffL; // unsigned 32 bit value
	public boolean hasColumnIndex = false;
	public long columnIndexMaximum = 0xffffffffL; // unsigned 32 bit value

	/** (optional) Echoes from a TOF laser scanner */
	public boolean hasReturnIndex = false;
	public boolean hasTimeStamp = false;

	/**
	 * 0xFF is 255, kept in an int because a Java byte is signed and tops out at 127.
	 */
	public int returnIndexMaximum = 0xFF; // unsigned 8 bit value

	public boolean hasIntensity = false;
	public boolean hasIntensityInvalidState = false;

	public double intensityMinimum = -Double.MAX_VALUE;
	public double intensityMaximum = Double.MAX_VALUE;
	public NodeType intensityNodeType = NodeType.FLOAT;
	public double intensityOffset = 0.0;

	public boolean hasColorRed = false;
	public boolean hasColorGreen = false;
	public NodeType colorNodeType = NodeType.FLOAT;
	public double colorOffset = 0.0;
	public boolean hasColorBlue = false;
	public boolean hasColorInvalidState = false;

	public boolean hasReturnCount = false;
	public boolean hasTimeStampInvalidState = false;

	/** (optional) Normals, if provided by sensor */
	public boolean hasNormalX = false;
	public boolean hasNormalY = false;
	public boolean hasNormalZ = false;

} // PointFormat
