package co.melnoria.e57scan;

import java.util.List;

/** The scans found when loading a file or folder. */
public final class LoadResult
{
    private final List<ScanEntry> scans;

    /**
     * The list is held as passed, without a copy.
     */
    LoadResult(final List<ScanEntry> scans) { this.scans = scans; }

    public List<ScanEntry> getScans() { return scans; }
}
