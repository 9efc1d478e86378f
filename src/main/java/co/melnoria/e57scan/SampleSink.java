package co.melnoria.e57scan;

/**
 * Receives a scan's samples one at a time.
 */
public interface SampleSink
{
    /**
     * Hands over one sample.
     *
     * @param pixX  the sample's first pixel coordinate
     * @param pixY  the sample's second pixel coordinate
     * @param range the sample's range
     * @param azimuth   the sample's azimuth (see {@link SphericalSource#toUnitVector})
     * @param elevation the sample's elevation
     */
    void accept(int pixX, int pixY, double range, double azimuth, double elevation);
}
