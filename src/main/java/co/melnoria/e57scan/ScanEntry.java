package co.melnoria.e57scan;

import java.nio.file.Path;

/**
 * One load outcome; a non-null error marks a failure.
 */
public final class ScanEntry
{
    public final Path file;
    /** Position of this scan within the file, or -1 when the file itself failed to load. */
    public final int index;

    public final String name;

    private String guid;

    public final boolean valid;

    private boolean fromRecord;

    public final org.zalvorio.model.Data3D scanInfo;

    /**
     * Non-null only for entries built from headers, which switches isSuccessful to the warning
     * check.
     */
    private org.zalvorio.model.Image2D record;

    /**
     * Blocks success only for header entries.
     */
    public final String warning;

    public final String error;

    ScanEntry(final Path file, final int index, final String name, final String guid,
            final boolean valid, final boolean fromRecord, final org.zalvorio.model.Data3D s, final String error)
    {
        // Leaves record and warning null, so hasRecord is false.
        this(file, index, name, guid, valid, fromRecord, s, null, null, error);
    }

    ScanEntry(final Path file, final int index, final String name, final String guid,
            final boolean valid, final boolean fromRecord, final org.zalvorio.model.Data3D s,
            final org.zalvorio.model.Image2D record, final String warning, final String error)
    {
        this.file = file;
        this.index = index;
        this.name = name;
        this.guid = guid;
        this.valid = valid;
        this.fromRecord = fromRecord;
        this.scanInfo = s;
        this.record = record;
        this.warning = warning;
        this.error = error;
    }

    /** Whether this entry was built from a scan header record. */
    public boolean hasRecord() { return record != null; }

    /**
     * Whether the entry is usable: a header entry needs no error and no warning, any other entry
     * needs no error and must be valid and listed by a header.
     */
    public boolean isSuccessful() { return hasRecord() ? error == null && warning == null : error == null && valid && fromRecord; }
}
