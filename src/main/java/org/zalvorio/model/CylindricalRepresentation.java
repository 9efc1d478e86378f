package org.zalvorio.model;

/** Cylindrical (panorama) image of an Image2D. */
public final class CylindricalRepresentation {

	/** Size in bytes of the JPEG image blob, 0 if absent */
	public long jpegImageSize = 0;

	/** Size in bytes of the PNG image blob, 0 if absent */
	public long pngImageSize = 0;

	/** Size in bytes of the PNG mask blob, 0 if absent */
	public long imageMaskSize = 0;

	/** Image width in pixels */
	public int imageWidth = 0;

	/** Image height in pixels */
	public int imageHeight = 0;

	/** Radius of the cylinder in meters */
	public double radius = 0;

	/** Image row of the cylinder's equator */
	public double principalPointY = 0;

	/** Width of a pixel in radians */
	public double pixelWidth = 0;

	/** Height of a pixel in meters */
	public double pixelHeight = 0;

} // CylindricalRepresentation
