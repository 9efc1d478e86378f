package org.zalvorio.tree;

/**
 * Token to allow reading random access file.
 */
interface ByteSource {
	/**
	 * Maps a physical file offset to a logical one.
	 */
	long toLogicalOffset(long physicalOffset);
	/**
	 * Reads byteCount bytes starting at logicalOffset into the buffer.
	 */
	void readBytes(long logicalOffset, byte[] buffer, int offset, int byteCount);
}
