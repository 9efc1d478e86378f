/*
 * Static rotation helpers over flat 9-element matrices handled by Matrix3. applyRotation composes
 * the view, pose, axis and per-step scan rotations into one matrix, and directionAngles turns a
 * direction into yaw and pitch.
 */
package co.melnoria.e57scan;

public final class ScanRotation {

    public static double[] applyRotation(double[] Mvista, double[] Rpose, int scanIdx, int scanTotal,
                                         double molla, Axis scanAxis) {
        // The angle is the fraction (scanIdx + molla) / scanTotal of a full turn; e.g. scanIdx 1,
        // molla 0 and scanTotal 4 give pi/2.
        double angolo = (scanIdx + molla) * 2.0 * Math.PI / scanTotal;
        double s = Math.sin(angolo);
        double c = Math.cos(angolo);

        // Rotazione di scansione per l'indice dato.
        double[] rScan = {c, 0, -s, -s, 0, -c, 0, 1, 0};
        // Allineamento degli assi: identita' per Y, scambio di X e Y altrimenti.
        double[] rAxis = scanAxis == Axis.Y
                ? new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}
                : new double[]{0, 1, 0, -1, 0, 0, 0, 0, 1};

        // The product is transpose(Mvista) * Rpose * rAxis * rScan. Matrix products do not
        // commute, so reordering changes the result.
        double[] mTmp = Matrix3.multiply(Matrix3.transpose(Mvista), Rpose);
        double[] mTmp2 = Matrix3.multiply(mTmp, rAxis);
        return Matrix3.multiply(mTmp2, rScan);
    }

    public static double stepAngle(double stepMm, int scanTotal) {
        // E.g. stepMm 2 and scanTotal 4 give pi/2.
        return Math.PI * stepMm / scanTotal;
    }

    /**
     * Yaw and pitch in radians of a direction after applying {@code Mmanuale}; {@code theta}
     * is added to the pitch.
     */
    public static double[] directionAngles(double[] dirRef, double theta, double[] Mmanuale) {
        double[] m = Matrix3.multiplyTransposeVector(Mmanuale, dirRef);
        double norm = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        // atan2(x, -z) gives yaw 0 along -z and positive yaw toward +x.
        double yaw = Math.atan2(m[0], -m[2]);
        // The clamp keeps asin defined when rounding pushes y/norm slightly past 1 or -1.
        double pitch = Math.asin(Math.max(-1, Math.min(1, m[1] / norm)));
        return new double[]{yaw, pitch + theta};
    }
}
