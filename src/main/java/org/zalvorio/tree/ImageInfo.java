/*
 * Holds a fixed description of one image: its projection, its image, mask and visual formats, its
 * width and height, and the byte length of its data.
 */
package org.zalvorio.tree;

public final class ImageInfo {
	private final ProjectionType projection;
	private final ImageFormat imageFormat;
	private final long width;
	private final long height;
	private final long imageLength;
	private final ImageFormat maskFormat;
	private final ImageFormat visualFormat;

	/**
	 * Package-private, so code outside the package only receives instances; every argument is
	 * stored as given, with no range or null checks.
	 */
	ImageInfo(
		ProjectionType viewProjectionType,
		ImageFormat imageFormat,
		long width,
		long height,
		long imageLength,
		ImageFormat maskFormat,
		ImageFormat visualFormat) {
		this.projection = viewProjectionType;
		this.imageFormat = imageFormat;
		this.width = width;
		this.height = height;
		this.imageLength = imageLength;
		this.maskFormat = maskFormat;
		this.visualFormat = visualFormat;

	}

	public final ProjectionType getProjection() { return this.projection; }

	public final ImageFormat getImageFormat() { return this.imageFormat; }

	public final long getImageLength() { return this.imageLength; }
}
