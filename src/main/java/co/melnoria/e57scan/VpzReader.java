/*
 * Reads a .vpz range-scan file and samples ranges from it. The constructor parses and validates
 * the file header, the chunk index and the fixed chunks MODL, STAT, VIEW, GRID, META and optional
 * SURF into header. It then sets up a TileReader for RNGE and, in offset mode 2, one for OFFS.
 * That order is required, because TileReader reads tileRows, tileCols and the header. sample maps
 * a yaw and pitch onto the grid and returns an interpolated or nearest range, scaled along the
 * view direction and moved by the pose. Tiles are decoded lazily, on first use.
 */
package co.melnoria.e57scan;

import co.melnoria.geometry.interp.Interpolation;
import co.melnoria.geometry.interp.InterpolationMode;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class VpzReader implements Closeable {

    final VpzHeader header = new VpzHeader();
    final Map<String, ChunkEntry> chunks = new HashMap<>();
    /**
     * Tile grid size, using ceiling division of the node grid by tileSize. Both are set late in
     * the constructor, once GRID and MODL are known.
     */
    final int tileCols;
    final int tileRows;
    private final FileChannel channel;
    /**
     * Always present, because RNGE is mandatory; offsetTiles exists only in offset mode 2 and is
     * null otherwise.
     */
    private final TileReader rangeTiles;
    private final TileReader offsetTiles;
    private int offsetMode;
    /**
     * Counts tile decodes, meaning cache misses; TileReader.loadTile increments it.
     */
    long tilesRead;

    private VpzReader(FileChannel channel) throws IOException {
        this.channel = channel;

        // File header (32 byte, offset 0): signature, major version, chunk index offset,
        // chunk count, CRC-32 of the first 28 bytes.
        ByteBuffer hdr = readBytes(0, 32);
        byte[] h = hdr.array();
        if (!Arrays.equals(Arrays.copyOf(h, 8), VpzFormat.SIGNATURE))
            throw new VpzFormatException("not a .vpz file (wrong signature)");
        // The stored CRC at bytes 28 to 31 covers bytes 0 to 27 and is masked to unsigned to match
        // crc32Range.
        if ((hdr.getInt(28) & 0xFFFFFFFFL) != VpzFormat.crc32Range(h, 0, 28))
            throw new VpzFormatException("wrong header CRC");
        int major = hdr.getShort(8) & 0xFFFF;
        if (major != 1)
            throw new VpzFormatException("major version " + major + " is not supported");
        long chunkIndexOffset = hdr.getLong(16);
        // A negative count gives a negative read length, which readBytes rejects.
        int chunkCount = hdr.getInt(24);

        // Chunk index: entries of 32 byte.
        ByteBuffer idx = readBytes(chunkIndexOffset, (long) chunkCount << 5);
        for (int i = 0; i < chunkCount; i++) {
            // Entry layout from b: id at 0 to 3, flags at 4 to 7, offset at 8 to 15, length at 16
            // to 23, CRC at 24 to 27.
            int b = i << 5;
            String id = VpzFormat.readFourCC(idx.array(), b);
            int flags = idx.getInt(b + 4);
            ChunkEntry e = new ChunkEntry(idx.getLong(b + 8), idx.getLong(b + 16),
                    idx.getInt(b + 24) & 0xFFFFFFFFL);
            // Unknown ids are skipped, unless flag bit 0 marks them mandatory, in which case the
            // file is rejected.
            if (!Arrays.asList(VpzFormat.CHUNK_IDS).contains(id)) {
                if ((flags & 1) != 0)
                    throw new VpzFormatException(
                            "unknown mandatory chunk: " + id + " (a newer reader is required)");
                continue;
            }
            // put returns the previous entry, so a second chunk with the same known id is
            // rejected.
            if (chunks.put(id, e) != null)
                throw new VpzFormatException("repeated chunk: " + id);
        }

        // MODL: measurement model and encoding parameters.
        ByteBuffer modl = requireChunk("MODL");
        // MODL is read sequentially, so this call order is the on-disk field order. Every short is
        // masked to unsigned.
        int model = modl.getShort() & 0xFFFF;
        if (model != 1 && model != 2)
            throw new VpzFormatException("unknown measurement model: " + model);
        int count = modl.getShort() & 0xFFFF;

        header.model = model;
        header.cols = count;
        header.predictorRatio = modl.getFloat();
        header.rangeMode = RangeEncoding.fromCode(modl.getShort() & 0xFFFF);
        offsetMode = modl.getShort() & 0xFFFF;
        double rangeMin = modl.getDouble();
        double rangeMax = modl.getDouble();
        int offsetScale = modl.getShort() & 0xFFFF;
        int offsetLimit = modl.getShort() & 0xFFFF;
        int offsetCellSize = modl.getShort() & 0xFFFF;
        header.tileSize = modl.getShort() & 0xFFFF;
        int interpolation = modl.getShort() & 0xFFFF;
        int predictor = modl.getShort() & 0xFFFF;

        // Model 1 needs count 1 and model 2 needs count 2. A positive tile size also keeps the
        // divisions in tileIndex and cellIndex valid.
        if (count != (model == 1 ? 1 : 2) || interpolation != 1 || predictor != 1 || header.tileSize <= 0)
            throw new VpzFormatException("unsupported interpolation, predictor or compression");
        if (model == 2 && offsetMode != 0)
            throw new VpzFormatException("model RANGE_MAP_V1 has no cell offsets");
        // Only modes 0, 1 and 2 pass. Nonzero modes need a nonzero scale, which offsetAt divides
        // by in mode 2, and a nonzero cell size.
        if (offsetMode > 2 || (offsetMode != 0 && (offsetScale == 0 || offsetCellSize == 0)))
            throw new VpzFormatException("invalid cell offset mode: " + offsetMode);
        if (header.rangeMode == RangeEncoding.LOG16
                && (rangeMin != 0.1d || rangeMax != 1000d))
            throw new VpzFormatException("LOG16 range other than 0.1-1000 m is not supported");
        // Provisional grid with zero dimensions that carries scale, limit and cell size until the
        // grid size is known and it is rebuilt below.
        header.cellOffsets = new CellGrid(offsetMode, 0, 0, offsetScale,
                offsetLimit, offsetCellSize);

        // STAT: sensor pose.
        ByteBuffer stat = requireChunk("STAT");
        // The stored 3x3 matrix, not one derived from the quaternion, becomes the pose rotation.
        double[] translation = readDoubles(stat, 3);
        double[] quaternion = readDoubles(stat, 4);
        double[] rPose = readDoubles(stat, 9);
        checkRotation(rPose, "R_pose");
        header.pose = new Pose(translation, quaternion, rPose);

        // VIEW: camera view.
        ByteBuffer view = requireChunk("VIEW");
        int viewModel = view.getShort() & 0xFFFF;
        // Results that are dropped here step over fields this reader does not use, keeping the
        // reads aligned.
        view.getShort();
        int imageW = view.getInt();
        int imageH = view.getInt();
        int fovAnchor = view.getInt();
        view.getInt();
        double focalH = view.getDouble();
        double focalV = view.getDouble();
        double centerH = view.getDouble();
        double centerV = view.getDouble();
        double[] mVista = readDoubles(view, 9);
        if (viewModel != 1 && viewModel != 2)
            throw new VpzFormatException("unknown view model: " + viewModel);
        checkRotation(mVista, "M_vista");
        header.view = new CameraView(viewModel, imageW, imageH, fovAnchor,
                focalH, focalV, centerH, centerV, mVista);

        // GRID: spherical grid.
        ByteBuffer grid = requireChunk("GRID");
        int gridRows = grid.getInt();
        int gridCols = grid.getInt();
        int gridFlags = grid.getInt();
        grid.getInt(); // unused
        double[] rGrid = readDoubles(grid, 9);
        checkRotation(rGrid, "R_griglia");
        double hScale = grid.getDouble();
        double vScale = grid.getDouble();
        // One angle per column, then one per row. readDoubles rejects negative counts and counts
        // the remaining bytes cannot hold.
        double[] hAngles = readDoubles(grid, gridCols);
        double[] vAngles = readDoubles(grid, gridRows);
        // Flag bit 0 sets wrapsAround, which lets sample's 2x2 cells cross the last column back to
        // column 0.
        header.grid = new SphericalGrid(gridRows, gridCols, hAngles, vAngles,
                hScale, vScale, (gridFlags & 1) != 0, rGrid);

        // META obbligatorio, SURF facoltativo.
        header.name = new String(requireChunk("META").array(), StandardCharsets.UTF_8);
        if (chunks.containsKey("SURF")) {
            ByteBuffer surf = readChunk("SURF");
            // Java evaluates arguments left to right, so the fields are read in this order: three
            // floats, an int, two floats.
            header.surface = new SurfaceInfo(
                    surf.getFloat(), surf.getFloat(), surf.getFloat(), surf.getInt(),
                    surf.getFloat(), surf.getFloat());
        }

        // Ceiling division; e.g. elevationCount 600 with tileSize 256 gives 3 tile rows.
        tileRows = (header.grid.elevationCount + header.tileSize - 1) / header.tileSize;
        tileCols = (header.grid.azimuthCount + header.tileSize - 1) / header.tileSize;
        if (!chunks.containsKey("RNGE"))
            throw new VpzFormatException("missing mandatory chunk: RNGE");
        rangeTiles = new TileReader(this, "RNGE");
        // Rebuilds the cell grid with the real grid size, keeping the scale, limit and cell size
        // from MODL.
        header.cellOffsets = new CellGrid(offsetMode,
                header.grid.elevationCount, header.grid.azimuthCount,
                header.cellOffsets.scale, header.cellOffsets.limit, header.cellOffsets.cellSize);
        if (offsetMode != 0 && !chunks.containsKey("OFFS"))
            throw new VpzFormatException("missing mandatory chunk: OFFS");
        // Mode 1 keeps whole tables of mean offsets in memory. The inflated size is fixed at 4
        // bytes per cell, two shorts.
        if (offsetMode == 1) {
            // Offset per cella compressi: prima tutti i dx, poi tutti i dy, little-endian.
            byte[] encoded = readChunk("OFFS").array();
            CellGrid c = header.cellOffsets;
            int n = c.cellCols() * c.cellRows();
            ByteBuffer pairs = ByteBuffer.wrap(DeltaDeflateCodec.inflate(encoded, 4 * n)).order(ByteOrder.LITTLE_ENDIAN);
            c.meanDx = new short[n];
            c.meanDy = new short[n];
            for (int i = 0; i < n; i++) c.meanDx[i] = pairs.getShort();
            for (int i = 0; i < n; i++) c.meanDy[i] = pairs.getShort();
        }
        // Mode 2 stores offsets in tiles laid out like the range tiles, read through a second
        // TileReader.
        offsetTiles = offsetMode == 2 ? new TileReader(this, "OFFS") : null;
    }

    /** Opens a .vpz file for reading; the channel is closed if the file is rejected. */
    public static VpzReader open(Path path) throws IOException {
        FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        try {
            return new VpzReader(channel);
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    public VpzHeader getHeader() {
        return header;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Campiona il range nella direzione data (yaw e pitch in gradi) e ne ricava il punto
     * trasformato con la posa. Senza dati restituisce un risultato {@code NO_DATA} senza punto.
     */
    public Interpolation sample(double yawDeg, double pitchDeg) throws IOException {
        // Builds a unit direction from yaw and pitch, with the pitch shifted by principalY, so yaw
        // 0 and pitch 0 point along -z. The view orientation then rotates it.
        double[] v = Matrix3.multiplyVector(header.view.orientation, new double[]{
                Math.sin(Math.toRadians(yawDeg)) * Math.cos(Math.toRadians(pitchDeg) - header.view.principalY),
                Math.sin(Math.toRadians(pitchDeg) - header.view.principalY),
                -Math.cos(Math.toRadians(yawDeg)) * Math.cos(Math.toRadians(pitchDeg) - header.view.principalY)});
        // Model 2 delegates to PlaneEstimator, passing valueAt as the range lookup.
        if (header.model == 2) {
            Estimate estimate = PlaneEstimator.estimate(header.grid,
                    this::valueAt, header.predictorRatio, v);
            if (estimate.mode == InterpolationMode.NO_DATA) return noDataResult(v);
            return makeResult(estimate.mode, estimate.value, v);
        }

        // locate gives the fractional azimuth and elevation in l[0] and l[1], and an outside flag
        // in l[2].
        double[] l = header.grid.locate(v);
        double aP = l[0], eP = l[1];
        if (Double.isNaN(aP) || Double.isNaN(eP))
            return noDataResult(v);

        // For a position flagged outside, triangle interpolation is skipped and only the
        // nearest-node fallback can answer.
        boolean outside = l[2] != 0d;
        // The anchor is the cell whose top-left node is at the floor of the position.
        int anchorH = (int) Math.floor(aP);
        int anchorV = (int) Math.floor(eP);

        // Without offsets every node sits on its grid position, so rings 0 and 1 suffice. With
        // offsets nodes move, so the search widens to limit + 1 rings.
        int maxRing = offsetMode == 0 ? 1 : header.cellOffsets.limit + 1;
        double[] sx = new double[4], sy = new double[4], z = new double[4];
        long[] idx = new long[4];
        double bestD2 = Double.MAX_VALUE, bestZ = 0d;
        long bestIdx = Long.MAX_VALUE;

        // Visits cells ring by ring around the anchor in Chebyshev distance, so cells nearer the
        // anchor are tried first. Ring 1, for example, is the 8 cells around it.
        for (int ring = 0; ring <= maxRing; ring++)
            for (int rowP = anchorV - ring; rowP <= anchorV + ring; rowP++)
                for (int colP = anchorH - ring; colP <= anchorH + ring; colP++) {
                    // Skips the inner cells that earlier rings already visited.
                    if (Math.max(Math.abs(rowP - anchorV), Math.abs(colP - anchorH)) != ring)
                        continue;
                    int elevationCount = header.grid.elevationCount;
                    int azimuthCount = header.grid.azimuthCount;
                    // Rows rowP and rowP + 1 must both exist. Columns may pass the edges only when
                    // the grid wraps, and then floorMod maps them back; e.g. colP -1 with 600
                    // columns reads column 599.
                    if (rowP < 0 || rowP + 1 >= elevationCount
                            || (!header.grid.wrapsAround && (colP < 0 || colP + 1 >= azimuthCount)))
                        continue;
                    for (int i = 0; i < 4; i++) {
                        // The bits of i pick the corners (row, col), (row, col+1), (row+1, col)
                        // and (row+1, col+1).
                        int rowI = rowP + (i >> 1);
                        int colI = colP + (i & 1);
                        int colKi = Math.floorMod(colI, azimuthCount);
                        z[i] = valueAt(rowI, colKi);
                        // The linear node index serves as the tie-breaker below.
                        idx[i] = (long) rowI * azimuthCount + colKi;
                        // Only nodes with data get an offset; empty nodes stay at their grid
                        // position.
                        double[] c = z[i] > 0d ? offsetAt(rowI, colKi) : new double[2];
                        // sx keeps the unwrapped column colI, so distances to aP stay continuous
                        // across the wrap.
                        sx[i] = colI + c[0];
                        sy[i] = rowI + c[1];
                    }

                    for (int i = 0; i < 4; i++) {
                        double dx = sx[i] - aP, dy = sy[i] - eP;
                        double d2 = dx * dx + dy * dy;
                        // Nearest-node candidates need data and must lie within distance 1, with a
                        // small slack.
                        if (!(z[i] > 0d && d2 <= 1d + 1e-9d))
                            continue;
                        // Distances within 1e-9 count as equal and the lower node index wins, so
                        // the pick does not depend on visit order.
                        boolean tie = Math.abs(d2 - bestD2) <= 1e-9d;
                        if (d2 < bestD2 && !tie || tie && idx[i] < bestIdx) {
                            bestD2 = d2;
                            bestZ = z[i];
                            bestIdx = idx[i];
                        }
                    }

                    if (outside) continue;
                    // Splits the cell along the diagonal from corner 1 to corner 2: corners 0, 1,
                    // 2 first, then 1, 3, 2. The first positive range returns at once.
                    double w = triangleRange(0, 1, 2, sx, sy, z, aP, eP);
                    if (w <= 0d) w = triangleRange(1, 3, 2, sx, sy, z, aP, eP);
                    if (w > 0d) return makeResult(InterpolationMode.INTERPOLATED, w, v);
                }

        // Fallback: the closest node with data within distance 1, otherwise NO_DATA.
        if (bestZ > 0d) return makeResult(InterpolationMode.NEAREST_NODE, bestZ, v);
        return noDataResult(v);
    }

    private Interpolation makeResult(InterpolationMode type, double value, double[] v) {
        // The direction is unit length, so scaling it by the range gives the point in the sensor
        // frame; pose.transform then places it.
        double[] u = {value * v[0], value * v[1], value * v[2]};
        return new Interpolation(type, value, v, u, header.pose.transform(u));
    }

    private static Interpolation noDataResult(double[] v) {
        return new Interpolation(InterpolationMode.NO_DATA, 0d, v, null, null);
    }

    private double triangleRange(int i, int j, int k,
                                  double[] sx, double[] sy, double[] z, double aP, double eP) {
        // Returns 0 to mean no result; every corner needs data.
        if (!(z[i] > 0d && z[j] > 0d && z[k] > 0d)) return 0d;
        double min = Math.min(z[i], Math.min(z[j], z[k]));
        double max = Math.max(z[i], Math.max(z[j], z[k]));
        // Rejects triangles whose ranges spread too far; e.g. with predictorRatio 1.05, ranges of
        // 10 and 10.6 are rejected because 10.6 > 10.5.
        if (max > min * header.predictorRatio) return 0d;
        // Barycentric coordinates a, b, c of (aP, eP) in the triangle i, j, k.
        double det = (sy[j] - sy[k]) * (sx[i] - sx[k]) + (sx[k] - sx[j]) * (sy[i] - sy[k]);
        // Offsets can collapse the corners onto a line; such a degenerate triangle gives no
        // result.
        if (Math.abs(det) < 1e-12d) return 0d;
        double a = ((sy[j] - sy[k]) * (aP - sx[k]) + (sx[k] - sx[j]) * (eP - sy[k])) / det;
        double b = ((sy[k] - sy[i]) * (aP - sx[k]) + (sx[i] - sx[k]) * (eP - sy[k])) / det;
        double c = 1d - a - b;
        // The point must lie inside or on the triangle, with a slack of 1e-9.
        if (a < -1e-9d || b < -1e-9d || c < -1e-9d) return 0d;
        // Interpolates 1/z linearly, which gives a weighted harmonic mean; e.g. a = b = c = 1/3
        // over 10, 10 and 20 gives 12.
        return 1d / (a / z[i] + b / z[j] + c / z[k]);
    }

    /**
     * Range of the node at line {@code i} and column {@code k}; 0 where the tile is empty.
     */
    public double valueAt(int i, int k) throws IOException {
        // A range tile has one plane; tile[0] holds the encoded values that rangeMode decodes.
        int[][] tile = rangeTiles.loadTile(tileIndex(i, k));
        if (tile == null) return 0d;
        return header.rangeMode.decodeValue(tile[0][cellIndex(i, k)]);
    }

    /** Cell offset (dx, dy) of the node at line {@code i} and column {@code k}. */
    public double[] offsetAt(int i, int k) throws IOException {
        if (offsetMode != 2) {
            // Modes 0 and 1 are answered by the in-memory CellGrid.
            return header.cellOffsets.valueAt(i, k);
        }
        int[][] tile = offsetTiles.loadTile(tileIndex(i, k));
        if (tile == null) return new double[2];
        int ci = cellIndex(i, k);
        double scale = header.cellOffsets.scale;
        // Each stored value is cast to byte so it reads as signed -128 to 127 and is then divided
        // by scale; e.g. 250 with scale 100 becomes -6 / 100 = -0.06.
        return new double[]{(byte) tile[0][ci] / scale, (byte) tile[1][ci] / scale};
    }

    private int tileIndex(int i, int k) {
        // Row-major tile index; e.g. tileSize 256 and tileCols 3 put node (300, 600) in tile 1 * 3
        // + 2 = 5.
        return (i / header.tileSize) * tileCols + k / header.tileSize;
    }

    private int cellIndex(int i, int k) {
        // Uses the real width of the node's tile, which is narrower at the right edge, matching
        // the w TileReader decoded with. E.g. azimuthCount 600 and k 520 give w 88 and column 8
        // within the tile.
        int tx = k / header.tileSize;
        int w = Math.min(header.tileSize, header.grid.azimuthCount - tx * header.tileSize);
        return (i % header.tileSize) * w + k % header.tileSize;
    }

    /**
     * Reads and checks every range tile and, if present, every offset tile.
     */
    public void loadAllTiles() throws IOException {
        // Pushes every tile through loadTile so CRC and decoding errors show up now. The offset
        // tiles share the range tiles' layout, so one index covers both. Only the last 64 decoded
        // tiles per reader stay cached.
        for (int t = 0; t < rangeTiles.tileLengths.length; t++) {
            rangeTiles.loadTile(t);
            if (offsetTiles != null) offsetTiles.loadTile(t);
        }
    }

    private ByteBuffer requireChunk(String id) throws IOException {
        if (!chunks.containsKey(id))
            throw new VpzFormatException("missing mandatory chunk: " + id);
        return readChunk(id);
    }

    private ByteBuffer readChunk(String id) throws IOException {
        ChunkEntry e = chunks.get(id);
        ByteBuffer b = readBytes(e.offset, e.length);
        // A stored CRC of 0 skips the check.
        if (e.crc != 0L && VpzFormat.crc32(b.array()) != e.crc)
            throw new VpzFormatException("wrong CRC in chunk " + id);
        return b;
    }

    ByteBuffer readBytes(long offset, long length) throws IOException {
        // Testing offset > size - length avoids the overflow that offset + length could hit.
        if (offset < 0 || length < 0 || length > Integer.MAX_VALUE
                || offset > channel.size() - length)
            throw new VpzFormatException(
                    "read outside the file: offset " + offset + ", " + length + " bytes");
        // The whole format is little-endian. allocate gives a heap buffer, so callers can use
        // array().
        ByteBuffer buffer = ByteBuffer.allocate((int) length).order(ByteOrder.LITTLE_ENDIAN);
        // A positional read may fill only part of the buffer, so this loops; -1 means the file
        // ended before length bytes were read.
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, offset + buffer.position());
            if (n < 0) throw new VpzFormatException("truncated file");
        }
        // The reads advance the position, so flip resets it to 0 with the limit at length.
        buffer.flip();
        return buffer;
    }

    private static double[] readDoubles(ByteBuffer b, int count) {
        // Comparing against remaining / 8 avoids overflow in count * 8 and also rejects negative
        // counts.
        if (count < 0 || count > b.remaining() / Double.BYTES)
            throw new VpzFormatException("invalid value count: " + count);
        double[] a = new double[count];
        for (int i = 0; i < count; i++) a[i] = b.getDouble();
        return a;
    }

    private static void checkRotation(double[] r, String name) {
        // Accepts a matrix as a rotation within a tolerance of 1e-9.
        if (!Matrix3.isRotation(r, 1e-9d))
            throw new VpzFormatException(name + " is not a rotation");
    }

}
