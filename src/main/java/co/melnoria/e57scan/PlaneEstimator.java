package co.melnoria.e57scan;

import co.melnoria.geometry.interp.InterpolationMode;

import java.io.IOException;

/**
 * Estimates a range along a target direction from a {@link RangeMap}: where the neighborhood is
 * planar it returns the plane intersection, otherwise the range of the best-aligned cell. All
 * directions are in the scanner frame.
 */
final class PlaneEstimator {

    /**
     * A shared result for rays that cannot be answered; its value is 0.
     */
    private static final Estimate noData = new Estimate(InterpolationMode.NO_DATA, 0);

    /**
     * Estimates the range at {@code direction} (in the scanner frame) from the range map, using
     * only neighbors whose range is within {@code relativeDeltaMax} times the nearest one. Where a
     * plane fits the neighbors, the answer is the plane intersection, accepted only between half
     * and twice the nearest range. Otherwise the answer is the range of the best-aligned neighbor
     * cell.
     */
    static Estimate estimate(SphericalGrid grid, RangeMap ranges, double relativeDeltaMax,
                             double[] direction) throws IOException {
        // Only the two indices are used; the outside flag in location[2] is ignored here.
        double[] location = grid.locate(direction);
        if (Double.isNaN(location[0]) || Double.isNaN(location[1])) {
            return noData;
        }
        // Columns wrap around the azimuth sweep.
        int sensorRow = (int) Math.round(location[1]);
        int sensorColumn = Math.floorMod(Math.round(location[0]), grid.azimuthCount);

        // Collect a 3x3 neighborhood; wrap columns (full azimuth sweep) and skip rows outside the
        // grid.
        double[][] neighborDirection = new double[9][];
        double[] neighborRange = new double[9];
        int points = 0;
        double nearestRange = Double.POSITIVE_INFINITY;
        for (int dr = -1; dr <= 1; dr++) {
            int r = sensorRow + dr;
            if (r < 0 || r >= grid.elevationCount) {
                continue;
            }
            for (int dc = -1; dc <= 1; dc++) {
                int c = Math.floorMod(sensorColumn + dc, grid.azimuthCount);
                double range = ranges.range(r, c);
                // Per RangeMap, a range of 0 or less means no measurement, so that cell is
                // skipped.
                if (range > 0) {
                    neighborDirection[points] = grid.rotatedDirectionAt(r, c);
                    neighborRange[points++] = range;
                    nearestRange = Math.min(nearestRange, range);
                }
            }
        }
        // All nine cells are missing or lie off the grid.
        if (points == 0) {
            return noData;
        }

        // Gather fitting points relative to the first accepted point; neighbors much farther away
        // than the nearest one are left out.
        PlaneFit planeFit = new PlaneFit();
        double[] pointOnPlane = null;
        // Starting at -2, below any cosine, guarantees that the first accepted neighbor sets
        // bestRange.
        double bestCos = -2;
        double bestRange = nearestRange;
        for (int i = 0; i < points; i++) {
            // With relativeDeltaMax 1.5 and a nearest range of 10, neighbors beyond 15 are
            // dropped. Below 1 even the nearest is dropped, and bestRange stays at nearestRange.
            if (neighborRange[i] > relativeDeltaMax * nearestRange) {
                continue;
            }
            double[] point = new double[]{neighborRange[i] * neighborDirection[i][0],
                    neighborRange[i] * neighborDirection[i][1],
                    neighborRange[i] * neighborDirection[i][2]};
            if (pointOnPlane == null) {
                pointOnPlane = point;
            }
            // The fit sees offsets from pointOnPlane, so its centroid must be shifted back by
            // pointOnPlane, as done below.
            planeFit.addSample(point[0] - pointOnPlane[0], point[1] - pointOnPlane[1],
                    point[2] - pointOnPlane[2]);

            double cos = dot(neighborDirection[i], direction);
            if (cos > bestCos) {
                bestCos = cos;
                bestRange = neighborRange[i];
            }
        }

        // Prefer the plane intersection; otherwise fall back to the best-aligned neighbor's range.
        if (planeFit.count >= 3 && planeFit.fit() && !planeFit.collinear) {
            double[] centroid = planeFit.getCentroid();
            // range = (N . P) / (N . d) for any point P on the plane;
            // the plane passes through the centroid, so P = centroid
            double[] planePoint = new double[]{pointOnPlane[0] + centroid[0], pointOnPlane[1] + centroid[1],
                    pointOnPlane[2] + centroid[2]};
            double cos = dot(planeFit.normal, direction);
            // A cosine of 0.1 means the ray is about 84 degrees off the normal; beyond that the
            // division grows without bound.
            if (Math.abs(cos) > 0.1) { // only use plane if numerically stable
                // A flipped normal changes the sign of both the numerator and cos, so the range is
                // unaffected.
                double range = dot(planeFit.normal, planePoint) / cos;
                // but make sure the plane is reasonable anyway
                if (range > nearestRange * 0.5 && range < nearestRange * 2) {
                    return new Estimate(InterpolationMode.PLANE, range);
                }
            }
        }
        return new Estimate(InterpolationMode.NEAREST_CELL, bestRange);
    }

    // ------------------------------------------------------------------
    // Vector helpers
    // Directions/normals are length-1 so the dot product is also the cos angle between them.
    // ------------------------------------------------------------------

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

}
