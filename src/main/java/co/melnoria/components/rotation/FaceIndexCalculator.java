package co.melnoria.components.rotation;

/**
 * Pure-geometry helper that maps a point to the index of a polygon face by
 * comparing the point's angle around the model with the angle of a face
 * normal, both seen through the view rotation.
 */
public final class FaceIndexCalculator {

    /**
     * Computes which face ({@code [0, polyCount)}) sits under the given
     * point, using the negated third column of the face rotation as the
     * face normal, shifted by -45 degrees.
     *
     * @param x          intersection X in world coordinates
     * @param y          intersection Y in world coordinates
     * @param z          intersection Z in world coordinates
     * @param model_xPos model X position
     * @param model_yPos model Y position
     * @param model_zPos model Z position
     * @param faceRot    model rotation quaternion (4 values: w, x, y, z)
     * @param viewRot    view rotation quaternion (4 values: w, x, y, z)
     * @param polyCount  number of faces on the polygon
     * @return face index in {@code [0, polyCount)}
     */
    public static int faceIndex(double x, double y, double z,
                                double model_xPos,
                                double model_yPos,
                                double model_zPos,
                                double[] faceRot,
                                double[] viewRot,
                                int polyCount,
                                boolean viewAlongX) {
        // polyCount must be positive, because floorMod by 0 throws ArithmeticException. A
        // polyCount of 4 gives 90 degrees per face.
        final double faceAngle = 360.0 / polyCount;

        // Move the intersection point into model-local space, then rotate by the view.
        final double[] viewIso = quaternionToMatrix(viewRot);

        // For a unit quaternion, the transpose is the inverse rotation, so p is the point
        // expressed in the view's frame.
        final double[] p = transformPoint(x, y, z, model_xPos, model_yPos, model_zPos, viewIso);

        // Angle of the point in the X/Y plane.
        final double pointAngle = Math.toDegrees(Math.atan2(p[1], p[0]));

        // Face 0's outward normal.
        final double[] model_rot = quaternionToMatrix(faceRot);

        // Indices 2, 5 and 8 form the third column of the row-major matrix. That column is the
        // rotated local Z axis, and it is negated here.
        final double face0NX = -model_rot[2];
        final double face0NY = -model_rot[5];
        final double face0NZ = -model_rot[8];

        // Rotate the face normal by the view.
        final double n0X = viewIso[0] * face0NX + viewIso[3] * face0NY + viewIso[6] * face0NZ;
        // Only X and Y are needed because the angle is measured in the X/Y plane. Indices 0, 3, 6
        // and 1, 4, 7 apply the transpose, as in transformPoint.
        final double n0Y = viewIso[1] * face0NX + viewIso[4] * face0NY + viewIso[7] * face0NZ;

        // Face 0's angular position, shifted by -45 degrees.
        final double face0Angle = Math.toDegrees(Math.atan2(n0Y, n0X)) - 45.0;

        // Math.round rounds half up, and floorMod maps negative steps into range. With polyCount
        // 4, a difference of -100 degrees gives -1.11, which rounds to -1 and maps to face 3. A
        // difference of 130 degrees gives face 1.
        return Math.floorMod(Math.round((face0Angle - pointAngle) / faceAngle), polyCount);
    }

    /**
     * Like {@link #faceIndex}, but takes the face normal from the first
     * ({@code viewAlongX}) or second column of the face rotation, without
     * an angle shift.
     */
    public static int faceIndexOffset(double x, double y, double z,
                                double model_xPos,
                                double model_yPos,
                                double model_zPos,
                                double[] faceRot,
                                double[] viewRot,
                                int polyCount,
                                boolean viewAlongX) {
        final double faceAngle = 360.0 / polyCount;

        // Move the intersection point into model-local space, then rotate by the view.
        final double[] viewIso = quaternionToMatrix(viewRot);

        final double[] p = transformPoint(x, y, z, model_xPos, model_yPos, model_zPos, viewIso);

        // Angle of the point in the X/Y plane.
        final double pointAngle = Math.toDegrees(Math.atan2(p[1], p[0]));

        // Face 0's outward normal.
        final double[] model_rot = quaternionToMatrix(faceRot);
        
        // With viewAlongX set, the normal is column 0, the rotated local X axis. Otherwise it is
        // column 1, the rotated local Y axis.
        final int normalCol = viewAlongX ? 0 : 1;
        final double face0NX = model_rot[normalCol];
        final double face0NY = model_rot[normalCol + 3];
        final double face0NZ = model_rot[normalCol + 6];

        // Rotate the face normal by the view.
        final double n0X = viewIso[0] * face0NX + viewIso[3] * face0NY + viewIso[6] * face0NZ;
        final double n0Y = viewIso[1] * face0NX + viewIso[4] * face0NY + viewIso[7] * face0NZ;

        // Face 0's angular position.
        final double face0Angle = Math.toDegrees(Math.atan2(n0Y, n0X));

        // The same rounding and wrapping applies as in faceIndex.
        return Math.floorMod(Math.round( (face0Angle - pointAngle) / faceAngle), polyCount);
    }
    /**
     * Converts a quaternion (w, x, y, z) to a 3 x 3 rotation matrix
     * stored as {@code [m00, m01, m02, m10, m11, m12, m20, m21, m22]}.
     */
    private static double[] quaternionToMatrix(double[] q) {
        double qw = q[0], qx = q[1], qy = q[2], qz = q[3];
        // Normalizing lets a non-unit quaternion still yield a rotation. A zero-length quaternion
        // divides by zero and produces NaN entries.
        double len = Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
        qw /= len; qx /= len; qy /= len; qz /= len;
        double xx = qx * qx, yy = qy * qy, zz = qz * qz;
        double xy = qx * qy, xz = qx * qz, yz = qy * qz;
        double wx = qw * qx, wy = qw * qy, wz = qw * qz;

        return new double[] {
            1 - 2 * (yy + zz), 2 * (xy - wz),     2 * (xz + wy),
            2 * (xy + wz),     1 - 2 * (xx + zz), 2 * (yz - wx),
            2 * (xz - wy),     2 * (yz + wx),     1 - 2 * (xx + yy)
        };
    }

    /**
     * Translates a world-space point by the negated model position, then
     * rotates it by the transpose of {@code iso}.
     */
    private static double[] transformPoint(double x, double y, double z,
                                           double tx, double ty, double tz,
                                           double[] iso) {
        // Translating before rotating makes the result relative to the model position.
        double dx = x - tx, dy = y - ty, dz = z - tz;
        return new double[] {
            iso[0] * dx + iso[3] * dy + iso[6] * dz,
            iso[1] * dx + iso[4] * dy + iso[7] * dz,
            iso[2] * dx + iso[5] * dy + iso[8] * dz
        };
    }

}
