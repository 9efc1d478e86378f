package org.zalvorio.model;

/**
 * Reference to the binary point records of a scan.
 */
public final class PointRecords {

	/** (optional) These point records contain the points themselves */
	public BlobRef points = new BlobRef();

} // PointRecords
