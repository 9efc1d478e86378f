package co.melnoria.e57scan;

/**
 * Supplies a scan's samples to the encoder.
 */
public interface ScanSource
{
    /** The image width in pixels. */
    int width();

    /** The image height in pixels. */
    int height();

    /** The number of samples the scan holds. */
    long pointCount();

    /**
     * Passes every sample to {@code sink}.
     */
    void forEachSample(SampleSink sink);
}
