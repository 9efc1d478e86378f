package org.zalvorio.model;

/**
 * This structure is an in-memory representation of a scan header.
 */
public class ScanHeader {

	/** GUID for this scan */
	public String guid = "";

	/** Short name */
	public String name = "";

	/** Supplementary description */
	public String description = "";

	/** Timestamp of first point acquired */
	public Timestamp acquisitionStart = new Timestamp();

	/** Scanner vendor name */
	public String sensorVendor = "";

	/** Scanner model */
	public String sensorModel = "";

	/** Scanner serial number */
	public String sensorSerialNumber = "";

	/** Scanner hardware version */
	public String sensorHardwareVersion = "";

	/** Position and orientation of scan relative to fixed reference frame, if applicable */
	public Pose pose = new Pose();

	/** Image boundaries */
	public IndexBounds imageBounds = new IndexBounds();

	/** Point bounder */
	public RangeLimits pointFormat = new RangeLimits();

	/** Spherical boundaries */
	public ScanLimits sphericalBounds = new ScanLimits();

	/** Color boundaries */
	public GridLimits colorLimits = new GridLimits();

} // ScanHeader
