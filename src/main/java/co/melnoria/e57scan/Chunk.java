package co.melnoria.e57scan;

/** A section to be written to the file, with its tag, flag and checksum. */
final class Chunk
{
	final String tag;
	final boolean mandatory;

	final byte[] data;

	/** CRC-32 of {@code data}, or 0 when no checksum was requested. */
	final long checksum;

	Chunk(final String tag, final boolean mandatory, final byte[] data, final boolean withChecksum)
	{
		this.tag = tag;
		this.mandatory = mandatory;
		this.data = data;
		// The checksum is 0 when withChecksum is false.
		this.checksum = withChecksum ? VpzFormat.crc32(data) : 0;
	}
}
