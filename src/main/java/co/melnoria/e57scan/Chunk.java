package co.melnoria.e57scan;

/** A section to be written to the file, with its tag, flag and checksum. */
final class Chunk
{
	final String tag;
	final boolean flagged;

	final byte[] data;

	/** CRC-32 of {@code data}, or 0 when no checksum was requested. */
	final long checksum;

	Chunk(final String tag, final boolean flagged, final byte[] data, final boolean meaningful)
	{
		this.tag = tag;
		this.flagged = flagged;
		this.data = data;
		// The checksum is 0 when meaningful is false.
		this.checksum = meaningful ? VpzFormat.crc32(data) : 0;
	}
}
