/*
 * Exposes the point at the current position of a PointBuffers block, with one typed getter per
 * field. The package-private index is moved only by code in this package, such as
 * PointIterator.advance, which sets it to 0 for each new block and steps it up to the valid count.
 * Each getter fetches its field array through a null check. It throws an E57Exception with
 * ERROR_PATH_UNDEFINED, naming the field, when the scan's format did not allocate that array.
 */
package org.zalvorio.model.iterator;

import org.zalvorio.model.PointBuffers;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/** Direct access to the in memory buffer during iteration. */
public final class PointAccessor {

    /** Buffer holding the bulk read points. */
    private PointBuffers points;

    /** Position in the buffer. */
    int index;

    // So no other class can construct this.
    PointAccessor(final PointBuffers points) {
        // Starts before the first point; a getter called before the first successful advance
        // indexes -1 and throws ArrayIndexOutOfBoundsException from the array access.
        this.index = -1;
        this.points = points;
    }

    /**
     * The getters check only that the array exists, not that index is below the block's valid
     * count, so call them only after advance returned true.
     */
    public final double getCartesianX() {
        return this.requireDoubles(this.points.cartesianX, "cartesianX")[this.index];
    }

    public final double getCartesianY() {
        return this.requireDoubles(this.points.cartesianY, "cartesianY")[this.index];
    }

    public final double getCartesianZ() {
        return this.requireDoubles(this.points.cartesianZ, "cartesianZ")[this.index];
    }

    public final byte getCartesianInvalidState() {
        return this.requireBytes(this.points.cartesianInvalidState, "cartesianInvalidState")[this.index];
    }

    public final double getSphericalRange() {
        return this.requireDoubles(this.points.sphericalRange, "sphericalRange")[this.index];
    }

    public final double getSphericalAzimuth() {
        return this.requireDoubles(this.points.sphericalAzimuth, "sphericalAzimuth")[this.index];
    }

    public final double getSphericalElevation() {
        return this.requireDoubles(this.points.sphericalElevation, "sphericalElevation")[this.index];
    }

    public final byte getSphericalInvalidState() {
        return this.requireBytes(this.points.sphericalInvalidState, "sphericalInvalidState")[this.index];
    }

    public final int getRowIndex() {
        return this.requireInts(this.points.rowIndex, "rowIndex")[this.index];
    }

    public final int getColumnIndex() {
        return this.requireInts(this.points.columnIndex, "columnIndex")[this.index];
    }

    public final byte getReturnIndex() {
        return this.requireBytes(this.points.returnIndex, "returnIndex")[this.index];
    }

    public final float getNormalX() {
        return this.requireFloats(this.points.normalX, "normalX")[this.index];
    }

    public final float getNormalY() {
        return this.requireFloats(this.points.normalY, "normalY")[this.index];
    }

    public final float getNormalZ() {
        return this.requireFloats(this.points.normalZ, "normalZ")[this.index];
    }

    /**
     * Returns its argument unchanged when present, so the getter can index straight into the
     * result; the four helpers differ only in array type.
     */
    private static double[] requireDoubles(final double[] values, final String name) {
        if (values == null) {
            throw missingFieldError(name);
        }
        return values;
    }

    private static float[] requireFloats(final float[] values, final String name) {
        if (values == null) {
            throw missingFieldError(name);
        }
        return values;
    }

    private static int[] requireInts(final int[] values, final String name) {
        if (values == null) {
            throw missingFieldError(name);
        }
        return values;
    }

    private static byte[] requireBytes(final byte[] values, final String name) {
        if (values == null) {
            throw missingFieldError(name);
        }
        return values;
    }

    /**
     * Returns the exception for the caller to throw; for example, getNormalX on a scan without
     * normals yields the message "field normalX is not in the scan".
     */
    private static E57Exception missingFieldError(final String name) {
        return new E57Exception(ErrorCode.ERROR_PATH_UNDEFINED, "field " + name + " is not in the scan");
    }
} // PointAccessor
