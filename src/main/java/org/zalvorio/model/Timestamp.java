package org.zalvorio.model;

/** When the scan was acquired. */
public final class Timestamp {

	/** Time in seconds. */
	public double seconds = 0.0;

	/** Timestamp status for the scan. */
	public int status = 0;

} // Timestamp
