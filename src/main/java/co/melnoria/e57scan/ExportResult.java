package co.melnoria.e57scan;

import co.melnoria.geometry.hit.HitResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExportResult {
    public final Map<String, Long> timingsByStage = new LinkedHashMap<>();
    public final List<String> messages = new ArrayList<>();
    public int warningCount;
    public int errorCount;
    public int cellCount;
    public double minValue;

    public double maxValue;
    public double meanValue;
    public double lastValue = Double.NaN;
    public int validCount;
    public int skippedCount;
    public double minAzimuth;

    public double maxAzimuth;
    public double minElevation;
    public double maxElevation;
    public int tileCount;
    public long bytesRead;

    public long bytesWritten;
    public boolean complete;
    public HitResult bounds;
    public long elapsedNanos;
    public Map<String, Long> sizesByName;
    public boolean cancelled;
    public double rmsValue;
    public List<Integer> tileIndices;
    public double sumAzimuth;
}
