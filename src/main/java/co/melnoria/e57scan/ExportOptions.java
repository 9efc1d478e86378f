/*
 * Mutable set of export settings, read and written as public fields. The primitive fields start at
 * the defaults below, while the boxed Integer fields, outputName and northShift start as null
 * until set.
 */
package co.melnoria.e57scan;

import co.melnoria.components.e57vpz.panorama.SharedNorthShift;
import co.melnoria.geometry.hit.SelectionMode;

public final class ExportOptions {
    /**
     * Y selects the identity alignment in ScanRotation.applyRotation, and X swaps the X and Y
     * axes.
     */
    public Axis axis = Axis.Y;
    public int levels = 8;
    public double tiltThreshold = 2.0;
    public float northDeltaXTolerance = 0.07f;
    public float northDeltaZToleranceUp = 1.0f;
    public float northDeltaZToleranceDown = 20;
    public SelectionMode northPointChoice = SelectionMode.MAX_Y;
    public boolean sourceSha256;
    public RangeEncoding rangeMode = RangeEncoding.LOG16;
    public String outputName;
    public SharedNorthShift northShift;
    public Integer northSearch;
    public Integer maxPointsOverride;
    public Integer frontFaceIndex;
    public Integer sphericalImageIndex;
    public Integer levelsOverride;
    public double scaleX = 1.0d, scaleY = 1.0d;
    private int kernelLimit = 20000;
}
