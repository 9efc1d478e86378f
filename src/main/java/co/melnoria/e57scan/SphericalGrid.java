package co.melnoria.e57scan;

import java.util.Arrays;

/**
 * Models a spherical scan grid: per-column azimuths and per-row elevations in the frame given by
 * {@link #rotation}, mapped to and from scanner-frame directions.
 */
public final class SphericalGrid {
    public final int elevationCount;
    public final int azimuthCount;
    /**
     * Stored in ascending order after fit, with azimuthScale already applied. Because the scale is
     * ±1, multiplying by it again, as directionAt does, restores the raw angle.
     */
    public double[] azimuths;
    public double[] elevations;
    public double azimuthScale = 1.0;
    public double elevationScale = 1.0;
    public boolean wrapsAround;
    /**
     * Row-major; multiplyVector maps the grid frame to the scanner frame, and the transpose maps
     * back.
     */
    public double[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    public SphericalGrid(int elevationCount, int azimuthCount) {
        this.elevationCount = elevationCount;
        this.azimuthCount = azimuthCount;
    }

    /**
     * The given arrays are stored as they are, not copied.
     */
    public SphericalGrid(int elevationCount, int azimuthCount, double[] azimuths, double[] elevations, double azimuthScale, double elevationScale, boolean wrapsAround, double[] rotation) {
        this(elevationCount, azimuthCount);
        this.azimuths = azimuths;
        this.elevations = elevations;
        this.azimuthScale = azimuthScale;
        this.elevationScale = elevationScale;
        this.wrapsAround = wrapsAround;
        this.rotation = rotation;
    }


    /**
     * acc must have been built with this grid's row and column counts.
     */
    final void fit(PixelAccumulator acc) {
        azimuths = new double[azimuthCount];
        for (int i = 0; i < azimuthCount; i++) {
            if (acc.columnCounts[i] == 0) {
                azimuths[i] = Double.NaN;
            } else {
                // The transpose brings the summed vector into the grid frame; atan2 of its x and y
                // gives the mean azimuth, regardless of the vector's length.
                double[] transformed = Matrix3.multiplyTransposeVector(rotation, new double[]{acc.columnVectors[3 * i], acc.columnVectors[3 * i + 1], acc.columnVectors[3 * i + 2]});
                azimuths[i] = Math.atan2(transformed[1], transformed[0]);
            }
        }
        // After unwrapping, neighboring measured azimuths differ by less than π, and unmeasured
        // columns are filled.
        unwrapAzimuths(azimuths);
        // A descending sweep gets scale -1, so the stored azimuths ascend; a single column keeps
        // scale 1.
        azimuthScale = azimuthCount > 1 && azimuths[azimuthCount - 1] < azimuths[0] ? -1 : 1;
        for (int i = 0; i < azimuthCount; i++) {
            azimuths[i] *= azimuthScale;
        }
        // This must run after scaling, because fixWrapGap assumes ascending azimuths.
        fixWrapGap(acc.columnCounts);

        double span = azimuths[azimuthCount - 1] - azimuths[0];
        double step = azimuthCount > 1 ? span / (azimuthCount - 1) : 0;
        // The grid wraps when one and a half steps closes the turn. For 360 columns 1 degree
        // apart, 359 + 1.5 >= 360 gives true; a single column gives false.
        wrapsAround = span + 1.5 * step >= 2 * Math.PI;

        elevations = new double[elevationCount];
        for (int i = 0; i < elevationCount; i++) {
            if (acc.rowCounts[i] == 0) {
                elevations[i] = Double.NaN;
            } else {
                // Mean z of the row in the grid frame; clamp so rounding cannot push asin out of
                // range.
                double normalizedRowZ = (rotation[2] * acc.rowVectors[3 * i] + rotation[5] * acc.rowVectors[3 * i + 1] + rotation[8] * acc.rowVectors[3 * i + 2]) / acc.rowCounts[i];
                elevations[i] = Math.asin(Math.max(-1, Math.min(1, normalizedRowZ)));
            }
        }
        // Unmeasured rows are interpolated; if no row is measured, all elevations become 0.
        fillMissing(elevations);
        elevationScale = elevationCount > 1 && elevations[elevationCount - 1] < elevations[0] ? -1 : 1;
        for (int i = 0; i < elevationCount; i++) {
            elevations[i] *= elevationScale;
        }
    }

    private void fixWrapGap(int[] columnCounts) {
        int low = -1;
        int high = -1;
        for (int i = 0; i < azimuthCount; i++) {
            if (columnCounts[i] > 0) {
                high = i;
                if (low < 0) {
                    low = i;
                }
            }
        }
        // The number of unmeasured columns before the first and after the last measured one.
        int missing = low + (azimuthCount - 1 - high);
        if (low < 0 || missing == 0) {
            return;
        } // empty grid, or both end columns measured

        // Only ends whose extrapolation already spans a full turn are spread over the remaining gap.
        if (azimuths[azimuthCount - 1] - azimuths[0] < 2 * Math.PI) {
            return;
        }

        // The span from high across the wrap to low + 2π is cut into missing + 1 equal steps. For
        // example, low 1 and high 8 of 10 columns gives 2 missing columns and 3 steps.
        double step = (azimuths[low] + 2 * Math.PI - azimuths[high]) / (missing + 1);
        for (int i = high + 1; i < azimuthCount; i++) {
            azimuths[i] = azimuths[high] + (i - high) * step;
        }
        for (int i = low - 1; i >= 0; i--) {
            azimuths[i] = azimuths[low] - (low - i) * step;
        }
    }

    private double[] toAngles(double[] directions) {
        // rotation is orthonormal, so the transpose is its inverse
        double[] direction = Matrix3.multiplyTransposeVector(rotation, directions);
        // Returns raw [azimuth, elevation] in the grid frame; the clamp keeps asin defined when
        // rounding pushes z past ±1.
        return new double[]{Math.atan2(direction[1], direction[0]), Math.asin(Math.max(-1, Math.min(1, direction[2])))};
    }

    /**
     * The unit direction of interior grid cell (row, column).
     */
    public final double[] directionAt(int row, int column) {
        return SphericalSource.toUnitVector(azimuthScale * azimuths[column], elevationScale * elevations[row]);
    }

    /**
     * The unit direction of interior grid cell (row, column) in the scanner frame.
     */
    public final double[] rotatedDirectionAt(int row, int column) {
        return Matrix3.multiplyVector(rotation, directionAt(row, column));
    }

    /**
     * The fractional position of a scanner-frame ray: {@code [azimuthIndex, elevationIndex,
     * outside]}. An index is NaN when the ray lies more than half a step beyond the grid, and
     * {@code outside} is 1 when the ray lies outside the spanned elevations, or outside the
     * spanned azimuths of a grid that does not wrap around.
     */
    public final double[] locate(double[] direction) {
        double[] angles = toAngles(direction);
        double azimuth = azimuthScale * angles[0];
        double elevation = elevationScale * angles[1];
        boolean outside = elevation < elevations[0] || elevation > elevations[elevationCount - 1] || (!wrapsAround && azimuths[0] + wrapAngle(azimuth - azimuths[0], 2 * Math.PI) > azimuths[azimuthCount - 1]);
        return new double[]{azimuthIndex(azimuth), elevationIndex(elevation), outside ? 1 : 0};
    }

    private double azimuthIndex(double azimuth) {
        // Shifts the azimuth into [azimuths[0], azimuths[0] + 2π) so it can be compared with the
        // ascending table.
        double position = azimuths[0] + wrapAngle(azimuth - azimuths[0], 2 * Math.PI);
        if (position <= azimuths[azimuthCount - 1]) {
            return interpolateIndex(azimuths, position);
        }
        if (!wrapsAround) {
            double distanceFromTop = position - azimuths[azimuthCount - 1];
            double distanceFromFront = azimuths[0] + 2 * Math.PI - position;
            // Half the mean column step; a ray farther than this beyond either end yields NaN.
            double limit = azimuthCount > 1 ? (azimuths[azimuthCount - 1] - azimuths[0]) / (azimuthCount - 1) / 2 : 0;
            if (Math.min(distanceFromTop, distanceFromFront) > limit) {
                return Double.NaN;
            }
            // A ray within half a step snaps to the nearer end column.
            return distanceFromTop < distanceFromFront ? azimuthCount - 1 : 0;
        }
        double spanThroughWrap = azimuths[0] + 2 * Math.PI - azimuths[azimuthCount - 1];
        // On a wrapping grid, rays in the wrap gap map to [azimuthCount - 1, azimuthCount), where
        // azimuthCount stands for column 0 across the wrap.
        return azimuthCount - 1 + (position - azimuths[azimuthCount - 1]) / spanThroughWrap;
    }

    private double elevationIndex(double elevation) {
        // With a single row the limit is 0, so only an exact elevation match is found.
        double limit = elevationCount > 1 ? (elevations[elevationCount - 1] - elevations[0]) / (elevationCount - 1) / 2 : 0;
        if (elevation <= elevations[0]) {
            if (elevations[0] - elevation > limit) {
                return Double.NaN;
            }
            return 0;
        }
        if (elevation >= elevations[elevationCount - 1]) {
            if (elevation - elevations[elevationCount - 1] > limit) {
                return Double.NaN;
            }
            return elevationCount - 1;
        }
        return interpolateIndex(elevations, elevation);
    }

    /**
     * The scanner-frame direction at a fractional grid position. Angles are interpolated linearly
     * between neighboring cells; on a wrapping grid, positions past the last or before the first
     * column continue across the wrap, otherwise positions outside the grid extrapolate from the
     * edge cells.
     */
    public final double[] interpolateAt(double fractionalColumn, double fractionalRow) {
        int column = (int) Math.floor(fractionalColumn);
        double azimuth;
        if (wrapsAround && column >= azimuthCount - 1) {
            azimuth = azimuths[azimuthCount - 1] + (azimuths[0] + 2 * Math.PI - azimuths[azimuthCount - 1]) * (fractionalColumn - (azimuthCount - 1));
        } else if (wrapsAround && column < 0) {
            // Before column 0 the azimuth extends backward by the wrap-gap width per column.
            azimuth = azimuths[0] - (azimuths[0] + 2 * Math.PI - azimuths[azimuthCount - 1]) * (-fractionalColumn);
        } else {
            // Clamping to azimuthCount - 2 keeps column + 1 valid, which needs at least two
            // columns. Fractions outside [0, 1] extrapolate linearly from the edge pair.
            column = Math.max(0, Math.min(azimuthCount - 2, column));
            azimuth = azimuths[column] + (azimuths[column + 1] - azimuths[column]) * (fractionalColumn - column);
        }
        // The same clamp as for columns, so at least two rows are needed.
        int row = Math.max(0, Math.min(elevationCount - 2, (int) Math.floor(fractionalRow)));
        double elevation = elevations[row] + (elevations[row+1] - elevations[row]) * (fractionalRow - row);
        return Matrix3.multiplyVector(rotation, SphericalSource.toUnitVector(azimuthScale * azimuth, elevationScale * elevation));
    }

    /**
     * The angle between two direction vectors in radians, via atan2(|cross|, dot).
     */
    public static double angleBetween(double[] a, double[] b) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        double[] cross = new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        // Unlike acos of the dot product, atan2 stays accurate near 0 and π, and it does not need
        // unit-length inputs.
        return Math.atan2(Math.sqrt(cross[0] * cross[0] + cross[1] * cross[1] + cross[2] * cross[2]), dot);
    }

