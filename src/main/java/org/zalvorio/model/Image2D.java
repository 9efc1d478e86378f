package org.zalvorio.model;

/**
 * This structure is an in-memory representation of an Image2D record.
 */
public class Image2D {

	/** Short name */
	public String name = "";

	/** GUID for this image */
	public String guid = "";

	/** Supplementary description */
	public String description = "";

	/** Timestamp of the image acquisition */
	public Timestamp acquisitionDateTime = new Timestamp();

	/** GUID of the Data3D scan this image belongs to */
	public String associatedData3DGuid = "";

	/** Camera vendor name */
	public String sensorVendor = "";

	/** Camera model */
	public String sensorModel = "";

	/** Camera serial number */
	public String sensorSerialNumber = "";

	/** Position and orientation of image relative to fixed reference frame, if applicable */
	public Pose pose = new Pose();

	/** Visual reference representation */
	public VisualReferenceRepresentation visualReferenceRepresentation = new VisualReferenceRepresentation();

	/** Pinhole representation */
	public PinholeRepresentation pinholeRepresentation = new PinholeRepresentation();

	/** Spherical representation */
	public SphericalRepresentation sphericalRepresentation = new SphericalRepresentation();

	/** Cylindrical representation */
	public CylindricalRepresentation cylindricalRepresentation = new CylindricalRepresentation();

} // Image2D
