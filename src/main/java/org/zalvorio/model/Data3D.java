package org.zalvorio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This structure is an in-memory representation of the data in a scan.
 */
public final class Data3D {

	/** GUID for this scan */
	public String guid = "";

	/** Short name */
	public String name = "";

	/** Keywords */
	public List<String> keywords = new ArrayList<String>();

	/** Supplementary description */
	public String description = "";

	/** Scanner vendor name */
	public String sensorVendor = "";

	/** Scanner model */
	public String sensorModel = "";

	/** Scanner serial number */
	public String sensorSerialNumber = "";

	/** Scanner hardware version */
	public String sensorHardwareVersion = "";

	/** Scanner software version */
	public String sensorSoftwareVersion = "";

	/** Scanner firmware version */
	public String sensorFirmwareVersion = "";

	/** Ambient temperature (degrees Centigrade, C) */
	public float temperature = Float.MAX_VALUE;

	/** Relative humidity (percent) */
	public float relativeHumidity = Float.MAX_VALUE;

	/** Atmospheric pressure (hectoPascal, hPa) */
	public float atmosphericPressure = Float.MAX_VALUE;

	/** Timestamp of first point acquired */
	public Timestamp acquisitionStart = new Timestamp();

	/** Timestamp of last point acquired */
	public Timestamp acquisitionEnd = new Timestamp();

	/** Position and orientation of scan relative to fixed reference frame, if applicable */
	public Pose pose = new Pose();

	/** Scan image boundaries for rows, columns and indexes. */
	public IndexBounds indexBounds = new IndexBounds();

	/** XYZ boundary. */
	public CartesianBounds cartesianBounds = new CartesianBounds();

	/** Range, elevation and azimuth boundaries. */
	public SphericalBounds sphericalBounds = new SphericalBounds();

	/** Intensity limits */
	public IntensityLimits intensityLimits = new IntensityLimits();

	/** Color limits */
	public ColorLimits colorLimits = new ColorLimits();

	/** These point records contain the points themselves */
	public PointRecords pointRecords = new PointRecords();

	/** Fields available in the point data. */
	public PointFormat pointFormat = new PointFormat();

	/** Number of points in the scan. */
	public long pointCount = 0;

} // Data3D
