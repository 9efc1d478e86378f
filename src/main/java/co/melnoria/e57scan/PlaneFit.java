package co.melnoria.e57scan;

/**
 * Incremental least-squares plane fit. Accumulates the first and second moments
 * of a point set so the centroid, plane normal and residual spread can be computed.
 *
 * <p>The normal is the eigenvector of the scatter matrix for its smallest
 * eigenvalue. Eigen-decomposition of the symmetric 3×3 covariance is done with a
 * small cyclic Jacobi solver ({@link #symmetricEigen3}).
 */
final class PlaneFit {

    /**
     * Raw sums of coordinates and their pairwise products, so samples can be added one at a time
     * without keeping the points.
     */
    private double sumX, sumY, sumZ;
    private double sumXX, sumXY, sumXZ, sumYY, sumYZ, sumZZ;
    int count;

    double[] normal;     
    boolean collinear;      
    private double rms;         

    void addSample(double x, double y, double z) {
        sumX += x; sumY += y; sumZ += z;
        sumXX += x * x; sumXY += x * y; sumXZ += x * z;
        sumYY += y * y; sumYZ += y * z; sumZZ += z * z;
        count++;
    }

    /**
     * With no samples each coordinate is NaN (0/0).
     */
    double[] getCentroid() {
        return new double[]{sumX / count, sumY / count, sumZ / count};
    }

    boolean fit() {
        // With fewer than three samples the fit is refused and normal, collinear and rms keep their
        // previous values.
        if (count < 3) return false;
        double cx = sumX / count, cy = sumY / count, cz = sumZ / count;
        double[] a = new double[9];
        // Covariance as E[xx] - cx², in one pass; e.g. x = 1 and 3 give 10/2 - 2² = 1.
        a[0] = sumXX / count - cx * cx;
        a[1] = a[3] = sumXY / count - cx * cy;
        a[2] = a[6] = sumXZ / count - cx * cz;
        a[4] = sumYY / count - cy * cy;
        a[5] = a[7] = sumYZ / count - cy * cz;
        a[8] = sumZZ / count - cz * cz;

        double[] eigen = new double[3];
        double[] vecs = symmetricEigen3(a, eigen);

        int min = 0;
        for (int i = 1; i < 3; i++) if (eigen[i] < eigen[min]) min = i;
        // vecs is row-major with eigenvectors as columns, so column min is at min, min+3, min+6.
        normal = new double[]{vecs[min], vecs[min + 3], vecs[min + 6]};
        // Rounding can leave the smallest eigenvalue slightly negative; clamp before the square
        // root.
        rms = Math.sqrt(Math.max(0, eigen[min]));

        // set when the middle eigenvalue is tiny relative to the largest.
        double total = eigen[0] + eigen[1] + eigen[2];
        double maxEig = Math.max(eigen[0], Math.max(eigen[1], eigen[2]));
        // total minus smallest minus largest is the middle eigenvalue; e.g. 0, 0.0005, 1 gives
        // 0.0005 < 0.001, true.
        collinear = (total - eigen[min] - maxEig) < maxEig * 1e-3;
        return true;
    }

    /**
     * Cyclic Jacobi on a copy of m. Diagonal goes into eigenvalues, unsorted. Returns a row-major
     * matrix whose columns are the matching eigenvectors.
     */
    private static double[] symmetricEigen3(double[] m, double[] eigenvalues) {
        double[] a = m.clone();

        double[] v = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = a[1] * a[1] + a[2] * a[2] + a[5] * a[5];
            // Stops after 50 sweeps or once the off-diagonal sum of squares drops below 1e-30.
            if (off < 1e-30) break;
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    double apq = a[p * 3 + q];
                    // Skipping near-zero pairs avoids dividing by zero in theta.
                    if (Math.abs(apq) < 1e-300) continue;
                    double theta = (a[q * 3 + q] - a[p * 3 + p]) / (2 * apq);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    // signum(0) is 0, so theta 0 needs t = 1 set by hand, a 45° rotation.
                    if (theta == 0) t = 1;
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    // Columns then rows give JᵀAJ; v accumulates the rotations.
                    for (int k = 0; k < 3; k++) {
                        double akp = a[k * 3 + p], akq = a[k * 3 + q];
                        a[k * 3 + p] = c * akp - s * akq;
                        a[k * 3 + q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double apk = a[p * 3 + k], aqk = a[q * 3 + k];
                        a[p * 3 + k] = c * apk - s * aqk;
                        a[q * 3 + k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < 3; k++) {
                        double vkp = v[k * 3 + p], vkq = v[k * 3 + q];
                        v[k * 3 + p] = c * vkp - s * vkq;
                        v[k * 3 + q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        eigenvalues[0] = a[0];
        eigenvalues[1] = a[4];
        eigenvalues[2] = a[8];
        return v;
    }
}
