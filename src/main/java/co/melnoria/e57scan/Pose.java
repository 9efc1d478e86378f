/*
 * Rigid pose held as a translation and a rotation. The rotation is kept both as a quaternion and
 * as a flat 3x3 matrix, and transform rotates a vector by the matrix and then adds the
 * translation.
 */
package co.melnoria.e57scan;

public final class Pose {

    public final double[] translation;
    public final double[] quaternion;
    public final double[] rotation;

    public Pose(double[] translation, double[] quaternion) {
        // Derives the matrix from the quaternion, passing its components in array order 0 to 3.
        this(translation, quaternion, Matrix3.quaternionToMatrix(quaternion[0], quaternion[1], quaternion[2], quaternion[3]));
    }

    /**
     * Takes the matrix as given; VpzReader passes the stored R_pose after checkRotation. The
     * arrays are stored by reference, not copied.
     */
    Pose(double[] translation, double[] quaternion, double[] rotation) {
        this.translation = translation;
        this.quaternion = quaternion;
        this.rotation = rotation;
    }

    /** Applica al vettore {@code u} la rotazione e poi la traslazione della posa. */
    public double[] transform(double[] u) {
        double[] rotated = Matrix3.multiplyVector(rotation, u);
        return new double[]{
                rotated[0] + translation[0],
                rotated[1] + translation[1],
                rotated[2] + translation[2]
        };
    }

}
