package co.melnoria.e57scan;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

/** Serialises one scan into a .vpz file. */
public final class VpzWriter
{
	/**
	 * Writes the VPZ to {@code path} and returns each written chunk's byte size.
	 *
	 * <p>Every section is encoded in memory from {@code header} and the flat per-pixel
	 * {@code ranges} array, then the chunks are written in order. Each chunk body starts on an
	 * 8-byte boundary, with zero padding between chunks and at the end of the file.
	 */
	@SneakyThrows
	public static Map<String, Long> write(final VpzHeader header, final float[] ranges, final Path path)
	{
		final List<Chunk> chunks = new ArrayList<>();

		// A null name throws before any bytes are encoded, so no file is created for a header
		// without META.
		if (header.name == null)
			throw new IllegalArgumentException("META is mandatory (VPZ_FORMAT.md \u00a74.1)");
		// META is the only unflagged section besides SURF; every section here carries a CRC-32 of
		// its body.
		chunks.add(new Chunk("META", false, header.name.getBytes(StandardCharsets.UTF_8), true));

		final Pose p = header.pose;
		chunks.add(new Chunk("STAT", true, new ByteWriter()
				.put(p.translation).put(p.quaternion).put(p.rotation).toByteArray(), true));

		final CameraView v = header.view;
		// The flags are masked to 32 bits so a negative int is written as its unsigned value
		// instead of sign-extending.
		chunks.add(new Chunk("VIEW", true,
				new ByteWriter().put(v.type).put(0).put((long) v.width).put((long) v.height)
						.put(v.flags & 0xffffffffL).put(0L)
						.put64(v.focalX).put64(v.focalY).put64(v.principalX).put64(v.principalY).put(v.orientation)
						.toByteArray(), true));

		final SphericalGrid g = header.grid;
		chunks.add(new Chunk("GRID", true, new ByteWriter()
				.put((long) g.elevationCount).put((long) g.azimuthCount).put(g.wrapsAround ? 1L : 0L).put(0L)
				.put(g.rotation).put64(g.azimuthScale).put64(g.elevationScale)
				.put(g.azimuths).put(g.elevations).toByteArray(), true));

		// The three range-only fields are written only when the model is 1 and are zero otherwise;
		// without an offset grid the scale defaults to 8.
		final boolean rangeOnly = header.model == 1;
		chunks.add(new Chunk("MODL", true, new ByteWriter()
				.put(header.model).put(header.cols).put(header.predictorRatio)
				.put(header.rangeMode.getCode())
				.put(offsetKind(header)).put64(0.1).put64(1000.0)
				.put(rangeOnly ? (header.cellOffsets != null ? header.cellOffsets.scale : 8) : 0)
				.put(rangeOnly ? 2 : 0).put(rangeOnly ? 8 : 0).put(header.tileSize).put(1).put(1)
				.toByteArray(), true));

		if (header.surface != null)
		{
			final SurfaceInfo s = header.surface;
			chunks.add(new Chunk("SURF", false, new ByteWriter()
					.put(s.rangeNoise).put(s.maxRangeStep).put(s.maxRangeRatio).put((long) s.normalWindow).put(s.minViewCosine).put(s.reserved)
					.toByteArray(), true));
		}

		final int kind = offsetKind(header);
		// Kind 1 offsets go before RNGE as one deflated blob and kind 2 offsets go after it as
		// tiles, so OFFS appears at most once.
		if (kind == 1)
			chunks.add(new Chunk("OFFS", true, deflateOffsets(header.cellOffsets), true));

		// RNGE and tiled OFFS take chunk checksum 0 because each tile carries its own CRC in the
		// tile table.
		chunks.add(new Chunk("RNGE", true, encodeTiles(header, (cr, cc, tw, th) ->
		{
			final int[] c = new int[tw * th];
			boolean zero = true;
			for (int dy_ = 0; dy_ < th; dy_++)
				for (int dx_ = 0; dx_ < tw; dx_++)
				{
					final int code;
					// Ranges are row-major with an azimuthCount stride, so the array needs at
					// least elevationCount * azimuthCount entries.
					c[dy_ * tw + dx_] = code = header.rangeMode.encodeValue(ranges[(cr + dy_) * g.azimuthCount + cc + dx_]);
					zero &= code == 0;
				}

			// An all-zero tile is stored with no body; its table entry then has size 0.
			return zero ? new byte[0] : DeltaDeflateCodec.encodeFrame(c, tw, th, header.rangeMode.getWidth());
		}), false));

		if (kind == 2)
			chunks.add(new Chunk("OFFS", true, encodeTiles(header, (cr, cc, tw, th) ->
			{
				final int[] dx = new int[tw * th], dy = new int[dx.length];
				boolean zero = true;
				for (int dy_ = 0; dy_ < th; dy_++)
					for (int dx_ = 0; dx_ < tw; dx_++)
					{
						final int i = (cr + dy_) * g.azimuthCount + cc + dx_;
						// The mask stores the signed byte as 0..255, so -1 becomes 255; the zero
						// test below uses the signed values.
						dx[dy_ * tw + dx_] = header.cellOffsets.deltaX[i] & 0xff;
						dy[dy_ * tw + dx_] = header.cellOffsets.deltaY[i] & 0xff;
						zero &= (header.cellOffsets.deltaX[i] == 0 && header.cellOffsets.deltaY[i] == 0);
					}

				return zero ? new byte[0] : DeltaDeflateCodec.encodePair(dx, dy, tw, th);
			}), false));

		// Bodies start after the 32-byte file header and a 32-byte entry per chunk; if either
		// encoding grew, the padding sizes below would go negative.
		long cursor = align(32 + 32 * (long) chunks.size());
		final long[] offsets = new long[chunks.size()];
		for (int i = 0; i < chunks.size(); i++)
		{
			offsets[i] = cursor;
			// For example, a 13-byte body at offset 256 moves the cursor to 272.
			cursor = align(cursor + chunks.get(i).data.length);
		}

		final ByteWriter fileHeader = new ByteWriter()
				.put(VpzFormat.SIGNATURE).put(1).put(0).put(0L).put64(32L).put((long) chunks.size());
		// The CRC covers the header fields written so far and is appended afterwards, so it never
		// covers itself.
		final long headerChecksum = VpzFormat.crc32(fileHeader.toByteArray());
		fileHeader.put(headerChecksum);

		final ByteWriter table = new ByteWriter();
		for (int i = 0; i < chunks.size(); i++)
		{
			final Chunk c = chunks.get(i);
			// Each entry holds the tag, the flag as 1 or 0, the offset, the length, the checksum
			// and a constant 1.
			table.put(c.tag).put(c.mandatory ? 1L : 0L).put64(offsets[i]).put64(c.data.length)
					.put(c.checksum).put(1L);
		}

		// Insertion order follows the write order; tags are unique because OFFS is added at most
		// once.
		final Map<String, Long> sizes = new LinkedHashMap<>();
		try (OutputStream out = Files.newOutputStream(path))
		{
			long pos = 0;
			pos += writeBytes(out, fileHeader.toByteArray());
			pos += writeBytes(out, table.toByteArray());
			for (int i = 0; i < chunks.size(); i++)
			{
				// Zero padding brings pos up to the precomputed offset, so each body starts
				// exactly where the table says.
				pos += writeBytes(out, new byte[(int) (offsets[i] - pos)]);
				pos += writeBytes(out, chunks.get(i).data);
				sizes.put(chunks.get(i).tag, (long) chunks.get(i).data.length);
			}
			// Trailing padding makes the file length a multiple of 8.
			writeBytes(out, new byte[(int) (cursor - pos)]);
		}

		return sizes;
	}

