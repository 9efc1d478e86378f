/*
 * Holds one block of points as parallel arrays, one array per field, where entry i of every
 * allocated array belongs to the same point. The two-argument constructor first checks the
 * capacity and the spherical node types. It then rewrites the range and azimuth node types in the
 * scan's own PointFormat. Finally it allocates an array of exactly capacity elements for each
 * field whose has-flag is set. Fields whose flag is false stay null, and the no-argument
 * constructor leaves every array null, so readers such as PointAccessor must test for null before
 * indexing.
 */
package org.zalvorio.model;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * These vectors contain the point coordinates.
 * Only coordinates for existing point fields are defined.
 * If the point coordinate has associated validity info,
 * the cartesianInvalidState vector will have a value.
 */
public final class PointBuffers {

    /** XYZ if defined in the scan */
    public double[] cartesianX;
    public double[] cartesianY;
    public double[] cartesianZ;
    /**
     * One flag byte per point for the XYZ values, allocated only when the format says the scan
     * records cartesian validity.
     */
    public byte[] cartesianInvalidState;

    /** Intensity if defined in the scan */
    public double[] intensity;
    /**
     * Per-point validity byte for intensity, allocated only with hasIntensityInvalidState.
     */
    public byte[] intensityInvalidState;

    /** Color if defined in the scan */
    public short[] colorRed;
    public short[] colorGreen;
    public short[] colorBlue;
    /**
     * Per-point validity byte shared by the three color channels.
     */
    public byte[] colorInvalidState;

    /** Correspond to range, azimuth and elevation of a spherical point coordinate system */
    public double[] sphericalRange;
    public double[] sphericalAzimuth;
    public double[] sphericalElevation;
    /**
     * Per-point validity byte shared by range, azimuth and elevation.
     */
    public byte[] sphericalInvalidState;

    /** (optional) Useful for data organized in a lattice */
    public int[] rowIndex;
    public int[] columnIndex;

    /** (optional) Echoes from a time-of-flight laser scanner */
    public byte[] returnIndex;
    /**
     * Return count per point, allocated from its own flag, independently of returnIndex.
     */
    public byte[] returnCount;

    /** (optional) Time stamps */
    public double[] timeStamp;
    public byte[] timeStampInvalidState;

    /** (optional) Normal vector, if provided by sensor */
    public float[] normalX;
    public float[] normalY;
    public float[] normalZ;

    // Default constructor.
    public PointBuffers() {
    }

    // Constructor using scan data and allocating buffers as specified.
    public PointBuffers(final Data3D scan, final int capacity) {
        // Zero is accepted and yields zero-length arrays for every present field; a negative
        // capacity fails before the scan is changed.
        if (capacity < 0) {
            throw new E57Exception(ErrorCode.ERROR_VALUE_OUT_OF_BOUNDS, "capacity=" + capacity + " minimum=0");
        }

        // Range and azimuth may be scaled integer, float or double, but never plain integer; the
        // rewrites below rely on these checks running first.
        if (scan.pointFormat.sphericalRangeNodeType == NodeType.INTEGER) {
            throw new E57Exception(ErrorCode.ERROR_INVALID_NODE_TYPE, "pointRangeNodeType cannot be Integer");
        }

        if (scan.pointFormat.sphericalAzimuthNodeType == NodeType.INTEGER) {
            throw new E57Exception(ErrorCode.ERROR_INVALID_NODE_TYPE, "angleNodeType cannot be Integer");
        }

        // This changes the caller's scan: any remaining type other than SCALED_INTEGER, such as
        // the default FLOAT, becomes DOUBLE, so afterwards the format reports either
        // SCALED_INTEGER or DOUBLE for range and azimuth.
        if (scan.pointFormat.sphericalRangeNodeType != NodeType.SCALED_INTEGER) {
            scan.pointFormat.sphericalRangeNodeType = NodeType.DOUBLE;
        }

        if (scan.pointFormat.sphericalAzimuthNodeType != NodeType.SCALED_INTEGER) {
            scan.pointFormat.sphericalAzimuthNodeType = NodeType.DOUBLE;
        }

        // Every allocated array gets this same length, so one index addresses the same point in
        // each; for example, capacity 4096 with all three cartesian flags set gives cartesianX,
        // cartesianY and cartesianZ 4096 doubles each.
        int bufferSize = capacity;

        if (scan.pointFormat.hasCartesianX) {
            this.cartesianX = new double[bufferSize];
        }

        if (scan.pointFormat.hasCartesianY) {
            this.cartesianY = new double[bufferSize];
        }

        if (scan.pointFormat.hasCartesianZ) {
            this.cartesianZ = new double[bufferSize];
        }

        if (scan.pointFormat.hasCartesianInvalidState) {
            this.cartesianInvalidState = new byte[bufferSize];
        }

        if (scan.pointFormat.hasIntensity) {
            this.intensity = new double[bufferSize];
        }

        if (scan.pointFormat.hasIntensityInvalidState) {
            this.intensityInvalidState = new byte[bufferSize];
        }

        if (scan.pointFormat.hasColorRed) {
            this.colorRed = new short[bufferSize];
        }

        if (scan.pointFormat.hasColorGreen) {
            this.colorGreen = new short[bufferSize];
        }

        if (scan.pointFormat.hasColorBlue) {
            this.colorBlue = new short[bufferSize];
        }

        if (scan.pointFormat.hasColorInvalidState) {
            this.colorInvalidState = new byte[bufferSize];
        }

        if (scan.pointFormat.hasSphericalRange) {
            this.sphericalRange = new double[bufferSize];
        }

        if (scan.pointFormat.hasSphericalAzimuth) {
            this.sphericalAzimuth = new double[bufferSize];
        }

        if (scan.pointFormat.hasSphericalElevation) {
            this.sphericalElevation = new double[bufferSize];
        }

        if (scan.pointFormat.hasSphericalInvalidState) {
            this.sphericalInvalidState = new byte[bufferSize];
        }

        if (scan.pointFormat.hasRowIndex) {
            this.rowIndex = new int[bufferSize];
        }

        if (scan.pointFormat.hasColumnIndex) {
            this.columnIndex = new int[bufferSize];
        }

        if (scan.pointFormat.hasReturnIndex) {
            this.returnIndex = new byte[bufferSize];
        }

        if (scan.pointFormat.hasReturnCount) {
            this.returnCount = new byte[bufferSize];
        }

        if (scan.pointFormat.hasTimeStamp) {
            this.timeStamp = new double[bufferSize];
        }

        if (scan.pointFormat.hasTimeStampInvalidState) {
            this.timeStampInvalidState = new byte[bufferSize];
        }

        // Normals are stored as float arrays, unlike the double arrays used for coordinates.
        if (scan.pointFormat.hasNormalX) {
            this.normalX = new float[bufferSize];
        }

        if (scan.pointFormat.hasNormalY) {
            this.normalY = new float[bufferSize];
        }

        if (scan.pointFormat.hasNormalZ) {
            this.normalZ = new float[bufferSize];
        }
    }
} // PointBuffers