    private static double wrapAngle(double angle, double period) {
        // Java's % keeps the sign of the dividend, so negative remainders are moved into [0,
        // period).
        double shifted = angle % period;
        return shifted < 0 ? shifted + period : shifted;
    }

    private static double interpolateIndex(double[] sorted, double value) {
        // binary search for the bracketing pair, then interpolate between them
        int lower = 0;
        int upper = sorted.length - 1;
        // This keeps sorted[lower] <= value < sorted[upper] for values inside the table; values
        // outside it extrapolate from the end pair.
        while (upper - lower > 1) {
            int middle = (lower + upper) >>> 1;
            if (sorted[middle] <= value) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        double span = sorted[upper] - sorted[lower];
        // Repeated equal entries return the lower index instead of dividing by zero.
        if (span <= 0) {
            return lower;
        }
        return lower + (value - sorted[lower]) / span;
    }

    private static void unwrapAzimuths(double[] unitAngles) {
        double previous = Double.NaN;
        for (int i = 0; i < unitAngles.length; i++) {
            if (Double.isNaN(unitAngles[i])) {
                continue;
            }
            if (!Double.isNaN(previous)) { // forward pass only
                // Each measured angle is moved by whole turns to within π of the previous measured
                // one; NaN gaps are bridged, not reset.
                while (unitAngles[i] - previous > Math.PI) {
                    unitAngles[i] -= 2 * Math.PI;
                }
                while (unitAngles[i] - previous < -Math.PI) {
                    unitAngles[i] += 2 * Math.PI;
                }
            }
            previous = unitAngles[i];
        }
        fillMissing(unitAngles);
    }

    /**
     * Interior gaps are filled linearly. If every entry is NaN, all entries become 0; a single
     * found value is copied to every entry.
     */
    private static void fillMissing(double[] values) {
        // fill missing values by interpolating between found value pairs.
        int low = -1;
        int high = -1;
        for (int i = 0; i < values.length; i++) {
            if (Double.isNaN(values[i])) {
                continue;
            }
            if (low < 0) {
                low = i;
            } else {
                for (int j = high + 1; j < i; j++) {
                    values[j] = values[high] + (values[i] - values[high]) * (j - high) / (i - high);
                }
            }
            high = i;
        }
        if (low < 0) {
            Arrays.fill(values, 0);
            return;
        }
        // ends: extrapolate with the mean step between the first and last found values.
        double slope = high > low ? (values[high] - values[low]) / (high - low) : 0;
        for (int i = 0; i < low; i++) {
            values[i] = values[low] - (low - i) * slope;
        }
        for (int i = high + 1; i < values.length; i++) {
            values[i] = values[high] + (i - high) * slope;
        }
    }
}
