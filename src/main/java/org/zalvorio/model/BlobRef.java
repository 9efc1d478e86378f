package org.zalvorio.model;

/** Pointer to a binary blob and its size in the file. */
public final class BlobRef {

	/** Path name of this blob. */
	public String pathName = "";

	/** Offset within the file of this blob. */
	public long offset = 0;

	/** Size in bytes of the blob data. */
	public long length = 0;

} // BlobRef
