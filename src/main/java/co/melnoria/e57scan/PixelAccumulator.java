package co.melnoria.e57scan;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Streams scan samples through spherical-angle math, filling a per-pixel range image and
 * accumulating per-row and per-column direction sums on the unit sphere.
 */
final class PixelAccumulator implements SampleSink {

    final int rowCount;
    final int columnCount;

    /** The latest sample range per pixel, 0 where none is known yet. */
    final float[] pixelValues;

    /**
     * Three sums per column of x, y and z divided by cos(latitude), taken only from samples below
     * maxAngleRad; columnCounts counts those samples.
     */
    final double[] columnVectors;
    final int[] columnCounts;
    /**
     * Three sums per row of the plain unit vectors, taken from every sample; rowCounts counts
     * them.
     */
    final double[] rowVectors;
    final int[] rowCounts;
    /**
     * Counted only when a batch is scattered, so buffered samples are missing from it until flush.
     */
    long sampleTotal;

    /**
     * Shortlist of pixels whose unit vectors are kept. Membership is decided from a Knuth
     * multiplicative hash of the pixel index, so the same pixels are picked regardless of sample
     * order; the threshold aims at about 300000 pixels out of the expected sample count.
     */
    private final long sampleThreshold;
    /**
     * Starts at 1024 entries and doubles when full; selectedVectors always holds three doubles per
     * index slot.
     */
    private int[] selectedIndices = new int[1024];
    private double[] selectedVectors = new double[3 * 1024];
    private int selectedCount;

    // Batch-vectorization buffers: samples accumulate here and are flushed through a parallel
    // transcendental pre-pass that fills the vector arrays, then scattered into the image in
    // sequence.
    private static final int BATCH = 65536;
    private final int[] sampleRows = new int[BATCH];
    private final int[] sampleColumns = new int[BATCH];
    private final double[] sampleValues = new double[BATCH];
    private final double[] sampleLongitudes = new double[BATCH];
    private final double[] sampleLatitudes = new double[BATCH];
    private final double[] cosLatitudes = new double[BATCH];
    private final double[] xs = new double[BATCH];
    private final double[] ys = new double[BATCH];
    private final double[] zs = new double[BATCH];
    /**
     * The number of buffered samples; always below BATCH once accept returns.
     */
    private int pendingCount;

    PixelAccumulator(int elevationCount, int azimuthCount, long totalSamplesHint) {
        rowCount = elevationCount;
        columnCount = azimuthCount;
        // multiplyExact throws ArithmeticException when rows times columns overflows an int, so
        // later row-major pixel indices always fit in an int.
        pixelValues = new float[Math.multiplyExact(elevationCount, azimuthCount)];
        columnVectors = new double[3 * azimuthCount];
        columnCounts = new int[azimuthCount];
        rowVectors = new double[3 * elevationCount];
        rowCounts = new int[elevationCount];
        // The threshold is a fraction of 2^32, compared with a 32-bit hash. A hint of 3000000
        // gives 0.1 of 2^32, about 429496729. A hint of 300000 or less, including zero or a
        // negative value, gives 2^32, which is above every hash, so every sample is kept.
        sampleThreshold = (long) (Math.min(1.0, 300000.0 / Math.max(1L, totalSamplesHint)) * 4294967296.0);
    }

    @Override
    public final void accept(int row, int column, double range, double azimuth, double elevation) {
        sampleRows[pendingCount] = row;
        sampleColumns[pendingCount] = column;
        sampleValues[pendingCount] = range;
        sampleLongitudes[pendingCount] = azimuth;
        sampleLatitudes[pendingCount] = elevation;
        pendingCount++;
        // Processing exactly at capacity keeps the next write in bounds.
        if (pendingCount == BATCH) {
            processBatch();
        }
    }

    /** Processes any partially filled batch; called once parsing finishes. */
    final void flush() {
        // With nothing pending this is a no-op, so repeated flushes are harmless.
        processBatch();
    }

    private void processBatch() {
        // Vectorizable transcendentals (cos/sin) are computed in parallel; the sequential scatter
        // afterwards exactly preserves the single-accumulator order, so results stay
        // deterministic.
        IntStream.range(0, pendingCount).parallel().forEach(this::computeVectors);
        for (int k = 0; k < pendingCount; k++) {
            accumulate(k);
        }
        // Reset only after the scatter has read every buffered sample.
        pendingCount = 0;
    }

    /** Fills the unit-vector components of one sample (parallel pre-pass; no shared writes). */
    private void computeVectors(int k) {
        double azimuth = sampleLongitudes[k];
        double latitude = sampleLatitudes[k];
        double cosLatitude = Math.cos(latitude);
        cosLatitudes[k] = cosLatitude;
        xs[k] = cosLatitude * Math.cos(azimuth);
        ys[k] = cosLatitude * Math.sin(azimuth);
        zs[k] = Math.sin(latitude);
    }

    /** Scatters one pre-computed sample into the image and accumulators (single-threaded). */
    private void accumulate(int k) {
        int row = sampleRows[k];
        int column = sampleColumns[k];
        double latitude = sampleLatitudes[k];
        double cosLatitude = cosLatitudes[k];
        double x = xs[k];
        double y = ys[k];
        double z = zs[k];
        // Row-major index; the constructor's overflow check keeps in-range products within int.
        int pixelIndex = row * columnCount + column;

        // Last write wins, by sample order.
        pixelValues[pixelIndex] = (float) sampleValues[k];

        sampleTotal++;
        rowVectors[3 * row] += x;
        rowVectors[3 * row + 1] += y;
        rowVectors[3 * row + 2] += z;
        rowCounts[row]++;
        // The test is strict, so a sample at exactly 60 degrees is left out.
        if (Math.abs(latitude) < maxAngleRad) {
            // Dividing out cos(latitude) makes the horizontal part a unit azimuth direction.
            columnVectors[3 * column] += x / cosLatitude;
            columnVectors[3 * column + 1] += y / cosLatitude;
            columnVectors[3 * column + 2] += z / cosLatitude;
            columnCounts[column]++;
        }

        // The int index is widened to long before multiplying, and only the low 32 bits are
        // compared. A pixel hit by several samples is appended once per sample, so indices can
        // repeat.
        if ((pixelIndex * 2654435761L & 0xFFFFFFFFL) < sampleThreshold) {
            if (selectedCount == selectedIndices.length) {
                // Doubling both arrays keeps selectedVectors at three times the length of
                // selectedIndices.
                selectedIndices = Arrays.copyOf(selectedIndices, 2 * selectedCount);
                selectedVectors = Arrays.copyOf(selectedVectors, 6 * selectedCount);
            }
            selectedIndices[selectedCount] = pixelIndex;
            selectedVectors[3 * selectedCount] = x;
            selectedVectors[3 * selectedCount + 1] = y;
            selectedVectors[3 * selectedCount + 2] = z;
            selectedCount++;
        }
    }

    final PixelData build() {
        // Flushing first ensures that samples still in the batch reach the shortlist. The returned
        // arrays are trimmed to selectedCount.
        flush();
        return new PixelData(Arrays.copyOf(selectedIndices, selectedCount),
                Arrays.copyOf(selectedVectors, 3 * selectedCount));
    }

    /**
     * Samples at or beyond this elevation are left out of the column accumulators, where the
     * azimuth near the poles is unreliable.
     */
    private static double maxAngleRad = Math.toRadians(60.0);
}
