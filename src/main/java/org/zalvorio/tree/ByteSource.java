package org.zalvorio.tree;

/**
 * Token to allow reading random access file.
 */
interface ByteSource {
	/**
	 * Offsets passed in here are logical file offsets.
	 */
	long toPhysicalOffset(long logicalOffset);
	/**
	 * Reads byteCount bytes starting at logicalOffset into the buffer.
	 */
	void readBytes(long logicalOffset, byte[] buffer, int offset, int byteCount);
}
