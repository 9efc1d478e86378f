package co.melnoria.geometry.interp;

/**
 * Result of an interpolation query: the interpolation mode chosen, the range, the view
 * direction and the point in the scanner and in the file frame.
 */
public final class Interpolation {

    public final InterpolationMode mode;
    public final double range;

    /**
     * The arrays are held as passed in, so later changes made by the caller show through.
     */
    public final double[] direction, scannerPoint, filePoint;

    public Interpolation(InterpolationMode mode, double range,
                         double[] direction, double[] scannerPoint, double[] filePoint) {
        this.mode = mode;
        this.range = range;
        this.direction = direction;
        this.scannerPoint = scannerPoint;
        this.filePoint = filePoint;
    }
}
