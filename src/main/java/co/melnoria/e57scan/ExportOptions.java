package co.melnoria.e57scan;

import co.melnoria.components.e57vpz.panorama.SharedNorthShift;
import co.melnoria.geometry.hit.SelectionMode;

public final class ExportOptions {
    public Axis axis = Axis.Y;
    public int levels = 8;
    public double ratio = 2.0;
    public float blendWidth = 0.07f;
    public float gamma = 1.0f;
    public float maxDistance = 20;
    public SelectionMode projectionAxis = SelectionMode.MAX_Y;
    public boolean includeEmpty;
    public RangeEncoding rangeMode = RangeEncoding.LOG16;
    public String outputName;
    public SharedNorthShift northShift;
    public Integer threadCount;
    public Integer maxPointsOverride;
    public Integer tileSize;
    public Integer pageSize;
    public Integer levelsOverride;
    public double scaleX = 1.0d, scaleY = 1.0d;
    private int kernelLimit = 20000;
}
