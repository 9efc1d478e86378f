/*
 * Random-access reader for one tiled chunk of a VpzReader. The constructor reads the chunk's tile
 * table (offset, length and CRC per tile) and checks that each tile lies inside the chunk.
 * loadTile then reads, CRC-checks and decodes one tile on demand, keeping the result in an
 * LruCache. The reader's tileRows, tileCols and header must be set before construction.
 */
package co.melnoria.e57scan;

import java.io.IOException;
import java.nio.ByteBuffer;

final class TileReader {

    /**
     * Encoded byte length per tile, where 0 marks an empty tile; the array length is the tile
     * count that loadAllTiles iterates over.
     */
    final int[] tileLengths;
    /** Decoded tiles in access order; at most 64 are kept. */
    private final LruCache cache = new LruCache(this, 16, 0.75f, true);
    private String chunkName;
    private long chunkOffset;
    private long[] tileOffsets;
    private long[] tileCrcs;
    private VpzReader reader;

    TileReader(VpzReader reader, String chunkName) throws IOException {
        this.reader = reader;
        this.chunkName = chunkName;
        ChunkEntry e = reader.chunks.get(chunkName);
        chunkOffset = e.offset;
        long total = (long) reader.tileRows * reader.tileCols;
        // Each table entry is 16 bytes, so capping the count at Integer.MAX_VALUE >> 4 keeps the
        // table size within an int.
        if (reader.tileRows < 0 || reader.tileCols < 0 || total > (Integer.MAX_VALUE >> 4))
            throw new VpzFormatException("invalid tile count in chunk " + chunkName);
        int tileTotal = (int) total;
        ByteBuffer table = reader.readBytes(chunkOffset, (long) tileTotal << 4);
        tileOffsets = new long[tileTotal];
        tileLengths = new int[tileTotal];
        tileCrcs = new long[tileTotal];
        for (int i = 0; i < tileTotal; i++) {
            tileOffsets[i] = table.getLong();
            tileLengths[i] = table.getInt();
            // The stored CRC is read as unsigned 32 bits so it can be compared with
            // CRC32.getValue().
            tileCrcs[i] = table.getInt() & 0xFFFFFFFFL;
            // Tile offsets are relative to the chunk start. Comparing against the chunk length
            // minus the tile length avoids overflow in offset plus length.
            if (tileLengths[i] < 0 || tileOffsets[i] < 0
                    || tileOffsets[i] > e.length - tileLengths[i])
                throw new VpzFormatException("tile " + i + " outside chunk " + chunkName);
        }
    }

    final int[][] loadTile(int index) throws IOException {
        // Empty tiles return null without a read or a cache entry; callers treat null as no data.
        if (tileLengths[index] == 0) return null;
        int[][] plane = cache.get(index);
        if (plane != null) return plane;
        byte[] encoded = reader.readBytes(chunkOffset + tileOffsets[index],
                tileLengths[index]).array();
        if (VpzFormat.crc32(encoded) != tileCrcs[index])
            throw new VpzFormatException(
                    "wrong CRC in tile " + index + " of chunk " + chunkName);
        int row = index / reader.tileCols;
        int col = index % reader.tileCols;
        // Edge tiles are cut to the grid size; e.g. azimuthCount 600, tileSize 256 and col 2 give
        // w = min(256, 88) = 88.
        int w = Math.min(reader.header.tileSize, reader.header.grid.azimuthCount - col * reader.header.tileSize);
        int h = Math.min(reader.header.tileSize, reader.header.grid.elevationCount - row * reader.header.tileSize);
        int[][] tile;
        // RNGE tiles decode to one plane using the range mode's width; other chunks decode to two
        // planes.
        if ("RNGE".equals(chunkName)) {
            tile = new int[][]{DeltaDeflateCodec.decodeFrame(
                    encoded, w, h, reader.header.rangeMode.getWidth())};
        } else {
            tile = DeltaDeflateCodec.decodePair(encoded, w, h);
        }
        reader.tilesRead++;
        cache.put(index, tile);
        return tile;
    }
}
