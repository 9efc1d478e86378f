package org.zalvorio.model.iterator;

import org.zalvorio.model.Data3D;
import org.zalvorio.model.E57File;
import org.zalvorio.model.PointBuffers;
import org.zalvorio.tree.PointDataReader;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/** Read all points into memory sequentially using buffer prefetch. */
public final class PointIterator implements AutoCloseable {

    /** So we can list the available fields. */
    private final Data3D scan;

    /** Bulk read blocks. */
    private final PointDataReader reader;

    /** Accessor over the point buffer. */
    private final PointAccessor accessor;

    /** Valid elements in the buffer. */
    private int count;

    /** Once the end of the file is reached we cannot trigger any more reads. */
    private boolean exhausted;

    /**
     * Read all points with a preset block size.
     * @param e57 File we read.
     * @param scanIndex 0 based index of the scan.
     */
    public PointIterator(final E57File e57, final int scanIndex) {
        this(e57, scanIndex, 4096);
    }

    /**
     * Read all points with a preset block size.
     * @param e57 File we read.
     * @param scanIndex 0 based index of the scan.
     * @param blockSize Unused, blocks hold at most 4096 points.
     */
    private PointIterator(final E57File e57, final int scanIndex, final int blockSize) {
        this.scan = e57.getData3D(scanIndex);
        if (this.scan == null) {
            throw new E57Exception(
                ErrorCode.ERROR_BAD_API_ARGUMENT, "scanIndex=" + scanIndex + " data3DCount=" + e57.getData3DCount());
        }

        PointBuffers buffer;
        // An empty scan gets unallocated buffers and no reader. Setting exhausted makes advance()
        // return false without ever touching the null reader.
        if (this.scan.pointCount == 0) {
            buffer = new PointBuffers();
            this.reader = null;
            this.exhausted = true;
        } else {

            // A block holds at most 4096 points; a 1000-point scan gets 1000-element arrays.
            // Taking the minimum first also keeps the cast to int in range.
            final int pointsPerIterator = (int)Math.min(4096, this.scan.pointCount);
            buffer = new PointBuffers(this.scan, pointsPerIterator);
            this.reader = e57.createReader(scanIndex, pointsPerIterator, buffer);
        }

        this.accessor = new PointAccessor(buffer);
    }

    // Move to the next data block as needed.
    public final boolean advance() {
        // Pre-increment: with index -1 and count 0, the first call falls through to the first
        // read.
        if ((++this.accessor.index) < this.count) {
            return true;
        }

        if (this.exhausted) {
            // Pins the index at count, so repeated calls after the end keep returning false.
            this.accessor.index = this.count;
            return false;
        }

        // The count of points just read; zero marks the end of the data.
        this.count = (int)this.reader.readNextCount();
        this.accessor.index = 0;

        if (this.count == 0) {
            this.exhausted = true;
            return false;
        }

        return true;
    }

    public final PointAccessor getAccessor() {
        return this.accessor;
    }

    @Override
    public final void close() {
        // The reader is null for a scan with no points.
        if (this.reader != null) {
            this.reader.close();
        }
    }
} // PointIterator
