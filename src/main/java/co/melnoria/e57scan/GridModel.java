package co.melnoria.e57scan;

import co.melnoria.geometry.hit.HitSelector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Model built from an E57 point cloud with a grid (a {@code rowIndex} and a
 * {@code columnIndex} on each point).
 * <p>
 * The points are read in a single pass and go, through a {@link PointBuffer},
 * to the {@link SampleSink} given to {@link #forEachSample}. Points outside the
 * grid bounds and points with invalid coordinates are only counted.
 */
public final class GridModel implements ScanSource {
    /** E57 file the model is built from. */
    public final Path path;

    /** Index of the point cloud in the file. */
    public final int scanIndex;

    /** Descriptor of the point cloud. */
    public final org.zalvorio.model.Data3D scan;

    /** Size of the grid along the first index. */
    public final int width;

    /** Size of the grid along the second index. */
    public final int height;

    /** Lower bound of the first grid index, subtracted from each point's index. */
    final int columnOffset;

    /** Lower bound of the second grid index, subtracted from each point's index. */
    final int rowOffset;

    /**
     * Indices of the file's {@code Image2D} that belong to this point cloud
     * and whose pinhole representation has a positive size.
     */
    public final List<Integer> pinholeImageIndices = new ArrayList<>();

    /**
     * Indices of the file's {@code Image2D} that belong to this point cloud
     * and have a spherical representation.
     */
    public final List<Integer> sphericalImageIndices = new ArrayList<>();

    /** Descriptors of all the {@code Image2D} of the file, in file order. */
    public final List<org.zalvorio.model.Image2D> images = new ArrayList<>();

    /**
     * Points of the last pass outside the grid bounds, or flagged by a
     * non-zero return index when that attribute exists.
     */
    public long outOfGridCount;

    /** Grid points of the last pass with invalid coordinates. */
    public long invalidCount;

    /** Minimum elevation observed, NaN until a pass has been performed. */
    public double minElevation = Double.NaN;

    /** Maximum elevation observed, NaN until a pass has been performed. */
    public double maxElevation = Double.NaN;

    /** Point sink of the next scan pass. */
    private HitSelector pointSink;

    /** Progress listener invoked during the passes, may be absent. */
    private ProgressListener listener;

    /** Number of passes already started. */
    private int passCount;

    /** Defines the registered progress listener (may be absent). */
    public final void setListener(ProgressListener progress) {
        this.listener = progress;
    }

    /** Constructor. */
    private GridModel(Path path, int scanIndex, org.zalvorio.model.Data3D scan) {
        this.path = path;
        this.scanIndex = scanIndex;
        this.scan = scan;
        // The bounds are read as they stand from scan.indexBounds: rowMinimum and columnMinimum are the lowest indices,
        // subtracted so that grid cells start at 0.
        this.columnOffset = (int) scan.indexBounds.rowMinimum;
        this.rowOffset = (int) scan.indexBounds.columnMinimum;
        // Both ends of the range are included. For example, rowMinimum = 10 and rowMaximum = 19 give width 10.
        // The 1L makes the addition long before the cast to int.
        this.width = (int) (scan.indexBounds.rowMaximum - columnOffset + 1L);
        this.height = (int) (scan.indexBounds.columnMaximum - rowOffset + 1L);
    }

    /**
     * Opens {@code path}, reads the header of the point cloud
     * {@code scanIndex} and the descriptors of the {@code Image2D}. No point
     * is loaded.
     *
     * @throws VpzFormatException if the point cloud has no grid.
     */
    public static GridModel open(Path path, int scanIndex) {
        org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
        try {
            org.zalvorio.model.Data3D scan = file.getData3D(scanIndex);
            // A grid needs both index fields; with either one missing, the point cloud is rejected
            // here.
            if (!scan.pointFormat.hasRowIndex
                    || !scan.pointFormat.hasColumnIndex)
                throw new VpzFormatException("no grid (points without rowIndex/columnIndex): model RANGE_MAP_V1 is not available yet");
            GridModel model = new GridModel(path, scanIndex, scan);
            // Every Image2D is added to images, so the numbers stored in pinholeImageIndices and
            // sphericalImageIndices are positions in images as well as file indices.
            for (int i = 0; i < file.getImage2DCount(); i++) {
                org.zalvorio.model.Image2D image = file.getImage2D(i);
                model.images.add(image);
                // Only images whose associatedData3DGuid equals the cloud's guid are classified; the others are still
                // kept in images.
                if (scan.guid.equals(image.associatedData3DGuid)) {
                    if (image.pinholeRepresentation.imageWidth > 0)
                        model.pinholeImageIndices.add(i);
                    if (image.sphericalRepresentation.imageWidth > 0)
                        model.sphericalImageIndices.add(i);
                }
            }

            // The file is closed in the finally block even on success. The model keeps only
            // descriptors, and later reads reopen the file by path.
            return model;
        } finally {
            file.close();
        }
    }

    /**
     * Indices taken from {@link #pinholeImageIndices}: all of them when there
     * are six; otherwise those sharing the largest pinhole {@code imageWidth}, if they are
     * exactly six; otherwise an empty list.
     */
    public final List<Integer> findCubeFaceImages() {
        // A copy is returned, so callers cannot change the field.
        if (pinholeImageIndices.size() == 6) return new ArrayList<>(pinholeImageIndices);
        // For example, imageWidth values 4,4,4,4,4,4,2 give seven entries. Six of them share the largest
        // value, 4, and those six are returned.
        int biggest = 0;
        for (int fileIndex : pinholeImageIndices)
            biggest = Math.max(biggest, images.get(fileIndex).pinholeRepresentation.imageWidth);
        List<Integer> sameCount = new ArrayList<>();
        for (int fileIndex : pinholeImageIndices)
            if (images.get(fileIndex).pinholeRepresentation.imageWidth == biggest) sameCount.add(fileIndex);
        return sameCount.size() == 6 ? sameCount : new ArrayList<>();
    }

    /** Returns the raw data of {@code Image2D} {@code imageIndex}. */
    public final byte[] readImage(int imageIndex) {
        org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
        try {
            org.zalvorio.tree.ImageInfo image = file.getImageInfo(imageIndex);
            // The array length is an int, so sizes of zero, below zero or above Integer.MAX_VALUE
            // are rejected before allocation.
            if (image.getImageLength() <= 0L
                    || image.getImageLength() > Integer.MAX_VALUE)
                throw new VpzFormatException("Image2D " + imageIndex + " has no readable image data");
            byte[] data = new byte[(int) image.getImageLength()];
            file.readImageData(imageIndex, image.getProjection(), image.getImageFormat(),
                    data, 0L, data.length);
            return data;
        } finally {
            file.close();
        }
    }

    @Override
    public final int width() {
        return width;
    }

    @Override
    public final int height() {
        return height;
    }

    @Override
    public final long pointCount() {
        return scan.pointCount;
    }

    /**
     * Defines the point sink of the next scan pass only. The points keep
     * their coordinates in the scan's own frame: sensor orientation and scan
     * pose are the sink's responsibility.
     */
    public final void setPointSink(HitSelector sink) {
        this.pointSink = sink;
    }

    /**
     * Single reading pass over the points: each grid point with valid
     * coordinates goes to {@code sink} (grid indices, range, azimuth,
     * elevation), and each valid point to the point sink if one was defined.
     * Resets and updates {@link #outOfGridCount}, {@link #invalidCount} and
     * the elevation range.
     */
    @Override
    public final void forEachSample(SampleSink sink) {
        try {
            // The sink is taken and cleared before the pass starts. It is used once even if the
            // pass fails, and a later pass without setPointSink has none.
            HitSelector pointSink = this.pointSink;
            this.pointSink = null;
            // The counters are reset for every pass, and PointBuffer.flush increments them through
            // the owner.
            outOfGridCount = 0;
            invalidCount = 0;
            ProgressListener listener = this.listener;
            // Pass numbers start at 1 and grow with each call, including calls that fail.
            int pass = ++passCount;
            long pointsRead = 0;
            PointBuffer pointBuffer = new PointBuffer(this, pointSink, sink);
            org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
            try {
                try (org.zalvorio.model.iterator.PointIterator iterator = new org.zalvorio.model.iterator.PointIterator(file, scanIndex)) {
                    // getAccessor() is called once, and the loop reads the same point object after each call
                    // to advance().
                    org.zalvorio.model.iterator.PointAccessor point = iterator.getAccessor();
                    while (iterator.advance()) {
                        pointsRead++;
                        if (listener != null)
                            listener.pointRead(pass, pointsRead);
                        pointBuffer.add(point);
                        // The arrays hold CHUNK_SIZE entries, so the buffer must be flushed when
                        // full, before the next add.
                        if (pointBuffer.bufferedCount == PointBuffer.CHUNK_SIZE) pointBuffer.flush();
                    }

                    // This flushes the partial last chunk; with no buffered points it does
                    // nothing.
                    pointBuffer.flush();
                }
            } finally {
                file.close();
            }

            // With no valid grid sample the bounds stay at +∞ and −∞, min > max, and both fields
            // become NaN.
            boolean hasFinite = pointBuffer.minElevation <= pointBuffer.maxElevation;
            minElevation = hasFinite ? pointBuffer.minElevation : Double.NaN;
            maxElevation = hasFinite ? pointBuffer.maxElevation : Double.NaN;
            // This is reached only when the pass completes; an exception skips passEnded.
            if (listener != null) listener.passEnded(pass, pointsRead, invalidCount);
        } catch (Throwable thrown) {
            // Checked exceptions from the reader pass through unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /** Orientation quaternion [w, x, y, z] of the scan pose. */
    public final double[] getRotation() {
        return new double[] {
                scan.pose.rotation.w, scan.pose.rotation.x, scan.pose.rotation.y, scan.pose.rotation.z
        };
    }

    /** Translation vector of the scan pose. */
    public final double[] getTranslation() {
        return new double[] {scan.pose.translation.x, scan.pose.translation.y, scan.pose.translation.z};
    }

    /** Rotation matrix (3×3, row by row) of the pose of {@code image}. */
    public static double[] getImageRotation(org.zalvorio.model.Image2D image) {
        return Matrix3.quaternionToMatrix(
                image.pose.rotation.w, image.pose.rotation.x, image.pose.rotation.y, image.pose.rotation.z);
    }

    /**
     * Converts an E57 timestamp (GPS seconds) to an {@link Instant}, with a
     * fixed 18 s offset between GPS and UTC. Returns {@code null} when the
     * timestamp is absent or not positive.
     */
    public static Instant timestampToInstant(org.zalvorio.model.Timestamp timestamp) {
        // !(seconds > 0) also rejects NaN.
        if (timestamp == null || !(timestamp.seconds > 0))
            return null;
        // the GPS origin 1980-01-06T00:00:00Z is 315 964 800 s after the Unix
        // epoch; 18 s are removed for the leap seconds
        double unixSeconds = timestamp.seconds + 3.159648E08 - 18.0;
        // floor keeps the nanosecond part non-negative; a remainder of 0.25 gives 250000000 ns.
        long wholeSeconds = (long) Math.floor(unixSeconds);
        return Instant.ofEpochSecond(
                wholeSeconds, Math.round((unixSeconds - wholeSeconds) * 1e9));
    }

    /** SHA-256 checksum of {@code path}, as a lowercase hexadecimal string. */
    public static String computeSha256(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1 << 20];
            int read;
            try (InputStream stream = Files.newInputStream(path)) {
                // read returns -1 at end of stream, which ends the loop.
                while ((read = stream.read(buffer)) > 0)
                    digest.update(buffer, 0, read);
            }

            StringBuilder checksum = new StringBuilder();
            for (byte current : digest.digest())
                checksum.append(String.format("%02x", current & 0xff));

            return checksum.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(impossible);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows {@code thrown} as is, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so no throws clause is needed.
        // Returning RuntimeException lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
