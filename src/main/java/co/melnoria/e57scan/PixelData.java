package co.melnoria.e57scan;

/**
 * A deterministic subsample of accumulated samples, reduced to their unit vectors.
 */
final class PixelData {

    /**
     * Row-major pixel indices in scatter order, matched one-to-one with the vector triples; the
     * same pixel can appear more than once.
     */
    final int[] pixelIndices;

    /** Unit vectors as {@code [x, y, z]} triples, one per shortlisted pixel. */
    private double[] pixelVectors;

    PixelData(int[] pixelIndices, double[] pixelVectors) {
        this.pixelIndices = pixelIndices;
        this.pixelVectors = pixelVectors;
    }

    /** Returns one sample's unit direction as a {@code [x, y, z]} triple. */
    final double[] vectorAt(int sampleIndex) {
        // sampleIndex is a position in pixelIndices, not a pixel index; each call returns a new
        // array.
        return new double[]{pixelVectors[3 * sampleIndex], pixelVectors[3 * sampleIndex + 1],
                pixelVectors[3 * sampleIndex + 2]};
    }
}
