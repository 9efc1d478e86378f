package org.zalvorio.model;

/** Translation of the scan relative to fixed reference frame, if applicable. */
public final class Translation {

	/** Translation along x */
	public double x = 0;

	/** Translation along y */
	public double y = 0;

	/** Translation along z */
	public double z = 0;

} // Translation
