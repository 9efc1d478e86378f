package org.zalvorio.model;

/** When the scan was acquired. */
public final class Timestamp {

	/** Time in seconds. */
	public double seconds = 0.0;

	/** Whether the time comes from an atomic clock, 1 or 0. */
	public int isAtomicClockReferenced = 0;

} // Timestamp
