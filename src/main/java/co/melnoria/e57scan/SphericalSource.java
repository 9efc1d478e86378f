package co.melnoria.e57scan;

/**
 * A spherical scan source. {@link #toUnitVector} uses the longitude/latitude convention --
 * {@code x = cos(elevation)cos(azimuth)}, {@code z = sin(elevation)}.
 */
public final class SphericalSource implements ScanSource {
    @Override
    public final int width() {
        throw null;
    }

    @Override
    public final int height() {
        throw null;
    }

    @Override
    public final long pointCount() {
        throw null;
    }

    @Override
    public final void forEachSample(SampleSink sink) {
        throw null;
    }

    /**
     * The longitude/latitude unit direction of a sensor-frame angle pair.
     */
    public static double[] toUnitVector(double azimuth, double elevation) {
        // Elevation is measured from the xy plane. For example, (0, 0) gives (1, 0, 0), and
        // elevation π/2 gives (0, 0, 1) for any azimuth.
        return new double[]{Math.cos(elevation) * Math.cos(azimuth), Math.cos(elevation) * Math.sin(azimuth), Math.sin(elevation)};
    }
}
