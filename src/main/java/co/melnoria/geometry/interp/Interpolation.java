package co.melnoria.geometry.interp;

/**
 * Result of an interpolation query: the interpolation mode chosen, the weight,
 * and three arrays of point data.
 */
public final class Interpolation {

    public final InterpolationMode mode;
    public final double weight;

    /**
     * The arrays are held as passed in, so later changes made by the caller show through.
     */
    public final double[] valuesA, valuesB, valuesC;

    public Interpolation(InterpolationMode mode, double weight,
                         double[] pointsA, double[] pointsB, double[] pointsC) {
        this.mode = mode;
        this.weight = weight;
        valuesA = pointsA;
        valuesB = pointsB;
        valuesC = pointsC;
    }
}
