package org.zalvorio.model;

/** Visual reference image of an Image2D, not meant for geometric use. */
public final class VisualReferenceRepresentation {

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

} // VisualReferenceRepresentation