	/** Writes {@code bytes} to {@code out} and returns how many were written. */
	private static long writeBytes(final OutputStream out, final byte[] bytes) throws IOException
	{
		out.write(bytes);
		return bytes.length;
	}

	/** Rounds {@code value} up to the next 8-byte boundary. */
	private static long align(final long value)
	{
		// For example, 13 becomes 16 and 16 stays 16.
		return (value + 7) & ~7L;
	}

	/** The offset-grid kind present in the file, or 0 for none. */
	private static int offsetKind(final VpzHeader header)
	{
		return header.cellOffsets == null ? 0 : header.cellOffsets.kind;
	}

	/** Serialises a kind-1 offset grid (the per-cell block means) and DEFLATEs it. */
	private static byte[] deflateOffsets(final CellGrid grid)
	{
		final ByteWriter w = new ByteWriter();
		// All x means come first, then all y means, in cell-index order.
		for (final short v : grid.meanDx) w.put(v);
		for (final short v : grid.meanDy) w.put(v);
		return DeltaDeflateCodec.deflate(w.toByteArray());
	}

	/**
	 * Compresses the image tiles in parallel.
	 *
	 * <p>Returns a table with each tile's offset, size and checksum (offset and checksum are 0
	 * for an empty tile), followed by the tile bodies in order.
	 */
	private static byte[] encodeTiles(final VpzHeader header, final TileEncoder encoder)
	{
		final int rows = header.grid.elevationCount, cols = header.grid.azimuthCount;
		final int ts = header.tileSize;
		// Ceiling division keeps partial edge tiles; 1000 rows in tiles of 256 give 4 tile rows,
		// the last one 232 rows tall.
		final int tileRows = (rows + ts - 1) / ts, tileCols = (cols + ts - 1) / ts;
		final int tileCount = tileRows * tileCols;
		final byte[][] tiles = new byte[tileCount][];

		// Each task writes only its own slot, so the table order follows the tile index, not the
		// order tasks finish in.
		IntStream.range(0, tileCount).parallel().forEach(ti ->
		{
			final int cr = (ti / tileCols) * ts, cc = (ti % tileCols) * ts;
			tiles[ti] = encoder.encode(cr, cc, Math.min(ts, cols - cc), Math.min(ts, rows - cr));
		});

		final ByteWriter tw = new ByteWriter();
		// Body offsets are measured from the start of this block, after a table sized at 16 bytes
		// per tile.
		long offset = 16L * tileCount;
		for (final byte[] b : tiles)
		{
			// An empty tile gets offset 0 and checksum 0 and does not advance the running offset.
			tw.put64(b.length == 0 ? 0 : offset).put((long) b.length).put(b.length == 0 ? 0 : VpzFormat.crc32(b));
			offset += b.length;
		}
		for (final byte[] b : tiles) tw.put(b);
		return tw.toByteArray();
	}
}
