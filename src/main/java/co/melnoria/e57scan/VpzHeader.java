/*
 * Mutable holder for the parsed file header; VpzReader fills it during construction and returns it
 * from getHeader.
 */
package co.melnoria.e57scan;

public final class VpzHeader {

    public CellGrid cellOffsets;
    public RangeEncoding rangeMode = RangeEncoding.LOG16;
    public double predictorRatio = 1.05;
    public CameraView view;
    public String name;
    public int model = 1;
    public int cols = 1;
    public int tileSize = 256;
    public Pose pose;
    public SphericalGrid grid;
    public SurfaceInfo surface;
}
