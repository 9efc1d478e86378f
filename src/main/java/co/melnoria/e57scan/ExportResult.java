/*
 * Mutable record of one export run, with public fields for the caller to fill and read: per-stage
 * timings, messages and numeric statistics.
 */
package co.melnoria.e57scan;

import co.melnoria.geometry.hit.HitResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExportResult {
    /**
     * This is a LinkedHashMap, so stages iterate in the order they were first put.
     */
    public final Map<String, Long> timingsByStage = new LinkedHashMap<>();
    public final List<String> messages = new ArrayList<>();
    public int northShiftPixels;
    public int panoramaWidth;
    public int cellCount;
    public double minValue;

    public double maxValue;
    public double meanValue;
    /**
     * Starts as NaN rather than 0, so an unset tilt stays distinguishable from a stored tilt of 0.
     */
    public double tilt = Double.NaN;
    public int failedCells;
    public int checkedCells;
    public double minAzimuth;

    public double maxAzimuth;
    public double blockMeanError;
    public double maxElevation;
    public int offsetMode;
    public long fileSize;

    public long filledCells;
    public boolean fromSphericalImage;
    public HitResult northPoint;
    public long hitCount;
    public Map<String, Long> sizesByName;
    public boolean levelled;
    public double maxCheckError;
    public List<Integer> imageIndices;
    public double sumAzimuth;
}
